/*
 * Every submitted score is appended, so one leaderboard can hold many entries; an unlocked
 * achievement is kept as -1, which later increments leave unchanged, and the name and description
 * given to unlockAchievement are ignored.
 */
package services;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the publisher's scores server (a game's server), not rebuilt here: it keeps what it is
 * sent, in memory, under the game's scores id. It reaches no network.
 */
public final class ScoresServer {

    public static final class Score {
        public final int score;
        public final String extra;

        Score(int score, String extra) {
            this.score = score;
            this.extra = extra == null ? "" : extra;
        }
    }

    private static final Map<String, List<Score>> leaderboards = new HashMap<>();
    private static final Map<String, Integer> achievements = new HashMap<>();
    private static final List<String> messages = new ArrayList<>();

    public static synchronized void submitScore(String scoresId, String leaderboardId, int score, String extra) {
        leaderboards.computeIfAbsent(scoresId + "/" + leaderboardId, k -> new ArrayList<>()).add(new Score(score, extra));
    }

    public static synchronized List<Score> scores(String scoresId, String leaderboardId) {
        return new ArrayList<>(leaderboards.getOrDefault(scoresId + "/" + leaderboardId, new ArrayList<>()));
    }

    /** An unlocked achievement is kept as -1; an incremented one as its steps so far. */
    public static synchronized void unlockAchievement(String scoresId, String id, String name, String description) {
        achievements.put(scoresId + "/" + id, -1);
    }

    public static synchronized void incrementAchievement(String scoresId, String id, int steps) {
        achievements.merge(scoresId + "/" + id, steps, (a, b) -> a < 0 ? a : a + b);
    }

    public static synchronized Integer achievement(String scoresId, String id) {
        return achievements.get(scoresId + "/" + id);
    }

    public static synchronized void postMessage(String scoresId, String message) {
        Log.d("ScoresServer", scoresId + ": " + message);
        messages.add(scoresId + ": " + message);
    }

    public static synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clear() {
        leaderboards.clear();
        achievements.clear();
        messages.clear();
    }
}
