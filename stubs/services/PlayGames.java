/*
 * Sign-in needs no account or screen, since signIn only sets a flag, and scores and achievements
 * are recorded even while no one is signed in.
 */
package services;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for Play Games, a sign-in service that is not rebuilt here: it signs one player in, keeps
 * the achievements and best scores that it is sent while signed in, and reaches no network.
 */
public final class PlayGames {

    public static final String ACTION_SIGN_IN = "services.playgames.SIGN_IN";

    private static boolean signedIn = false;
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Integer> steps = new HashMap<>(), bestScores = new HashMap<>();

    /** Succeeds only for a player who signed in before. */
    public static synchronized boolean signInSilently() {
        return signedIn;
    }

    public static Intent signInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The sign-in screen was answered: the player is signed in. */
    public static synchronized boolean signIn() {
        signedIn = true;
        return true;
    }

    public static synchronized void signOut() {
        signedIn = false;
    }

    public static synchronized void submitScore(String leaderboardId, int score) {
        bestScores.merge(leaderboardId, score, Math::max);
    }

    public static synchronized void unlockAchievement(String id) {
        unlocked.add(id);
    }

    public static synchronized void incrementAchievement(String id, int count) {
        steps.merge(id, count, Integer::sum);
    }

    public static synchronized void clear() {
        signedIn = false;
        unlocked.clear();
        steps.clear();
        bestScores.clear();
    }
}
