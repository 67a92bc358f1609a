/*
 * Builds each hit as an ordered map holding the kind, an optional tv flag and the caller's field
 * pairs. The hit goes to AnalyticsServer under the tracking id. It then goes once more to each
 * supplemental tracker, with that tracker's app name added as "app".
 */
package common;

import java.util.LinkedHashMap;
import java.util.Map;

import services.AnalyticsServer;

/**
 * The app's analytics: events, screens, checkouts and purchases, sent as hits under the tracking id
 * and, a copy each, under every supplemental tracker's id.
 */
public class Analytics {

    private String trackingId = "0";
    private final Map<String, String> supplementalTrackers = new LinkedHashMap<>();

    public void setTrackingId(String id) {
        trackingId = id;
    }

    public void addSupplementalTracker(String id, String appName) {
        supplementalTrackers.put(id, appName);
    }

    public void trackEvent(String category, String action, String label, boolean isTv) {
        send("event", isTv, "category", category, "action", action, "label", label);
    }

    public void trackScreen(String name, boolean isTv) {
        send("screen", isTv, "name", name);
    }

    public void trackCheckout(String product, String purchaseApi) {
        send("checkout", false, "product", product, "api", purchaseApi);
    }

    public void trackPurchase(String product, String orderId, double price) {
        send("purchase", false, "product", product, "order", orderId, "price", Double.toString(price));
    }

    private void send(String kind, boolean isTv, String... fields) {
        // With no tracking id, or an id of "0", nothing is sent, not even to the supplemental
        // trackers.
        if (trackingId == null || trackingId.contentEquals("0")) return;

        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("kind", kind);
        if (isTv) hit.put("tv", "1");
        // Fields come as key, value pairs and must be even in number. A repeated key keeps its
        // last value.
        for (int i = 0; i < fields.length; i += 2) hit.put(fields[i], fields[i + 1]);

        AnalyticsServer.receive(trackingId, hit);
        for (Map.Entry<String, String> tracker : supplementalTrackers.entrySet()) {
            // A fresh copy for each tracker keeps that tracker's "app" out of the main hit and out
            // of the other copies.
            Map<String, String> copy = new LinkedHashMap<>(hit);
            copy.put("app", tracker.getValue());
            AnalyticsServer.receive(tracker.getKey(), copy);
        }
    }
}
