/*
 * Base class for the activity tests. Before each test it clears the in-memory services, which hold
 * static state. It starts WebAppActivity with a given intent through the full lifecycle and runs
 * the main looper past the activity's delayed start. The other helpers read the state a test
 * checks through what the page sees: the WebView inside wvHolder, its last loaded URL, the
 * JavaScript interface registered as "Android", stored preferences and analytics hits per tracker.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravimex.ez.calendar.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.AnalyticsServer;
import services.PlayGames;
import services.ScoresServer;
import services.Store;

/** Starts the app as Android does and gives the tests the page's view of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

    /**
     * Kept so tests can drive later lifecycle steps such as pause and resume; it is replaced on
     * every start().
     */
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;

    @Before
    public void clearServices() {
        // These services keep static state across tests, so each is reset before every test;
        // otherwise hits, purchases and scores would leak from one test into the next.
        Store.clear();
        AnalyticsServer.clear();
        ScoresServer.clear();
        PlayGames.clear();
    }

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected WebAppActivity start(Intent intent) {
        controller = Robolectric.buildActivity(WebAppActivity.class, intent);
        // setup() creates, starts and resumes the activity and makes it visible; the idle that
        // follows lets the 100 ms delayed start run.
        activity = controller.setup().get();
        idle(150);
        return activity;
    }

    protected WebAppActivity start() {
        return start(launcher());
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    protected WebView webView() {
        // The WebView is looked up on every call because the activity can replace it, as it does
        // after a render crash.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The "Android" object that the page calls. */
    protected WebAppInterface page() {
        return (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    /**
     * Filters the shared hit list down to one tracker id, keeping the order in which hits were
     * sent.
     */
    protected static List<Map<String, String>> hits(String trackerId) {
        List<Map<String, String>> hits = new ArrayList<>();
        for (AnalyticsServer.Hit hit : AnalyticsServer.hits()) {
            if (hit.trackerId.equals(trackerId)) hits.add(hit.fields);
        }
        return hits;
    }
}
