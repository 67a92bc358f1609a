/*
 * Hits stay in one process-wide list until clear empties it, and hits() returns a copy.
 */
package services;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the analytics and usage-statistics servers, which can't be had here: it receives
 * the hits that common.Analytics and common.UsageTracker send, keeps them in memory and logs them.
 * It reaches no network.
 */
public final class AnalyticsServer {

    public static final class Hit {
        public final String trackerId;
        public final Map<String, String> fields;

        Hit(String trackerId, Map<String, String> fields) {
            this.trackerId = trackerId;
            this.fields = fields;
        }
    }

    private static final List<Hit> hits = new ArrayList<>();

    public static synchronized void receive(String trackerId, Map<String, String> fields) {
        Log.d("AnalyticsServer", trackerId + " " + fields);
        hits.add(new Hit(trackerId, fields));
    }

    public static synchronized List<Hit> hits() {
        return new ArrayList<>(hits);
    }

    public static synchronized void clear() {
        hits.clear();
    }
}
