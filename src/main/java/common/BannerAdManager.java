/*
 * Loads the banner of the highest-priority network that has an id into the given container, with
 * the height from AdHelper. Each shown banner is reported to the activity and, when set, to
 * Analytics. Ids set through the setters only take effect at the next showBanner. The activity
 * must forward onPause, onResume and onDestroy so the current banner is paused, resumed and
 * released.
 */
package common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravimex.webapp.core.WebAppActivity;

import services.AdNetworks;

/**
 * Shows the banner of the first ad network that is on, in the order AdMob, Amazon, MobFox, Facebook.
 * A network whose id is "0" is off.
 */
public class BannerAdManager {

    private final WebAppActivity activity;
    private final String admobBannerId;
    private final boolean kidGloveAdvertising;
    private final AdHelper adHelper;
    private String amazonId = "0", mobfoxId = "0", facebookPlacementId = "0";
    private Analytics analytics;
    private AdNetworks.Banner banner;

    public BannerAdManager(WebAppActivity activity, String storeId, String appKey, String admobAppId, String admobBannerId,
                           boolean kidGloveAdvertising, AdHelper adHelper) {
        this.activity = activity;
        // An AdMob app id of "0" turns the AdMob banner off even when a banner id is given.
        this.admobBannerId = admobAppId.contentEquals("0") ? "0" : admobBannerId;
        this.kidGloveAdvertising = kidGloveAdvertising;
        this.adHelper = adHelper;
    }

    public void setAmazonId(String id) {
        amazonId = id;
    }

    public void setMobfoxId(String id) {
        mobfoxId = id;
    }

    public void setFacebookPlacementId(String id) {
        facebookPlacementId = id;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /** The network and id that the banner comes from, or null when no network is on. */
    public static String[] chooseNetwork(String admobId, String amazonId, String mobfoxId, String facebookId) {
        return firstOn(new String[][]{{AdNetworks.ADMOB, admobId}, {AdNetworks.AMAZON, amazonId}, {AdNetworks.MOBFOX, mobfoxId}, {AdNetworks.FACEBOOK, facebookId}});
    }

    /** The first {network, id} pair in the given order whose id is not "0", or null. */
    static String[] firstOn(String[][] order) {
        for (String[] network : order) {
            // Returns the pair itself, so element 0 is the network and element 1 its id. With ids
            // "0", "a", "b", "0", the second pair is chosen.
            if (!network[1].contentEquals("0")) return network;
        }
        return null;
    }

    public void showBanner(RelativeLayout container, int backgroundColor) {
        String[] network = chooseNetwork(admobBannerId, amazonId, mobfoxId, facebookPlacementId);
        // The old banner is removed and destroyed before the new one loads, so each call leaves at
        // most one live banner.
        container.removeAllViews();
        if (banner != null) banner.destroy();
        if (network == null) {
            banner = null;
            container.setVisibility(View.GONE);
            return;
        }

        banner = AdNetworks.loadBanner(activity, network[0], network[1], kidGloveAdvertising);
        container.setBackgroundColor(backgroundColor);
        container.addView(banner, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHelper.getBannerHeight()));
        container.setVisibility(View.VISIBLE);

        activity.onAdShown("banner", network[0], false);
        if (analytics != null) analytics.trackEvent("Ads", "Banner Shown", network[0], activity.isTvMode());
    }

    public void onPause() {
        if (banner != null) banner.pause();
    }

    public void onResume() {
        if (banner != null) banner.resume();
    }

    public void onDestroy() {
        if (banner != null) banner.destroy();
        banner = null;
    }
}
