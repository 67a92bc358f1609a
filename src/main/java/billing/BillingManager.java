/*
 * Runs in-app purchases through the store that the build flavor picks: the constructor fixes the
 * store and the premium SKU, and the add*CoinSku methods register coin packs. start() must run
 * before any checkout, because checkout is skipped while not connected. A checkout launches the
 * store's intent with REQUEST_CHECKOUT and remembers its SKU in checkoutSku. The host activity
 * must pass its results to onActivityResult, which credits coins or sets premium. Premium is also
 * set when start() or onResume() finds the SKU among owned items.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import services.Store;

/**
 * Premium upgrade and coin purchases in the flavor's store: "2" Google Play (the subscription where
 * there is one, else the premium SKU), "3" Amazon, anything else PayPal. A SKU or id of "0" is off.
 */
public class BillingManager {

    public static final int REQUEST_CHECKOUT = 7301;

    public interface PremiumListener {
        void onPremiumPurchased(String orderId);
    }

    public interface CoinsListener {
        void onCoinsPurchased(int coins);
    }

    private final Activity activity;
    private final String store, premiumSku;
    private final Map<String, Integer> googlePlayCoinSkus = new HashMap<>(), amazonCoinSkus = new HashMap<>();
    private PremiumListener premiumListener;
    private CoinsListener coinsListener;
    private boolean connected = false, premium = false;
    /**
     * The SKU of the checkout in flight, or null when there is none, so a result arriving with no
     * checkout pending is ignored.
     */
    private String checkoutSku;

    public BillingManager(Activity activity, String flavor, String paypalId, String gplaySubId, String gplayPremiumSku, String amazonPremiumSku) {
        this.activity = activity;
        store = storeFor(flavor);
        premiumSku = premiumSkuFor(flavor, paypalId, gplaySubId, gplayPremiumSku, amazonPremiumSku);
    }

    public static String storeFor(String flavor) {
        if (flavor.contentEquals("2")) return Store.GOOGLE_PLAY;
        if (flavor.contentEquals("3")) return Store.AMAZON;
        return Store.PAYPAL;
    }

    public static String premiumSkuFor(String flavor, String paypalId, String gplaySubId, String gplayPremiumSku, String amazonPremiumSku) {
        // With flavor "2" the subscription id is used unless it is "0": premiumSkuFor("2", p, "0",
        // "gp", "az") gives "gp", while a subscription id "sub" gives "sub".
        if (flavor.contentEquals("2")) return gplaySubId.contentEquals("0") ? gplayPremiumSku : gplaySubId;
        if (flavor.contentEquals("3")) return amazonPremiumSku;
        return paypalId;
    }

    public void setPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    public void setCoinsListener(CoinsListener listener) {
        coinsListener = listener;
    }

    public void addGooglePlayCoinSku(String sku, int coins) {
        if (!sku.contentEquals("0")) googlePlayCoinSkus.put(sku, coins);
    }

    public void addAmazonCoinSku(String sku, int coins) {
        if (!sku.contentEquals("0")) amazonCoinSkus.put(sku, coins);
    }

    private Map<String, Integer> coinSkus() {
        if (store.contentEquals(Store.GOOGLE_PLAY)) return googlePlayCoinSkus;
        if (store.contentEquals(Store.AMAZON)) return amazonCoinSkus;
        // Other stores sell no coins: a fresh empty map makes purchaseCoins start nothing, and it
        // keeps onActivityResult from treating any SKU as coins.
        return new HashMap<>();
    }

    public void start() {
        connected = true;
        queryOwned();
    }

    private void queryOwned() {
        // This only ever sets premium to true, so once set it stays true for the object's life.
        if (connected && !premiumSku.contentEquals("0") && Store.queryOwned(store).contains(premiumSku)) premium = true;
    }

    public boolean isPremium() {
        return premium;
    }

    public void onResume() {
        queryOwned();
    }

    public void onDestroy() {
        connected = false;
    }

    public void purchasePremium() {
        if (!premiumSku.contentEquals("0")) checkout(premiumSku);
    }

    public void purchaseCoins(int coins) {
        // Takes the first SKU whose coin count matches. If two SKUs share a count, the HashMap's
        // order decides which one is used. A count with no match starts nothing.
        for (Map.Entry<String, Integer> sku : coinSkus().entrySet()) {
            if (sku.getValue() == coins) {
                checkout(sku.getKey());
                return;
            }
        }
    }

    private void checkout(String sku) {
        if (!connected) return;
        checkoutSku = sku;
        activity.startActivityForResult(Store.checkoutIntent(store, sku), REQUEST_CHECKOUT);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHECKOUT || checkoutSku == null) return;
        String sku = checkoutSku;
        // Cleared before the result code is checked, so a cancelled or failed checkout leaves
        // nothing pending.
        checkoutSku = null;
        String orderId = data == null ? null : data.getStringExtra(Store.EXTRA_ORDER_ID);
        if (resultCode != Activity.RESULT_OK || orderId == null) return;

        Integer coins = coinSkus().get(sku);
        if (coins != null) {
            // A coin SKU is consumed before the listener is told. The premium SKU is matched only
            // when the SKU is not a coin pack.
            Store.consume(store, sku);
            if (coinsListener != null) coinsListener.onCoinsPurchased(coins);
        } else if (sku.contentEquals(premiumSku)) {
            premium = true;
            if (premiumListener != null) premiumListener.onPremiumPurchased(orderId);
        }
    }

    /** Asks the app market to confirm a purchase made there; only a confirmed one makes the user premium. */
    public void restorePurchase(String payload, String marketId, String appName) {
        if (Store.confirm(marketId, payload)) premium = true;
    }
}
