/*
 * No purchase is charged: answer gives RESULT_CANCELED unless markPaid named that store and sku,
 * and otherwise returns order ids order-1, order-2 and so on.
 */
package services;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the stores (Google Play, Amazon, PayPal) and the app market, a billing service that is
 * not rebuilt here. It answers unpaid to every purchase, query and restore; only a test's own call to
 * markPaid makes an item paid. It reaches no network.
 */
public final class Store {

    public static final String GOOGLE_PLAY = "google_play", AMAZON = "amazon", PAYPAL = "paypal", APP_MARKET = "app_market";
    public static final String ACTION_CHECKOUT = "services.store.CHECKOUT", EXTRA_STORE = "store", EXTRA_SKU = "sku", EXTRA_ORDER_ID = "order_id";

    private static final Set<String> paid = new HashSet<>();
    private static int orders = 0;

    /** For tests only: the user has paid for this item in this store (the app market: its id and the payload). */
    public static synchronized void markPaid(String store, String sku) {
        paid.add(store + "/" + sku);
    }

    public static synchronized void clear() {
        paid.clear();
    }

    public static synchronized Set<String> queryOwned(String store) {
        Set<String> owned = new HashSet<>();
        for (String item : paid) {
            if (item.startsWith(store + "/")) owned.add(item.substring(store.length() + 1));
        }
        return owned;
    }

    /** The intent that opens the store's checkout screen for the item. */
    public static Intent checkoutIntent(String store, String sku) {
        Log.d("Store", "checkout " + store + "/" + sku);
        return new Intent(ACTION_CHECKOUT).putExtra(EXTRA_STORE, store).putExtra(EXTRA_SKU, sku);
    }

    /** What the checkout screen answers: cancelled, unless the item is marked paid. */
    public static synchronized Instrumentation.ActivityResult answer(Intent checkout) {
        String item = checkout.getStringExtra(EXTRA_STORE) + "/" + checkout.getStringExtra(EXTRA_SKU);
        if (!paid.contains(item)) return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ORDER_ID, "order-" + (++orders)));
    }

    public static synchronized void consume(String store, String sku) {
        paid.remove(store + "/" + sku);
    }

    public static synchronized boolean confirm(String marketId, String payload) {
        Log.d("Store", "restore " + payload + " at market " + marketId);
        // An app-market item counts as paid only when markPaid got marketId + ":" + payload as its
        // sku.
        return paid.contains(APP_MARKET + "/" + marketId + ":" + payload);
    }
}
