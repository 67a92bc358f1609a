/*
 * Ads are made locally and reported at once: loadInterstitial fires LOADED before it returns, and
 * show fires SHOWN right after opening the dialog and CLOSED when it is dismissed, whereas real ad
 * networks load over the network and report through later callbacks.
 */
package services;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * STAND-IN for the ad networks (AdMob, Amazon, MobFox, Facebook, ColorTV), an ad service that is not
 * rebuilt here. A banner is a solid bar with the word "Ad" and the network's name; an interstitial
 * is a plain dialog with "Ad" and a Close button. It reports loaded / shown / closed and reaches no network.
 */
public final class AdNetworks {

    public static final String ADMOB = "admob", AMAZON = "amazon", MOBFOX = "mobfox", FACEBOOK = "facebook", COLORTV = "colortv";
    public static final String LOADED = "loaded", SHOWN = "shown", CLOSED = "closed";

    public interface InterstitialListener {
        void onInterstitialEvent(String network, String eventType);
    }

    public static class Banner extends TextView {
        public final String network, adUnitId;
        public final boolean nonPersonalized;
        public boolean paused = false, destroyed = false;

        Banner(Activity activity, String network, String adUnitId, boolean nonPersonalized) {
            super(activity);
            this.network = network;
            this.adUnitId = adUnitId;
            this.nonPersonalized = nonPersonalized;
            setText("Ad · " + network);
            setGravity(Gravity.CENTER);
            setBackgroundColor(0xFFFFC107);
            setTextColor(Color.BLACK);
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        public void destroy() {
            destroyed = true;
        }
    }

    public static class Interstitial {
        private final Activity activity;
        private final String network;
        private final InterstitialListener listener;

        Interstitial(Activity activity, String network, InterstitialListener listener) {
            this.activity = activity;
            this.network = network;
            this.listener = listener;
        }

        public void show() {
            new AlertDialog.Builder(activity)
                    .setTitle("Ad")
                    .setMessage("Ad · " + network)
                    .setPositiveButton("Close", null)
                    .setOnDismissListener(d -> listener.onInterstitialEvent(network, CLOSED))
                    .show();
            listener.onInterstitialEvent(network, SHOWN);
        }
    }

    public static Banner loadBanner(Activity activity, String network, String adUnitId, boolean nonPersonalized) {
        Log.d("AdNetworks", "banner " + network + " " + adUnitId + (nonPersonalized ? " (non-personalised)" : ""));
        return new Banner(activity, network, adUnitId, nonPersonalized);
    }

    public static Interstitial loadInterstitial(Activity activity, String network, String adUnitId, InterstitialListener listener) {
        Log.d("AdNetworks", "interstitial " + network + " " + adUnitId);
        Interstitial ad = new Interstitial(activity, network, listener);
        listener.onInterstitialEvent(network, LOADED);
        return ad;
    }
}
