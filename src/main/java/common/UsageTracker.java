/*
 * Sends publisher statistics through AnalyticsServer. Every hit carries kind, market, store, TV
 * flag and device type ahead of its own field pairs. The publisher id comes only from trackLaunch
 * or logEvent, so one of them must run before anything is sent.
 */
package common;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import services.AnalyticsServer;

/**
 * The publisher's usage statistics: launches, premium purchases and the page's events, each hit
 * marked with the market, the store, the TV flag and the device type, sent under the publisher id.
 */
public class UsageTracker {

    private final String marketId, storeId, deviceType;
    private final boolean isTv;
    private String publisherId;

    public UsageTracker(Context context, String marketId, String storeId, boolean isTv, String deviceType) {
        this.marketId = marketId;
        this.storeId = storeId;
        this.isTv = isTv;
        this.deviceType = deviceType;
    }

    public void trackLaunch(String publisherId) {
        this.publisherId = publisherId;
        send("launch");
    }

    public void trackPremiumPurchase(String price) {
        send("premium", "price", price);
    }

    public void logEvent(String publisherId, String category, String action, String label) {
        this.publisherId = publisherId;
        send("event", "category", category, "action", action, "label", label);
    }

    private void send(String kind, String... fields) {
        // Until a publisher id arrives, hits such as trackPremiumPurchase are dropped, not queued.
        if (publisherId == null) return;

        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("kind", kind);
        hit.put("market", marketId);
        hit.put("store", storeId);
        hit.put("tv", isTv ? "1" : "0");
        hit.put("device", deviceType);
        // Field pairs are added after the fixed keys, so a field with the same name as one of them
        // overwrites it.
        for (int i = 0; i < fields.length; i += 2) hit.put(fields[i], fields[i + 1]);
        AnalyticsServer.receive(publisherId, hit);
    }
}
