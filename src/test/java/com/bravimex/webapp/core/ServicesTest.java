/*
 * Exercises the activity's ad, billing, game-service and analytics paths end to end. Each flow is
 * driven through the page's JavaScript interface, and results are read from the services package's
 * in-memory state, the WebView's last loaded URL, dialogs, toasts and started intents. Every test
 * begins with services cleared by StartedApp, so a purchase succeeds only after Store.markPaid has
 * recorded it. Checkouts and sign-ins are answered by taking the next started-for-result intent
 * off the shadow activity and feeding a result back, so each flow must be started before it is
 * answered.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex.ez.calendar.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.AdNetworks;
import services.PlayGames;
import services.ScoresServer;
import services.Store;

public class ServicesTest extends StartedApp {

    /** The activity with its ad hooks heard. */
    public static class HookedActivity extends WebAppActivity {
        /**
         * Records the hook calls in the order they arrive; tests read the last entry to see the
         * most recent ad event.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdShown(String adType, String network, boolean isWarmup) {
            events.add(adType + " shown " + network);
        }

        @Override
        public void onInterstitialEvent(String adType, String network, String eventType, boolean warmedUp) {
            events.add(adType + " " + eventType + " " + network);
        }
    }

    private void pageReady() {
        // The tests call these in this order, page loaded first and splash hidden second, before
        // they check banners or prompts.
        page().markPageLoaded();
        page().hideSplashScreen();
    }

    private View adContainer() {
        return activity.findViewById(R.id.ad_container);
    }

    /** The store's checkout screen answers the checkout that was started last. */
    private void checkout() {
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so each
        // checkout() answers exactly one started checkout, and a second call needs a second
        // checkout started first.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Store.ACTION_CHECKOUT, started.getAction());
        // Store.answer supplies the result code and data for that intent; the tests below show it
        // answers unpaid until markPaid has recorded the item.
        Instrumentation.ActivityResult answer = Store.answer(started);
        shadowOf(activity).receiveResult(started, answer.getResultCode(), answer.getResultData());
    }

    private static Map<String, String> last(List<Map<String, String>> hits) {
        // Returns the most recent hit, and throws if the list is empty.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void bannerFromTheChosenNetworkAndInterstitialOnAsk() {
        // The activity is built directly rather than through start() so that the subclass with the
        // hooks is the one created; it is stored in activity so the inherited helpers read its
        // views.
        HookedActivity hooked = Robolectric.buildActivity(HookedActivity.class, launcher()).setup().get();
        activity = hooked;
        idle(150);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        pageReady();

        // The banner is the first child of the lower ad container, and the upper container stays
        // gone.
        AdNetworks.Banner banner = (AdNetworks.Banner) ((ViewGroup) adContainer()).getChildAt(0);
        assertEquals(View.VISIBLE, adContainer().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container_upper).getVisibility());
        assertEquals(AdNetworks.ADMOB, banner.network);
        assertFalse(banner.nonPersonalized);
        assertTrue(hooked.events.contains("banner shown admob"));

        page().showInterstitial();
        assertTrue(hooked.events.contains("interstitial shown admob"));
        // The interstitial's dialog is accepted through its positive button, and the short idle
        // lets posted work run; afterwards the last event is a load of the next interstitial on
        // the same network.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("interstitial loaded admob", hooked.events.get(hooked.events.size() - 1)); // the next one, ahead
    }

    @Test
    public void premiumUpgradeComesBackUnpaidAndWhenPaidRemovesTheBanners() {
        start();
        pageReady();
        page().showPremiumUpgrade();
        // Starting the upgrade sends a checkout hit to the main tracker before the store has
        // answered.
        assertEquals("checkout", last(hits("UA-5512-1")).get("kind"));
        checkout();
        // With nothing marked paid, the answered checkout leaves the app free and the banner
        // visible.
        assertFalse(page().isPremium());
        assertEquals(View.VISIBLE, adContainer().getVisibility());

        // Recording this store and item as paid is what makes the second checkout succeed.
        Store.markPaid(Store.GOOGLE_PLAY, "premium_upgrade");
        page().showPremiumUpgrade();
        checkout();
        assertTrue(page().isPremium());
        assertFalse(page().isPurchaseAvailable());
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, adContainer().getVisibility());
        // The page learns of the purchase through a javascript: URL, which is why lastUrl shows
        // the call rather than a page address.
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl());
        // The purchase is logged on two trackers: the main one records the price, and the bravimex
        // tracker records a premium kind.
        assertEquals("2.99", last(hits("UA-5512-1")).get("price"));
        assertEquals("premium", last(hits("bravimex")).get("kind"));
    }

    @Test
    public void confirmedRestoreMakesPremiumWithoutBanners() {
        // The restore is confirmed by a paid APP_MARKET entry keyed "1042:p-1", which joins the
        // market id seen in launch hits with the URI's payload; the same URI without this entry
        // leaves the app free.
        Store.markPaid(Store.APP_MARKET, "1042:p-1");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ezcal://restore?source=amk&payload=p-1")));
        // Premium is already set when start returns, before the page is ready, so the banner does
        // not appear once it is.
        assertTrue(page().isPremium());
        pageReady();
        assertEquals(View.GONE, adContainer().getVisibility());
    }

    @Test
    public void coinsComeBackUnpaidAndWhenPaidReachThePageConsumed() {
        start();
        page().buyCoins(500);
        checkout();
        // An unpaid coin checkout sends nothing to the page: the last URL is still the initial
        // page load.
        assertEquals("file:///android_asset/html5/index.html", lastUrl());

        Store.markPaid(Store.GOOGLE_PLAY, "coins_500");
        page().buyCoins(500);
        checkout();
        // The coin count reaches the page as the argument, and the owned list is empty afterwards
        // because the purchase was consumed.
        assertEquals("javascript:onApeCoinsPurchased(500)", lastUrl());
        assertTrue(Store.queryOwned(Store.GOOGLE_PLAY).isEmpty());
    }

    /**
     * Opens the leaderboard and returns the list dialog's rows as plain strings; sort is passed
     * through as "desc" or "asc".
     */
    private String[] leaderboard(String sort) {
        page().showLeaderboard("weekly", "Weekly", sort);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] rows = new String[items.length];
        for (int i = 0; i < items.length; i++) rows[i] = items[i].toString();
        return rows;
    }

    @Test
    public void gameServicesScoresAchievementsAndSignIn() {
        start();
        page().setPlayGamesVisible(true);
        page().reportAchievement("first", "First event", "Added an event");
        // The achievement is not sent while signed out; by this point a sign-in activity has been
        // started, and it is answered below.
        assertFalse(PlayGames.unlocked.contains("first")); // not signed in yet

        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayGames.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // A successful sign-in hides the page's sign-in button.
        assertEquals("javascript:setPlayGamesButtonVisible(false)", lastUrl());

        page().syncGamesAchievements();
        // Syncing sends the achievement that was held from before sign-in.
        assertTrue(PlayGames.unlocked.contains("first"));
        page().submitGameScore("weekly", 40, "Ann");
        page().submitGameScore("weekly", 90, "Bob");
        page().submitGameScore("weekly", 65, "");
        // Each row is rank, score and name separated by two spaces, and an empty name drops the
        // name part, as in the 65 row; "asc" reverses the ranking.
        assertArrayEquals(new String[]{"1. 90  Bob", "2. 65", "3. 40  Ann"}, leaderboard("desc"));
        assertArrayEquals(new String[]{"1. 40  Ann", "2. 65", "3. 90  Bob"}, leaderboard("asc"));
        // Whichever sort is shown, the game service keeps 90, the best of 40, 90 and 65, for the
        // board.
        assertEquals(Integer.valueOf(90), PlayGames.bestScores.get("weekly"));

        page().incrementAchievement("streak", 2);
        page().incrementAchievement("streak", 3);
        // Increments add up, 2 + 3 = 5, both in the scores service under "77" and in the game
        // service.
        assertEquals(Integer.valueOf(5), ScoresServer.achievement("77", "streak"));
        assertEquals(Integer.valueOf(5), PlayGames.steps.get("streak"));
        page().postGamesMessage("Level 3 done");
        assertEquals("77: Level 3 done", ScoresServer.messages().get(0));

        page().disconnectGames();
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastUrl());
        page().submitGameScore("weekly", 500, "");
        // After disconnecting, a higher score of 500 reaches only the scores service, so the game
        // service's best stays at 90.
        assertEquals(Integer.valueOf(90), PlayGames.bestScores.get("weekly")); // signed out: scores service only
    }

    @Test
    public void analyticsGetLaunchScreenAndPageEventsWithASupplementalCopy() {
        start();
        // The first hit on the bravimex tracker is the launch; in this phone-sized run it carries
        // market "1042", flavor "2" as store, tv "0" and device phone.
        Map<String, String> launch = hits("bravimex").get(0);
        assertEquals("launch", launch.get("kind"));
        assertEquals("1042", launch.get("market"));
        assertEquals("2", launch.get("store"));
        assertEquals("0", launch.get("tv"));
        assertEquals("phone", launch.get("device"));
        assertEquals("Web App Core v1.0 for Android", hits("UA-5512-1").get(0).get("name"));

        // A page event goes to the main tracker and to a second tracker whose copy adds the app
        // name; logAnalyticsEvent goes to the bravimex tracker instead.
        page().trackEvent("Calendar", "Add", "birthday");
        assertEquals("birthday", last(hits("UA-5512-1")).get("label"));
        assertEquals("birthday", last(hits("UA-5512-9")).get("label"));
        assertEquals("EZ Calendar", last(hits("UA-5512-9")).get("app"));
        page().logAnalyticsEvent("Calendar", "Delete", "meeting");
        assertEquals("meeting", last(hits("bravimex")).get("label"));
    }

    @Test
    public void appLibraryMembershipIsRefused() {
        start();
        // The app library reports no membership here, and the page's premium flag follows it.
        assertFalse(activity.getAppLibrary().isPremium());
        assertFalse(page().isPremium());
    }
}
