/*
 * Sends scores and achievements to ScoresServer every time. They also go to Play Games, but only
 * when the store is "2", a game id is set and a sign-in has succeeded. Sign-in runs from onStart,
 * silently if it can, otherwise through an activity whose result the host must pass to
 * onActivityResult. Unlocked achievement ids are also kept in the "prefs" SharedPreferences, so
 * syncAchievements can replay them to Play Games after a later sign-in.
 */
package scores;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import services.PlayGames;
import services.ScoresServer;

/**
 * Game services: scores and achievements go to the publisher's scores service under the scores id and,
 * on Google Play with a game id, to Play Games while the player is signed in there.
 */
public class ScoresManager {

    public static final int REQUEST_SIGN_IN = 114;

    public interface ScoresListener {
        void onResult(Boolean success);
    }

    private final Activity activity;
    private final String scoresId;
    private final boolean playGames;
    private final SharedPreferences prefs;
    private ScoresListener listener;
    private boolean signedIn = false;

    public ScoresManager(Activity activity, String storeId, String publisherId, String scoresId, String gameId, boolean isTv) {
        this.activity = activity;
        this.scoresId = scoresId;
        playGames = usesPlayGames(storeId, gameId);
        prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
    }

    public static boolean usesPlayGames(String storeId, String gameId) {
        return storeId.contentEquals("2") && !gameId.contentEquals("0");
    }

    public void setListener(ScoresListener listener) {
        this.listener = listener;
    }

    private void result(boolean success) {
        // Apart from onStop, this is the only place signedIn changes, so the listener hears the
        // same value that isSignedIn then returns.
        signedIn = success;
        if (listener != null) listener.onResult(success);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void onStart() {
        // Skipped when Play Games is not used or a sign-in is already held, so repeated starts do
        // not relaunch the sign-in screen.
        if (!playGames || signedIn) return;
        if (PlayGames.signInSilently()) result(true);
        else activity.startActivityForResult(PlayGames.signInIntent(), REQUEST_SIGN_IN);
    }

    public void onStop() {
        // the Play Games connection is let go while stopped; onStart signs in again silently
        signedIn = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK reports false without calling PlayGames.signIn.
        if (requestCode == REQUEST_SIGN_IN) result(resultCode == Activity.RESULT_OK && PlayGames.signIn());
    }

    public void disconnect() {
        if (!playGames) return;
        PlayGames.signOut();
        result(false);
    }

    public void submitScore(String leaderboardId, int score, String extra) {
        ScoresServer.submitScore(scoresId, leaderboardId, score, extra);
        if (playGames && signedIn) PlayGames.submitScore(leaderboardId, score);
    }

    public void unlockAchievement(String id, String name, String description) {
        ScoresServer.unlockAchievement(scoresId, id, name, description);
        // Copied before the id is added, since the set returned by getStringSet must not be
        // modified.
        Set<String> unlocked = new HashSet<>(prefs.getStringSet("unlocked_achievements", new HashSet<>()));
        unlocked.add(id);
        prefs.edit().putStringSet("unlocked_achievements", unlocked).apply();
        if (playGames && signedIn) PlayGames.unlockAchievement(id);
    }

    public void incrementAchievement(String id, int steps) {
        ScoresServer.incrementAchievement(scoresId, id, steps);
        if (playGames && signedIn) PlayGames.incrementAchievement(id, steps);
    }

    public void syncAchievements() {
        if (!playGames || !signedIn) return;
        // Only unlocks are replayed: increments made while signed out are not kept locally.
        for (String id : prefs.getStringSet("unlocked_achievements", new HashSet<>())) PlayGames.unlockAchievement(id);
    }

    /** Shows the leaderboard's entries, best first: highest first for "desc", lowest first for "asc". */
    public void showLeaderboard(String leaderboardId, String leaderboardName, String defaultSort) {
        List<ScoresServer.Score> scores = ScoresServer.scores(scoresId, leaderboardId);
        boolean ascending = "asc".equals(defaultSort);
        // Any sort other than "asc", null included, puts the highest first. Scores 10, 30, 20
        // become 30, 20, 10, and with "asc" they become 10, 20, 30.
        scores.sort((a, b) -> ascending ? Integer.compare(a.score, b.score) : Integer.compare(b.score, a.score));

        String[] rows = new String[scores.size()];
        for (int i = 0; i < rows.length; i++) {
            ScoresServer.Score entry = scores.get(i);
            // Each row shows the rank and the score, then the extra text after two spaces when
            // there is any, as in "1. 30  gold".
            rows[i] = (i + 1) + ". " + entry.score + (entry.extra.isEmpty() ? "" : "  " + entry.extra);
        }
        new AlertDialog.Builder(activity)
                .setTitle(leaderboardName)
                .setItems(rows, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void postMessage(String message) {
        ScoresServer.postMessage(scoresId, message);
    }
}
