/*
 * Checks the pure selection rules that the activity's services rest on, calling each one directly
 * without starting an activity. The rules cover which ad network a set of unit ids selects, which
 * store and premium item a flavor code picks, when game services apply, when analytics hits are
 * sent, how a theme colour is judged and what a launch intent yields. Throughout, the string "0"
 * is the off value: an id of "0" disables whatever it configures. Only the analytics and intent
 * checks touch shared state, namely the in-memory analytics server and the Robolectric
 * application.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.BillingManager;
import common.Analytics;
import common.BannerAdManager;
import common.InterstitialAdManager;
import common.LaunchIntentParser;
import common.ThemeUtils;
import scores.ScoresManager;
import services.AnalyticsServer;
import services.Store;

/** The rules that the activity and its services rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void adNetworksAreChosenInOrderAndZeroIsOff() {
        // chooseNetwork takes the ids in priority order and returns the first one that is not "0",
        // paired with its network name, or null when every id is "0"; here the first id wins even
        // though the later ones are set.
        assertArrayEquals(new String[]{"admob", "a1"}, BannerAdManager.chooseNetwork("a1", "z1", "m1", "f1"));
        assertArrayEquals(new String[]{"mobfox", "m1"}, BannerAdManager.chooseNetwork("0", "0", "m1", "f1"));
        assertArrayEquals(new String[]{"facebook", "f1"}, BannerAdManager.chooseNetwork("0", "0", "0", "f1"));
        assertNull(BannerAdManager.chooseNetwork("0", "0", "0", "0"));
        // The interstitial chooser has its own order and names: a "0" first id falls through to
        // the second, and a second and then a third "0" fall through further.
        assertArrayEquals(new String[]{"colortv", "c1"}, InterstitialAdManager.chooseNetwork("0", "c1", "z1", "m1"));
        assertArrayEquals(new String[]{"amazon", "z1"}, InterstitialAdManager.chooseNetwork("0", "0", "z1", "m1"));
        assertNull(InterstitialAdManager.chooseNetwork("0", "0", "0", "0"));
    }

    @Test
    public void flavorPicksTheStoreAndThePremiumItem() {
        // Flavor codes are strings; "2", "3" and "1" each select a different Store constant.
        assertEquals(Store.GOOGLE_PLAY, BillingManager.storeFor("2"));
        assertEquals(Store.AMAZON, BillingManager.storeFor("3"));
        assertEquals(Store.PAYPAL, BillingManager.storeFor("1"));
        // For flavor "2" the third argument is preferred, and the fourth is used only when the
        // third is "0"; flavors "3" and "1" take the fifth and the second argument whatever the
        // others hold.
        assertEquals("sub", BillingManager.premiumSkuFor("2", "pp", "sub", "sku", "amz"));
        assertEquals("sku", BillingManager.premiumSkuFor("2", "pp", "0", "sku", "amz"));
        assertEquals("amz", BillingManager.premiumSkuFor("3", "pp", "sub", "sku", "amz"));
        assertEquals("pp", BillingManager.premiumSkuFor("1", "pp", "sub", "sku", "amz"));
    }

    @Test
    public void playGamesOnlyOnGooglePlayWithAGameId() {
        // Game services need both flavor "2" and a game id other than "0"; if either fails, the
        // result is false.
        assertTrue(ScoresManager.usesPlayGames("2", "4410"));
        assertFalse(ScoresManager.usesPlayGames("2", "0"));
        assertFalse(ScoresManager.usesPlayGames("3", "4410"));
    }

    @Test
    public void hitsLeaveOnlyWithATrackingIdAndTvHitsAreMarked() {
        // AnalyticsServer holds static hits shared across tests, so it is cleared first; otherwise
        // the empty check and the indexes below would see earlier hits.
        AnalyticsServer.clear();
        Analytics analytics = new Analytics();
        // Hits sent before any tracking id is set, and while the id is "0", are dropped rather
        // than queued: after the real id is set, index 0 is the later event and not one of these
        // screens.
        analytics.trackScreen("Home", false);
        analytics.setTrackingId("0");
        analytics.trackScreen("Home", false);
        assertTrue(AnalyticsServer.hits().isEmpty());

        analytics.setTrackingId("UA-1");
        analytics.trackEvent("TV App", "Opened", "x", true);
        analytics.trackScreen("Home", false);
        // The last argument of trackEvent marks the hit with tv set to "1"; a screen hit sent with
        // false carries no tv field at all, rather than "0".
        assertEquals("1", AnalyticsServer.hits().get(0).fields.get("tv"));
        assertNull(AnalyticsServer.hits().get(1).fields.get("tv"));
    }

    @Test
    public void themeColourIsLightOrDarkByLuminanceAndABadOneFallsBack() {
        // Light or dark is decided by luminance, so bright yellow counts as light and a mid blue
        // as dark; a string that cannot be parsed is treated as dark instead of throwing.
        assertTrue(ThemeUtils.isLightColor("#FFEB3B")); // yellow
        assertFalse(ThemeUtils.isLightColor("#1565C0")); // blue
        // Both a malformed string and null return FALLBACK_COLOR instead of throwing.
        assertEquals(ThemeUtils.FALLBACK_COLOR, ThemeUtils.parseThemeColor("teal-ish"));
        assertEquals(ThemeUtils.FALLBACK_COLOR, ThemeUtils.parseThemeColor(null));
        assertFalse(ThemeUtils.isLightColor("nope"));
    }

    @Test
    public void launchIntentsGiveOnlyWhatTheyHold() {
        // The share intent carries text but no subject, and the parser reports the missing subject
        // as an empty string, not null.
        LaunchIntentParser.LaunchInfo shared = LaunchIntentParser.parse(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Lunch"));
        assertTrue(shared.hasSharedText);
        assertEquals("", shared.sharedSubject);
        assertFalse(shared.hasUri);

        // A view intent sets hasUri, and a URI with no source or payload query parameters leaves
        // both as empty strings.
        LaunchIntentParser.LaunchInfo view = LaunchIntentParser.parse(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("ezcal://event/7")));
        assertTrue(view.hasUri);
        assertEquals("", view.source);
        assertEquals("", view.payload);

        LaunchIntentParser.LaunchInfo launcher = LaunchIntentParser.parse(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A plain launcher intent sets neither flag.
        assertFalse(launcher.hasUri || launcher.hasSharedText);
    }
}
