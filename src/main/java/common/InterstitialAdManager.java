/*
 * Keeps one interstitial loading or ready, from the first network whose id is not "0". init()
 * starts the first load. AdNetworks then reports through onInterstitialEvent, which marks the ad
 * ready on LOADED and starts the next load on CLOSED. show() displays only a ready ad, and only
 * while not paused. Every event is also passed on to the activity.
 */
package common;

import com.bravimex.webapp.core.WebAppActivity;

import services.AdNetworks;

/**
 * Loads an interstitial ahead from the first ad network that is on, in the order AdMob, ColorTV,
 * Amazon, MobFox, and shows it when the page asks. A network whose id is "0" is off.
 */
public class InterstitialAdManager implements AdNetworks.InterstitialListener {

    private final WebAppActivity activity;
    private final String admobId, colorTvId;
    private String amazonId = "0", mobfoxId = "0";
    private AdNetworks.Interstitial ad;
    private boolean loaded = false, paused = false, warmedUp = false;

    public InterstitialAdManager(WebAppActivity activity, String storeId, String admobInterstitialId, String colorTvId, String appKey) {
        this.activity = activity;
        this.admobId = admobInterstitialId;
        this.colorTvId = colorTvId;
    }

    public static String[] chooseNetwork(String admobId, String colorTvId, String amazonId, String mobfoxId) {
        return BannerAdManager.firstOn(new String[][]{{AdNetworks.ADMOB, admobId}, {AdNetworks.COLORTV, colorTvId}, {AdNetworks.AMAZON, amazonId}, {AdNetworks.MOBFOX, mobfoxId}});
    }

    public void init() {
        load();
    }

    public void setAmazonId(String id) {
        amazonId = id;
        // A late id starts a load only when no ad has been requested yet.
        if (ad == null) load();
    }

    public void setMobfoxId(String id) {
        mobfoxId = id;
        if (ad == null) load();
    }

    private void load() {
        String[] network = chooseNetwork(admobId, colorTvId, amazonId, mobfoxId);
        if (network == null) return;
        // Reset so that show() waits for the new ad's LOADED event.
        loaded = false;
        ad = AdNetworks.loadInterstitial(activity, network[0], network[1], this);
    }

    public void show() {
        if (paused || !loaded) return;
        // Cleared before showing, so a loaded ad is shown at most once.
        loaded = false;
        ad.show();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        if (ad == null) load();
    }

    @Override
    public void onInterstitialEvent(String network, String eventType) {
        if (eventType.contentEquals(AdNetworks.LOADED)) {
            loaded = true;
        } else if (eventType.contentEquals(AdNetworks.SHOWN)) {
            // The third argument is true only for the first ad this manager shows.
            activity.onAdShown("interstitial", network, !warmedUp);
            warmedUp = true;
        }
        activity.onInterstitialEvent("interstitial", network, eventType, warmedUp);
        if (eventType.contentEquals(AdNetworks.CLOSED)) load();
    }
}
