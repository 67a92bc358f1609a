/*
 * Hosts a bundled or server-hosted HTML5 app in a WebView and connects it to native ads, in-app
 * billing, a scores and achievements service, audio focus and controller input. onCreate detects
 * TV mode, applies the theme, parses the launch intent, starts analytics and billing, and migrates
 * old data files. It then hands off to finishInit, which builds the WebView and its "Android"
 * JavaScript bridge, sets up ads and loads the start URL after a short delay. Native events reach
 * the page by loading javascript: URLs through runJavascriptUrl, which does nothing while no
 * WebView exists. Gamepad and remote input becomes gamepadDown/gamepadUp calls, and per-device
 * GamepadState flags suppress repeats. When the render process dies, the WebView and bridge are
 * discarded and rebuilt.
 */
package com.bravimex.webapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.AppLibrary;
import com.bravimex.ez.calendar.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import billing.BillingManager;
import common.AdHelper;
import common.Analytics;
import common.AppConfig;
import common.BannerAdManager;
import common.InterstitialAdManager;
import common.LaunchIntentParser;
import common.ThemeUtils;
import common.UsageTracker;
import scores.ScoresManager;

/**
 * Activity that hosts the html5 app in a WebView and bridges ads, billing,
 * games services and gamepad / keyboard input to it.
 */
@SuppressWarnings("ALL")
public class WebAppActivity extends Activity {

    private static final String TAG = "WebAppCore";

    /**
     * Set by setupAds (the store "2" no-ads period) and by finishInit; when true, updateBannerAds
     * hides banners.
     */
    private boolean noAds = false;
    /**
     * "0" is the unset value for both. onCreate replaces launchExtra with shared text or a
     * shortcut extra, and the page reads it through getLaunchExtra.
     */
    private String colorTvId = "0", launchExtra = "0";
    boolean toolbarEnabled = false;

    private AppLibrary appLibrary;

    boolean isFgmBuild = false;

    /**
     * Set when lockOrientation picks a landscape orientation.
     */
    private boolean forcedOrientation = false;
    private boolean isResumed = false, isTv = false;

    /**
     * Ad network ids read from resources in finishInit; "0" means the network is not configured.
     */
    private String marketId, admobAppId, admobBannerId, facebookPlacementId, admobInterstitialId, mobfoxId, amazonId;

    private FrameLayout toolbarLayout, overlayLayout;

    /**
     * Entries shown by onCreateOptionsMenu; null until onCreate creates the list.
     */
    private ArrayList<MenuEntry> menuItems;

    /**
     * One options-menu item; textOnly entries get no icon, and the others load iconResId.
     */
    private class MenuEntry {
        public String title;
        public int iconResId;
        public boolean textOnly;
    }

    private RelativeLayout adContainer;
    private AppWebView webView;


    /**
     * Files directory handed to the bridge; finishInit sets it from getFilesDir.
     */
    private File rootDir;
    /**
     * URI from the launch intent, passed to the bridge for the page; clearLaunchUri resets it.
     */
    private Uri launchUri;
    private String flavor;

    /**
     * restorePending marks a launch from the "amk" source, whose purchase restore runs after
     * billing has started.
     */
    private boolean hasAudioFocus = false, restorePending = false;

    /**
     * Base colour for tinting menu icons; light colours get dark icons.
     */
    public String themeColor = "#333333";
    private String appTheme;
    private String filesDirPath = null;
    /**
     * Stays true for the life of the activity after the first renderer crash.
     */
    private boolean renderProcessCrashed = false;
    /**
     * One of phone, tablet, tv or firetv, decided in onCreate and passed to the usage tracker.
     */
    private String deviceType = "none";
    /**
     * Density used by dpToPx; it stays at high density until onCreate reads the real value.
     */
    private float densityDpi = DisplayMetrics.DENSITY_HIGH;

    private boolean webViewReady = false;
    /**
     * Set by setupAds on store "2" when kid-glove advertising or a no-ads period applies; it
     * withholds Mobfox and is passed to the banner manager.
     */
    private boolean kidGloveAdvertising = false;

    private boolean playGamesButtonVisible = false;

    /**
     * Page capture requests parked until the runtime permission result arrives.
     */
    private PermissionRequest pendingVideoRequest, pendingAudioRequest;

    private WebAppInterface jsBridge;
    private AudioManager audioManager;

    /**
     * Device ids of tracked gamepads and remote keyboards, rebuilt by refreshInputDevices; null
     * before the first onResume.
     */
    private ArrayList<Integer> gamepadDeviceIds, keyboardDeviceIds;
    private TreeMap<Integer, GamepadState> gamepadStates;

    private AppConfig appConfig;
    private WebAppApplication application;

    private BannerAdManager bannerAds;
    private AdHelper adHelper;

    private UsageTracker analyticsTracker;

    private BillingManager billingManager;
    private InterstitialAdManager interstitialAds;
    private DisplayMetrics displayMetrics;
    private ScoresManager gamesManager;

    private Analytics analytics;

    /**
     * TV is always dark. Otherwise dark_theme sets the default. When sys_def_theme is on and the
     * device runs Android 10 (Q) or later, the system night-mode bit replaces that default
     * entirely, so a light system theme yields false even with dark_theme set. Below Q,
     * sys_def_theme has no effect.
     */
    public boolean isDarkTheme() {
        if (isTv) return true;
        boolean is_dark = false;
        if (getResources().getBoolean(R.bool.dark_theme)) {
            is_dark = true;
        }
        if (getResources().getBoolean(R.bool.sys_def_theme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                is_dark = false;
                if (night == Configuration.UI_MODE_NIGHT_YES) is_dark = true;
            }
        }
        return is_dark;
    }

    /**
     * Keeps all navigation inside this WebView, restores transparency after each page load and
     * recovers from a dead renderer.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Re-applied after each load because the page may paint its own background; only when
            // allow_transparency is set.
            if (isTransparencyAllowed()) webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // Recorded so the page can ask wasRenderCrashed() after the rebuild and react to the
            // restart.
            renderProcessCrashed = true;

            Log.d(TAG, "onRenderProcessGone!!!!!!");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the splash with a reloading message while the replacement WebView
                    // starts.
                    showSplash("Reloading...");
                }
            });

            // Dropped because the bridge belongs to the dead WebView; setupWebView creates a new
            // one.
            jsBridge = null;

            if (webView != null) {
                Log.d(TAG, "render process dead");
                FrameLayout wv_holder = findViewById(R.id.wvHolder);
                wv_holder.removeView(webView);
                // A WebView whose renderer is gone cannot be reused, so it is detached and
                // destroyed before a replacement is built.
                webView.destroy();
                webView = null;

                if (analytics != null) {
                    // Fallback label for when the crash detail is null or its toString throws.
                    String detail_s = "Low Mem?";
                    try {
                        if (detail != null) detail_s = detail.toString();
                    } catch (Exception ignore) {
                    }
                    analytics.trackEvent("Android WAC Error", "WebView Crash", detail_s, false);
                }
            }


            // Rebuilds the WebView and bridge with the current managers, then reloads startUrl
            // from scratch. Any page state the page did not persist itself is lost.
            setupWebView();
            loadStartUrl();

            // Returning true tells WebView the app handled the loss; returning false would let the
            // system terminate the app process.
            return true;
        }
    }

    /**
     * WebView subclass that declares itself a text editor and lets joystick motion fall through to
     * the activity.
     */
    public class AppWebView extends WebView {

        public AppWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            Log.d("Web App Core", "TEXT EDITOR CHECK");
            // Always true, so the input method can attach to the WebView, for example when the
            // page focuses a text field.
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {

            // joystick movement is handled by the activity, not the WebView
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Returning false marks the move as unhandled, so it bubbles up to
                    // WebAppActivity.onGenericMotionEvent, which turns it into
                    // gamepadDown/gamepadUp calls.
                    return false;
                }
            }

            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Forwards page console output to logcat and brokers camera and microphone requests from the
     * page through Android runtime permissions.
     */
    private class AppWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage messageObject) {
            Log.d("Web App Core", messageObject.message() + " -- From line " + messageObject.lineNumber() + " of " + messageObject.sourceId());

            // Returning true marks the message consumed after it is logged with its source line.
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before Android 6.0 (M) there are no runtime permissions, so both capture
                // resources are granted at once, whatever the page asked for.
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }

            // Only the first audio or video resource found triggers a runtime request. The request
            // is parked in a field and answered in onRequestPermissionsResult under code 143
            // (audio) or 142 (camera). A request naming both audio and video therefore asks only
            // for whichever comes first.
            for (String s : request.getResources()) {
                switch (s) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        pendingAudioRequest = request;
                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS}, 143);
                        return;
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        pendingVideoRequest = request;
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 142);
                        return;
                }
            }

            // Reached only when no capture resource was named, so the other resources are granted
            // directly.
            request.grant(request.getResources());
        }
    }

    /**
     * Creates the interstitial and banner managers, registers optional networks on them, then
     * hands both to the bridge. Premium users return before any manager is created, so bannerAds
     * and interstitialAds stay null. jsBridge must already exist; finishInit ensures this by
     * calling setupWebView first.
     */
    private void setupAds() {

        Log.d("Web App Core", "GOOSE UP ADS");
        if (isPremium()) {
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }

        // store id "2" is Google Play, "3" is Amazon
        boolean gplay_gate = false;
        // On Google Play the no-ads period flag is read. If either it or kid_glove_advertising is
        // set, both noAds and kidGloveAdvertising end up true, so the period also restricts
        // networks. Any other store clears noAds.
        if (appConfig.getStoreId().contentEquals("2")) {
            noAds = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAds) {
                kidGloveAdvertising = true;
                noAds = true;
            }
        } else noAds = false;
        // admob_gplay_only only matters below, where it blanks the AdMob ids on store "3".
        if (getResources().getBoolean(R.bool.admob_gplay_only)) gplay_gate = true;


        if (appConfig.getStoreId().contentEquals("3")) {
            if (gplay_gate) {
                // Setting the ids to "0" marks them as not configured, the same value used for
                // unset ids everywhere else.
                admobInterstitialId = "0";
                admobBannerId = "0";
            }
        }


        // The interstitial manager is built and initialised even on TV; only the extra networks
        // below are skipped there.
        interstitialAds = new InterstitialAdManager(this, appConfig.getStoreId(), admobInterstitialId, colorTvId, appConfig.getAppKey());

        interstitialAds.init();

        if (!isTv) {

            // Extra networks are added only for ids other than "0", and on store "2" the
            // disable_recent_apps value "Y" blocks them. Example: store "2" with amazon_id set and
            // disable_recent_apps "Y" logs AMAZON BLOCKED and leaves the manager without the
            // Amazon id.
            if (!amazonId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                } else {
                    interstitialAds.setAmazonId(amazonId);
                }
            }

            // Mobfox is also withheld whenever kid-glove advertising is active.
            if (!kidGloveAdvertising) {
                if (!mobfoxId.contentEquals("0")) {
                    if (appConfig.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    } else {
                        interstitialAds.setMobfoxId(mobfoxId);
                    }
                }
            }

        }


        // The banner manager needs adHelper, which finishInit creates just before calling this
        // method, plus the kidGloveAdvertising value decided above.
        bannerAds = new BannerAdManager(this, appConfig.getStoreId(), appConfig.getAppKey(), admobAppId, admobBannerId, kidGloveAdvertising, adHelper);
        bannerAds.setAnalytics(analytics);

        if (!isTv) {

            if (!amazonId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                } else {
                    bannerAds.setAmazonId(amazonId);
                }
            }

            if (!kidGloveAdvertising) {
                if (!mobfoxId.contentEquals("0")) {
                    if (appConfig.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    } else {
                        bannerAds.setMobfoxId(mobfoxId);
                    }
                }
            }


            // Facebook banners are not gated by store or kid-glove mode, only by a non-"0"
            // placement id and non-TV mode.
            if (!facebookPlacementId.contentEquals("0")) bannerAds.setFacebookPlacementId(facebookPlacementId);
        }

        // Gives the bridge the managers it did not receive at construction, since setupWebView ran
        // while both were still null.
        jsBridge.setAdManagers(bannerAds, interstitialAds);

    }

    /**
     * Builds a new AppWebView inside wvHolder and wires up its bridge and clients. It is called
     * once from finishInit and again after a render-process crash. Each call replaces webView and
     * jsBridge, so any old WebView must be removed first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        Log.d("WebAppCore", "gooseUpWebView");

        // Views the bridge is given to treat specially; here only the banner container, which
        // finishInit must already have looked up.
        ArrayList<View> exempted_views = new ArrayList<>();
        exempted_views.add(adContainer);
        FrameLayout wv_holder = findViewById(R.id.wvHolder);

        webView = new AppWebView(this);
        wv_holder.addView(webView);

        if (isTransparencyAllowed()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            // A transparent background draws through a software layer; the hardware layer set at
            // the end of this method later replaces this layer type.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The bridge receives the current manager references. On first start the ad managers are
        // still null, and setupAds supplies them later.
        jsBridge = new WebAppInterface(this, exempted_views, rootDir, launchUri, interstitialAds, billingManager, bannerAds);
        // Exposed to page scripts as window.Android.
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Lets page audio and video start without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);


        webSettings.setAppCacheEnabled(true);

        // For server-hosted builds, cached resources are used whenever present, even if stale; the
        // network is used only on a cache miss.
        if (getString(R.string.run_from_server).contentEquals("1"))
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

    }


    /**
     * Turns analog stick and trigger positions from a known gamepad into digital presses, using
     * 0.45 as the dead zone on the -1 to 1 axis range. Each direction keeps a pressed flag in
     * GamepadState, so gamepadDown fires once on crossing the threshold and gamepadUp fires once
     * on returning inside it. The method returns after the first transition it reports, so a
     * diagonal push is reported over successive move events.
     */
    private boolean handleGamepadAxis(MotionEvent event, final int deviceId) {
        // Null until refreshInputDevices first runs from onResume.
        if (gamepadStates == null) return false;

        for (final Integer pad_id : gamepadDeviceIds) {

            if (pad_id != event.getDeviceId()) continue;

            // Example: AXIS_X at -0.6 with leftPressed false sends gamepadDown("left") and
            // returns. A later event at -0.2 finds leftPressed true and sends gamepadUp("left").
            if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
                if (!gamepadStates.get(pad_id).leftPressed) {
                    gamepadStates.get(pad_id).leftPressed = true;
                    sendGamepadDown("left", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).leftPressed) {
                    gamepadStates.get(pad_id).leftPressed = false;
                    sendGamepadUp("left", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {

                if (!gamepadStates.get(pad_id).rightPressed) {
                    gamepadStates.get(pad_id).rightPressed = true;
                    sendGamepadDown("right", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightPressed) {
                    gamepadStates.get(pad_id).rightPressed = false;
                    sendGamepadUp("right", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {

                if (!gamepadStates.get(pad_id).upPressed) {
                    gamepadStates.get(pad_id).upPressed = true;
                    sendGamepadDown("up", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).upPressed) {
                    gamepadStates.get(pad_id).upPressed = false;
                    sendGamepadUp("up", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {

                if (!gamepadStates.get(pad_id).downPressed) {
                    gamepadStates.get(pad_id).downPressed = true;
                    sendGamepadDown("down", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).downPressed) {
                    gamepadStates.get(pad_id).downPressed = false;
                    sendGamepadUp("down", Integer.toString(pad_id));
                    return true;
                }
            }


            /* RIGHT STICK */

            if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {

                // The right stick is read from AXIS_Z and AXIS_RZ and reported as rleft, rright,
                // rup and rdown.
                if (!gamepadStates.get(pad_id).rightStickLeft) {
                    gamepadStates.get(pad_id).rightStickLeft = true;
                    sendGamepadDown("rleft", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightStickLeft) {
                    gamepadStates.get(pad_id).rightStickLeft = false;
                    sendGamepadUp("rleft", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {

                if (!gamepadStates.get(pad_id).rightStickRight) {
                    gamepadStates.get(pad_id).rightStickRight = true;
                    sendGamepadDown("rright", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightStickRight) {
                    gamepadStates.get(pad_id).rightStickRight = false;
                    sendGamepadUp("rright", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f) {

                if (!gamepadStates.get(pad_id).rightStickUp) {
                    gamepadStates.get(pad_id).rightStickUp = true;
                    sendGamepadDown("rup", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightStickUp) {
                    gamepadStates.get(pad_id).rightStickUp = false;
                    sendGamepadUp("rup", Integer.toString(pad_id));
                    return true;
                }
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {

                if (!gamepadStates.get(pad_id).rightStickDown) {
                    gamepadStates.get(pad_id).rightStickDown = true;
                    sendGamepadDown("rdown", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightStickDown) {
                    gamepadStates.get(pad_id).rightStickDown = false;
                    sendGamepadUp("rdown", Integer.toString(pad_id));
                    return true;
                }
            }


            /* TRIGGERS */
            if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f || event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f) {
                // The left trigger counts as pressed when either AXIS_LTRIGGER or AXIS_BRAKE
                // exceeds 0.45, so either axis can drive lt.
                if (!gamepadStates.get(pad_id).leftTrigger) {
                    gamepadStates.get(pad_id).leftTrigger = true;
                    sendGamepadDown("lt", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).leftTrigger) {
                    gamepadStates.get(pad_id).leftTrigger = false;
                    sendGamepadUp("lt", Integer.toString(pad_id));
                    return true;
                }
            }

            // Likewise, rt fires from AXIS_RTRIGGER, AXIS_THROTTLE or AXIS_GAS.
            if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
                    event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f ||
                    event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f) {
                if (!gamepadStates.get(pad_id).rightTrigger) {
                    gamepadStates.get(pad_id).rightTrigger = true;
                    sendGamepadDown("rt", Integer.toString(pad_id));
                    return true;
                }
            } else {
                if (gamepadStates.get(pad_id).rightTrigger) {
                    gamepadStates.get(pad_id).rightTrigger = false;
                    sendGamepadUp("rt", Integer.toString(pad_id));
                    return true;
                }
            }

        }

        // Also reached when the device is not in gamepadDeviceIds or nothing crossed a threshold,
        // so the caller reports the event as unhandled.
        return false;
    }


    /**
     * Loads startUrl through runJavascriptUrl, which does nothing while startUrl is null or empty
     * or no WebView exists.
     */
    private void loadStartUrl() {
        runJavascriptUrl(startUrl);
    }
    /**
     * Set in finishInit to the bundled index page or, for run_from_server builds, the hosted
     * address; reused when the renderer is rebuilt.
     */
    private String startUrl;

    /**
     * Pins the current orientation, chosen from the display rotation and whether the current size
     * is wider than tall. forcedOrientation is set whenever a landscape value is chosen. Example:
     * ROTATION_90 with a 1920 by 1080 size gives SCREEN_ORIENTATION_LANDSCAPE; ROTATION_0 with
     * 1080 by 1920 gives SCREEN_ORIENTATION_PORTRAIT.
     */
    private void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int screen_rotation = display.getRotation();

        Point p = new Point();
        // getSize reports the size in the current rotation, so width and height swap when the
        // device turns.
        display.getSize(p);
        int h = p.y;
        int w = p.x;

        switch (screen_rotation) {
            case Surface.ROTATION_90:
                if (w > h) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    forcedOrientation = true;
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                return;

            case Surface.ROTATION_180:
                // For ROTATION_180, a square or wider size counts as landscape.
                if (h <= w) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    forcedOrientation = true;
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                return;

            case Surface.ROTATION_270:
                if (w <= h) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                forcedOrientation = true;
                return;

            // ROTATION_0 and any other value: portrait only when the size is strictly taller than
            // wide.
            default:
                if (h > w) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                forcedOrientation = true;
        }

    }


    /**
     * Maps D-pad, centre and media keys from remote-style keyboards onto gamepad button names.
     * Unlike handleGamepadKeyDown it keeps no pressed state, so each auto-repeated key down is
     * forwarded again. Unmapped keys return false so dispatchKeyEvent can continue.
     */
    private boolean handleKeyboardKeyDown(int keycode, int deviceId) {

        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadDown("up", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadDown("right", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadDown("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadDown("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadDown("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadDown("rb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadDown("down", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadDown("left", Integer.toString(deviceId));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Release counterpart of handleKeyboardKeyDown with the same mapping; unmapped keys return
     * false.
     */
    private boolean handleKeyboardKeyUp(int keycode, int deviceId) {
        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadUp("up", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadUp("right", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadUp("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadUp("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadUp("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadUp("rb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadUp("down", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadUp("left", Integer.toString(deviceId));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Held state for one gamepad, keyed by device id in gamepadStates. D-pad keys and stick
     * directions share the up, down, left and right flags. Pressing the D-pad and the stick in the
     * same direction therefore produces a single gamepadDown until that flag is cleared.
     */
    private class GamepadState {
        public boolean upPressed = false,
                downPressed = false,
                leftPressed = false,
                rightPressed = false,
                rightStickUp = false,
                rightStickDown = false,
                rightStickLeft = false,
                rightStickRight = false,
                leftTrigger = false,
                rightTrigger = false;
    }

    /**
     * Resizes a menu icon to 24 dp square, falling back to 24 px if the conversion gives zero or
     * less. The drawable must be a BitmapDrawable or the cast throws. Filtering is off, so scaling
     * is nearest-neighbour.
     */
    private Drawable scaleIcon(Drawable image_drawable) {

        int scaledSizePx = dpToPx(24);
        if (scaledSizePx <= 0) {
            scaledSizePx = 24;
        }
        Bitmap bitmap = ((BitmapDrawable) image_drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSizePx, scaledSizePx, false);
        return new BitmapDrawable(getResources(), scaledBitmap);
    }

    /**
     * Calls the page's gamepadDown(button, deviceId) with both values as quoted strings. It is
     * posted through runOnUiThread because loadUrl must run on the UI thread; when already on that
     * thread, the call runs immediately.
     */
    private void sendGamepadDown(final String button, final String deviceId) {
        Log.d("Web App Core", "GAMEPAD DOWN: " + button);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runJavascriptUrl("javascript:gamepadDown('" + button + "','" + deviceId + "')");
            }
        });
    }

    /**
     * Same as sendGamepadDown but calls gamepadUp and does not log.
     */
    private void sendGamepadUp(final String button, final String deviceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runJavascriptUrl("javascript:gamepadUp('" + button + "','" + deviceId + "')");
            }
        });
    }

    private void onPostInitHook() {
    }

    /**
     * Runs from the billing premium listener: thanks the user, removes banners and reports the
     * purchase to both trackers. premium_price must parse as a plain decimal, or
     * Double.parseDouble throws after the banners are already gone.
     */
    private void onPremiumPurchased(String orderId) {
        Toast.makeText(WebAppActivity.this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        removeBannerAds();

        analyticsTracker.trackPremiumPurchase(getString(R.string.premium_price));
        // orderId is the string the listener passed through, named inJson there.
        analytics.trackPurchase(getString(R.string.app_name) + " Premium Upgrade", orderId, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Streams src into dst in 1 KB chunks, creating or truncating dst. Both streams close through
     * try-with-resources even when a read or write throws. A directory or missing src throws
     * IOException to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Rebuilds the gamepad and remote-keyboard id lists from the devices now attached and gives
     * every gamepad a fresh GamepadState. Because all flags reset, a direction held during a
     * refresh sends no gamepadUp on release. Runs on every onResume and when a key arrives from an
     * unknown remote.
     */
    private void refreshInputDevices() {
        gamepadDeviceIds = new ArrayList<>();
        keyboardDeviceIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();

        int[] ids = InputDevice.getDeviceIds();
        for (int deviceId : ids) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();
            // A gamepad must report both the GAMEPAD and JOYSTICK source bits; a pad exposing only
            // one of them is not tracked.
            boolean is_gamepad = (sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
            // A remote keyboard needs both the KEYBOARD and DPAD bits and a non-alphabetic type,
            // so full typing keyboards are excluded. One device may land in both lists.
            boolean is_keyboard = ((sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

            if (is_gamepad) {
                gamepadDeviceIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            if (is_keyboard) {
                keyboardDeviceIds.add(deviceId);
            }

        }
    }


    /**
     * Tears down the WebView after the activity is destroyed: drops the bridge reference, detaches
     * the view, stops loading, clears history and cache, pauses timers and destroys the view.
     */
    private void destroyWebView() {

        if (webView != null) {
            FrameLayout wv_holder = findViewById(R.id.wvHolder);
            if (wv_holder != null) {
                if (jsBridge != null) {
                    jsBridge = null;
                }

                wv_holder.removeView(webView);

                Log.d(TAG, "destroy webview");
                // A blank page is loaded first so the old page's scripts stop running before the
                // view is destroyed.
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();

                webView.clearCache(true);
                webView.onPause();
                webView.destroyDrawingCache();
                // pauseTimers affects every WebView in the process, not only this one.
                webView.pauseTimers();
                webView.destroy();
                webView = null;

                wv_holder.removeAllViews();


            } else Log.d(TAG, "null holder");

            System.exit(0);
        }
    }


    /**
     * Second half of start-up, called at the end of onCreate once the layout exists and
     * billingManager is built. The order matters: ids are read before setupAds uses them,
     * setupWebView creates jsBridge before setupAds calls setAdManagers, and adHelper is made
     * before the banner manager takes it. The start URL loads after a 100 ms delay rather than at
     * once.
     */
    private void finishInit(String files_dir_path, String app_theme) {

        Log.d("WAC", "FINISH INIT");

        flavor = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);

        admobAppId = getString(R.string.admob_app);
        admobBannerId = getString(R.string.admob_id);

        admobInterstitialId = getString(R.string.admob_interstitial);

        facebookPlacementId = getString(R.string.facebook_banner_placement_new);

        mobfoxId = getString(R.string.mobfox_id);
        amazonId = getString(R.string.amazon_id);

        // Only stores "2" and "3" have a colortv id; any other store keeps "0".
        colorTvId = "0";
        if (appConfig.getStoreId().contentEquals("2")) {
            colorTvId = getString(R.string.colortv_gplay);
        }

        if (appConfig.getStoreId().contentEquals("3")) {
            colorTvId = getString(R.string.colortv_amazon);
        }


        // The scores manager exists only when a scores id is configured, which is why every games
        // method null-checks gamesManager.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
            gamesManager = new ScoresManager(this, appConfig.getStoreId(), appConfig.getPublisherId(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), isTvMode());
            gamesManager.setListener(scoresListener);
        }


        rootDir = new File(files_dir_path);

        // Read here without a store check. For premium users setupAds returns early, so this value
        // stands; otherwise setupAds recomputes it per store.
        noAds = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // banner_ad_on_top picks which of the two containers hosts banners; removeBannerAds and
        // updateBannerAds use the same one.
        adContainer = findViewById((getResources().getBoolean(R.bool.banner_ad_on_top)) ? R.id.ad_container_upper : R.id.ad_container);

        if (isTransparencyAllowed()) {
            ConstraintLayout cl = findViewById(R.id.base_layout_view);
            // With transparency, the base layout reserves room for the translucent system bars set
            // by applyTheme.
            cl.setFitsSystemWindows(true);
            cl.setClipToPadding(false);
        }

        onPostInitHook();

        setupWebView();


        startUrl = "file:///android_asset/html5/index.html";

        if (getString(R.string.run_from_server).contentEquals("1")) {

            String tv_mode_flag = "0";
            if (isTv) tv_mode_flag = "1";

            // The hosted path is built from the app name, lower-cased with spaces turned to
            // hyphens, then a TV flag and the store id. Example: app "My App" on Android TV from
            // store "3" ends in my-app/androidhost/1/3/.
            startUrl = "https://www.hosted.example/" +
                    getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + tv_mode_flag + "/" + appConfig.getStoreId() + "/";


        }

        // Orientation is locked only when banners may show, that is, for non-premium builds with
        // disable_banners "N".
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N")) {
            lockOrientation();
        }

        adHelper = new AdHelper(this);

        setupAds();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // The Handler uses the main looper; the 100 ms delay lets onCreate return before the first
        // page load starts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadStartUrl();
            }
        }, 100);

    }


    /**
     * Maps gamepad keys to page button names for a device already in gamepadStates. D-pad
     * directions are edge-triggered through GamepadState, so key repeat sends only one
     * gamepadDown. Face, shoulder, stick and start/select buttons send on every key down,
     * including repeats. Unmapped keys return false so dispatchKeyEvent falls through.
     */
    private boolean handleGamepadKeyDown(int keycode, int deviceId) {
        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!gamepadStates.get(deviceId).upPressed) {
                    sendGamepadDown("up", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).upPressed = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!gamepadStates.get(deviceId).downPressed) {
                    sendGamepadDown("down", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).downPressed = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (!gamepadStates.get(deviceId).leftPressed) {
                    sendGamepadDown("left", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).leftPressed = true;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!gamepadStates.get(deviceId).rightPressed) {
                    sendGamepadDown("right", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).rightPressed = true;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadDown("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadDown("b", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadDown("x", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadDown("y", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadDown("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadDown("rb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadDown("ls", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadDown("rs", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadDown("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadDown("select", Integer.toString(deviceId));
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Release counterpart: a D-pad direction sends gamepadUp only if its flag is set, then clears
     * the flag; other mapped buttons always send. Mapped keys return true even when nothing was
     * sent.
     */
    private boolean handleGamepadKeyUp(int keycode, int deviceId) {
        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (gamepadStates.get(deviceId).upPressed) {
                    sendGamepadUp("up", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).upPressed = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (gamepadStates.get(deviceId).downPressed) {
                    sendGamepadUp("down", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).downPressed = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (gamepadStates.get(deviceId).leftPressed) {
                    sendGamepadUp("left", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).leftPressed = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (gamepadStates.get(deviceId).rightPressed) {
                    sendGamepadUp("right", Integer.toString(deviceId));
                    gamepadStates.get(deviceId).rightPressed = false;
                }
                break;


            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadUp("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadUp("b", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadUp("x", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadUp("y", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadUp("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadUp("rb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadUp("ls", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadUp("rs", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadUp("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadUp("select", Integer.toString(deviceId));
                break;
            default:
                return false;
        }
        return true;

    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Forwards to Analytics only for bundled builds (run_from_server "0"), matching onCreate,
     * which sets the tracking id only in that case.
     */
    public void trackEvent(String category, String action, String label, boolean is_tv) {
        if (getString(R.string.run_from_server).contentEquals("0")) {
            if (analytics != null) analytics.trackEvent(category, action, label, is_tv);
        }
    }


    public boolean isTransparencyAllowed() {
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    /**
     * Reports a checkout labelled with the store's purchase system, then starts the purchase.
     * Store "2" is Google Play, "3" is Amazon Appstore, and any other store is PayPal. The result
     * comes back through the billing premium listener.
     */
    public void showPremiumUpgrade() {
        String purchase_api = "PayPal";
        if (appConfig.getStoreId().contentEquals("2"))
            purchase_api = "Google Play";

        if (appConfig.getStoreId().contentEquals("3"))
            purchase_api = "Amazon Appstore";

        analytics.trackCheckout(getString(R.string.app_name) + " Premium Upgrade", purchase_api);
        billingManager.purchasePremium();
    }

    public String getPublisherId() {
        return appConfig.getPublisherId();
    }


    public void disconnectGames() {
        if (gamesManager != null) gamesManager.disconnect();
    }

    /**
     * Any sign-in result, success or not, recomputes the Play Games button state.
     */
    private ScoresManager.ScoresListener scoresListener = new ScoresManager.ScoresListener() {
        @Override
        public void onResult(Boolean success) {
            refreshPlayGamesButton();
        }
    };

    public boolean wasRenderCrashed() {
        return renderProcessCrashed;
    }

    public void postGamesMessage(String message) {
        if (gamesManager != null) {
            gamesManager.postMessage(message);
        }
    }

    public boolean isActivityResumed() {
        return isResumed;
    }

    public String getLaunchExtra() {
        return launchExtra;
    }

    /**
     * Returning null means no custom start URL; the user-agent and CSS hooks below work the same
     * way, and isCustomBuild is false here.
     */
    public String getCustomStartUrl() {
        return null;
    }

    public String getCustomUserAgent() {
        return null;
    }

    public String getCustomCss() {
        return null;
    }

    public boolean isCustomBuild() {
        return false;
    }


    public boolean isAudioFocused() {
        return hasAudioFocus;
    }

    /**
     * True if any source grants premium, checked in order: the i_fgm build flag, demo_mode "Y",
     * the billing manager, then the app library. Billing and library are skipped while still null,
     * so early calls rely on the flags alone.
     */
    public boolean isPremium() {

        if (isFgmBuild) return true;

        if (getString(R.string.demo_mode).contentEquals("Y")) return true;

        if (billingManager != null) {
            boolean premium = billingManager.isPremium();
            if (premium) {
                if (billingManager == null) {
                    Log.d("getIsPremium", "YEAH ITS NULL");
                }
                return true;
            }
        }

        if (appLibrary != null) {
            if (appLibrary.isPremium()) {
                return true;
            }
        }

        return false;
    }

    public boolean isTvMode() {
        return isTv;
    }


    public boolean isKidGloveAds() {
        return kidGloveAdvertising;
    }


    public boolean isNoAdsPeriod() {
        return noAds;
    }


    public String getBuildVariant() {
        return appConfig.getBuildVariant();
    }


    public WebAppInterface getJsBridge() {
        return jsBridge;
    }

    public boolean isFullscreenSupported() {
        return false;
    }

    public void onAdShown(String adType, String bannerNetwork, boolean isWarmup) {
    }

    /**
     * Central path for native-to-page calls: loads a javascript: URL or page URL in the current
     * WebView. Null or empty input is dropped silently, as is any call while no WebView exists, so
     * calls made before setupWebView or during a renderer rebuild are lost.
     */
    public void runJavascriptUrl(String javascriptUrl) {
        if (javascriptUrl != null && !javascriptUrl.contentEquals("")) {
            if (webView != null) webView.loadUrl(javascriptUrl);
        }
    }


    /**
     * Exceptions from the usage tracker are caught and printed, so a tracker failure does not
     * propagate to the caller.
     */
    public void logAnalyticsEvent(String category, String action, String label) {
        if (analyticsTracker != null) {
            try {
                analyticsTracker.logEvent(appConfig.getPublisherId(), category, action, label);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * hasAudioFocus is cleared only when abandoning succeeds; nothing happens before finishInit
     * sets audioManager.
     */
    public void releaseAudioFocus() {
        if (audioManager == null) return;

        int abandon_result = audioManager.abandonAudioFocus(this.audioFocusListener);
        if (abandon_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            hasAudioFocus = false;
    }

    /**
     * Routes every key before normal dispatch. A visible toolbar takes priority and disables
     * controller translation. Back goes to the page. Key downs and ups from known gamepads and
     * remotes become gamepadDown/gamepadUp calls, and Menu toggles a toolbar. Anything left
     * refocuses the page's appFrame and continues through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (toolbarLayout != null) {
            if (toolbarLayout.getVisibility() == View.VISIBLE) {
                // Back or gamepad B closes the toolbar; other keys go straight to normal dispatch
                // so the toolbar's views can be navigated.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                    toolbarLayout.setVisibility(View.GONE);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        }


        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // The key up is swallowed so Back never finishes the activity; only key downs,
            // including repeats, call the page's interfaceBackPress().
            if (event.getAction() == KeyEvent.ACTION_UP) return true;

            Log.d("Web App Core", "BACK PRESS");
            runJavascriptUrl("javascript:interfaceBackPress()");
            Log.d("Web App Core", "BACK PRESS RETURN TRUE");
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Gamepads are tried before remotes. A device in both lists whose key is unmapped as a
            // gamepad key falls through to the remote mapping.
            for (final Integer pad_id : gamepadDeviceIds) {
                if (pad_id == event.getDeviceId()) {
                    if (handleGamepadKeyDown(event.getKeyCode(), pad_id))
                        return true;
                }
            }


            boolean keyboard_found = false;
            for (final Integer keyboard_id : keyboardDeviceIds) {
                if (keyboard_id == event.getDeviceId()) {
                    if (handleKeyboardKeyDown(event.getKeyCode(), keyboard_id))
                        return true;

                    keyboard_found = true;
                }
            }

            // A key whose source is exactly KEYBOARD|DPAD, from an untracked device, triggers a
            // device rescan so the next key from it is mapped; this key itself continues unmapped.
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !keyboard_found)
                refreshInputDevices();

            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {

                String onmenu_url = "javascript:onMenuPress()";

                // With use_toolbar "1" the page toggles its own toolbar; otherwise the native
                // toolbar is toggled and the page gets onMenuPress().
                if (getString(R.string.use_toolbar).contentEquals("1"))
                    onmenu_url = "javascript:toggleToolbar()";
                else toggleToolbar();

                runJavascriptUrl(onmenu_url);
                return true;

            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {

            for (final Integer pad_id : gamepadDeviceIds) {
                if (pad_id == event.getDeviceId()) {
                    if (handleGamepadKeyUp(event.getKeyCode(), pad_id)) return true;
                }
            }

            for (final Integer keyboard_id : keyboardDeviceIds) {
                if (keyboard_id == event.getDeviceId()) {
                    if (handleKeyboardKeyUp(event.getKeyCode(), keyboard_id)) return true;
                }
            }

        }

        // Runs inline, since dispatchKeyEvent is on the UI thread; unhandled keys first refocus
        // the page's appFrame so the next key reaches its content.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runJavascriptUrl("javascript:appFrame.contentWindow.focus()");
            }
        });

        return super.dispatchKeyEvent(event);
    }


    public void onInterstitialEvent(String adType, String bannerNetwork, String eventType, boolean warmedUp) {
    }

    public void onResumeHook() {
    }

    public void onRewardedAd(String adType, String bannerNetwork, String amount, String itemType, boolean event_type) {
    }

    public void onPauseHook() {
    }

    /**
     * Store "3" runs the script as a javascript: URL, which is safe to call while webView is null
     * because runJavascriptUrl checks for that. Other stores use evaluateJavascript with no result
     * callback.
     */
    public void evaluateScript(String script) {
        if (appConfig.getStoreId().contentEquals("3")) {
            runJavascriptUrl("javascript:" + script);
        } else if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    public void onStartHook() {
    }

    /**
     * Tells the page whether to show the sign-in button, but only after the page has enabled it
     * through setPlayGamesVisible. The value is "true" only on store "2", outside TV mode, with a
     * Play Games id set and a scores manager that is not signed in.
     */
    public void refreshPlayGamesButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String is_visible = !isTv && appConfig != null
                        && appConfig.getStoreId().contentEquals("2")
                        && !getString(R.string.google_play_game_id).contentEquals("0")
                        && gamesManager != null && !gamesManager.isSignedIn() ? "true" : "false";

                if (playGamesButtonVisible) {
                    runJavascriptUrl("javascript:setPlayGamesButtonVisible(" + is_visible + ")");
                }
            }
        });
    }

    /**
     * False for premium users and for stores missing their product ids, and the final paypal_id
     * check applies to every store. Example: store "2" with a subscription id set but paypal_id
     * "0" still returns false.
     */
    public boolean isPurchaseAvailable() {
        if (isPremium()) return false;
        if (appConfig.getStoreId().contentEquals("2")) {
            if (getString(R.string.gplay_sub_id).contentEquals("0") && getString(R.string.gplay_premium_sku).contentEquals("0"))
                return false;
        }

        if (appConfig.getStoreId().contentEquals("3")) {
            if (getString(R.string.amazon_premium_sku).contentEquals("0")) return false;
        }

        if (getString(R.string.paypal_id).contentEquals("0")) return false;
        return true;
    }

    public void onNoticeShown(String notice_type) {

    }

    public void clearLaunchUri() {
        launchUri = null;
    }

    /**
     * Touches views, so it must run on the UI thread; the page is told to finish the premium
     * switch after the banners are gone.
     */
    public void removeBannerAds() {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        runJavascriptUrl("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    /**
     * Hides the splash. On the first call per activity instance only, it also runs the review
     * prompt and notice (not on TV), the upgrade prompt for non-premium users, and the first
     * banner refresh. Later calls, such as after a renderer rebuild, only hide the splash.
     */
    public void hideSplashScreen() {
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");
        RelativeLayout rl = findViewById(R.id.rlSplashScreen);
        rl.setVisibility(View.GONE);

        if (firstLaunch) {
            if (!isTv) appConfig.promptForReview(this);

            if (!isTv && appConfig.shouldShowNotice()) {
                appConfig.showNotice(this);
            }

            if (!isPremium()) {
                appConfig.promptForUpgrade(this);
            }

            updateBannerAds();
        }
        firstLaunch = false;
    }

    /**
     * Cleared after the first hideSplashScreen call.
     */
    private boolean firstLaunch = true;

    /**
     * Set by the page; refreshPlayGamesButton posts nothing until this is true.
     */
    public void setPlayGamesVisible(boolean is_visible) {
        playGamesButtonVisible = is_visible;
    }

    public void hideOverlay() {
        if (overlayLayout != null) overlayLayout.setVisibility(View.GONE);
    }

    public void onMessageHook(String key, String inJsonData) {

    }

    /**
     * Gates the page's onResume() call in onResume, so it is not sent before the page reports
     * itself loaded.
     */
    public void markPageLoaded() {
        webViewReady = true;
    }

    /**
     * Every result goes to the bridge and the billing manager; the scores manager only sees its
     * own sign-in request code. billingManager is assumed non-null, which holds once onCreate has
     * run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (jsBridge != null) jsBridge.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ScoresManager.REQUEST_SIGN_IN && gamesManager != null) {
            gamesManager.onActivityResult(requestCode, resultCode, data);

        }
        billingManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. TV detection and the theme come before super.onCreate so the window
     * starts with the right style. setContentView runs before finishInit looks up views, and the
     * billing manager exists before finishInit builds the bridge with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("WebAppCore", "Creating Activity");

        // Marked resumed from creation on, so isActivityResumed is true during start-up.
        isResumed = true;
        UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        if (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTv = true;
        }

        final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        applyTheme(prefs);

        super.onCreate(savedInstanceState);

        LaunchIntentParser.LaunchInfo launch_info = LaunchIntentParser.parse(this, getIntent());

        if (launch_info.hasUri) {
            // A URI from the "amk" source is not kept as launchUri; instead it triggers a purchase
            // restore with the intent's payload once billing has started.
            if (launch_info.source.contentEquals("amk")) {
                restorePending = true;
            } else launchUri = launch_info.uri;
        }

        if (launch_info.hasSharedText) {
            launchExtra = launch_info.sharedText;
            // Keeps whichever of the text and the subject is longer after trimming. Example: text
            // "hi" with subject "Meeting notes" gives "Meeting notes"; when the text wins, it is
            // kept untrimmed.
            if (launch_info.sharedSubject.trim().length() > launchExtra.trim().length()) {
                launchExtra = launch_info.sharedSubject.trim();
            }
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("wac_shortcut_intent")) {
                // A shortcut extra overrides any shared text.
                launchExtra = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        application = (WebAppApplication) getApplication();

        appConfig = application.getAppConfig();
        analytics = application.getAnalytics();


        appLibrary = new AppLibrary(this, appConfig.getLibraryId(), appConfig.getAppKey(), appConfig.getLibraryKey(), isTvMode(), isDarkTheme());


        deviceType = "phone";

        displayMetrics = getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;

        if (isTv) {
            deviceType = "tv";

            if (appConfig.getStoreId().contentEquals("3")) {
                deviceType = "firetv";
            }

        } else {
            // A width of at least 600 dp marks a tablet. Example: 1200 px at density 2.0 is 600
            // dp, so the device counts as a tablet; the check uses the width in the current
            // orientation.
            if ((displayMetrics.widthPixels / displayMetrics.density) >= 600) {
                deviceType = "tablet";
            }
        }


        analyticsTracker = new UsageTracker(this, getString(R.string.ape_market_id), appConfig.getStoreId(), isTv, deviceType);
        // Analytics and launch tracking run only for bundled builds; server-hosted builds skip
        // this whole block.
        if (getString(R.string.run_from_server).contentEquals("0")) {
            analytics.setTrackingId(appConfig.getAnalyticsId());
            analyticsTracker.trackLaunch(appConfig.getPublisherId());

            if (isTv) {
                analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);

                if (appConfig.getStoreId().contentEquals("3"))
                    analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                else
                    analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            } else
                analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);


            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
                analytics.addSupplementalTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }

        setContentView(R.layout.new_layout);

        boolean keep_screen_on = getResources().getBoolean(R.bool.keep_screen_on);
        if (keep_screen_on) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Must be read before isPremium is first called, since it short-circuits the premium
        // check.
        isFgmBuild = getResources().getBoolean(R.bool.i_fgm);

        flavor = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);
        String paypal_id = getString(R.string.paypal_id);

        String gplay_sub_id = getString(R.string.gplay_sub_id);
        String gplay_premium_sku = getString(R.string.gplay_premium_sku);
        String amazon_premium_sku = getString(R.string.amazon_premium_sku);

        menuItems = new ArrayList<>();

        billingManager = new BillingManager(this, flavor, paypal_id, gplay_sub_id, gplay_premium_sku, amazon_premium_sku);


        // Premium and coin listeners are registered before start(), so results reported during
        // start-up reach them.
        billingManager.setPremiumListener(new BillingManager.PremiumListener() {
            @Override
            public void onPremiumPurchased(String inJson) {
                WebAppActivity.this.onPremiumPurchased(inJson);
            }
        });


        billingManager.setCoinsListener(new BillingManager.CoinsListener() {
            @Override
            public void onCoinsPurchased(final int coins) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Coin totals reach the page as onApeCoinsPurchased(n) on the UI thread.
                        runJavascriptUrl("javascript:onApeCoinsPurchased(" + coins + ")");
                    }
                });
            }
        });

        /**
         *  COIN CONSUMABLE PURCHASES
         * */

        billingManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_100_sku), 100);
        // Each SKU resource is paired with a coin amount, five tiers per store from 100 to 5000.
        billingManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_500_sku), 500);
        billingManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
        billingManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
        billingManager.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_5000_sku), 5000);

        billingManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_100_sku), 100);
        billingManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_500_sku), 500);
        billingManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_1000_sku), 1000);
        billingManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_2000_sku), 2000);
        billingManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_5000_sku), 5000);

        billingManager.start();


        // Hardware volume keys adjust the music stream, the same stream requestAudioFocus asks
        // for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Done after billingManager.start(); launch_info.payload comes from the same launch intent
        // that set restorePending.
        if (restorePending) {
            restorePending = false;
            billingManager.restorePurchase(launch_info.payload, marketId, getString(R.string.app_name));
        }


        final SharedPreferences.Editor editor = prefs.edit();

        filesDirPath = getFilesDir().getAbsolutePath();

        // has_init_folder and init_folder_path record an older data directory to migrate from; "0"
        // is the default when no path was stored.
        boolean has_init_folder = prefs.getBoolean("has_init_folder", false);
        String init_folder_path = prefs.getString("init_folder_path", "0");

        // move files from the previous data folder into the app's files dir
        if (has_init_folder) {

            // Nothing is copied when the stored path already equals the files dir, but the flag is
            // still cleared below.
            if (!init_folder_path.contentEquals(filesDirPath)) {
                File migrateDir = new File(init_folder_path);
                File listFile[] = migrateDir.listFiles();
                if (listFile != null) {
                    for (int i = 0; i < listFile.length; i++) {
                        File src = listFile[i];

                        String name = src.getName();
                        // cache and audio entries are skipped. Only top-level entries are copied;
                        // a subdirectory makes copyFile throw, and that error is logged and
                        // skipped.
                        if (name.contentEquals("cache") || name.contentEquals("audio")) continue;

                        File dst = new File(filesDirPath + "/" + src.getName());

                        Log.d("MIGRATE FILE", "Source: " + src.getAbsolutePath());
                        Log.d("MIGRATE FILE", "Dest: " + dst.getAbsolutePath());

                        try {
                            copyFile(src, dst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Cleared whether or not every copy succeeded, so migration is attempted only once.
            editor.putBoolean("has_init_folder", false);
            editor.apply();
        }


        // appTheme was set by applyTheme at the start of onCreate.
        finishInit(filesDirPath, appTheme);
    }

    /**
     * Builds the options menu from menuItems. Entries with icons get a 24 dp icon, tinted
     * translucent black on a light themeColor and white otherwise, and shown in the bar when there
     * is room. Returns false before onCreate has created the list, which suppresses the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        if (menuItems == null) return false;
        for (MenuEntry menu_entry : menuItems) {
            MenuItem new_mi = menu.add(menu_entry.title);

            if (!menu_entry.textOnly) {
                Drawable icon_drawable = ContextCompat.getDrawable(this, menu_entry.iconResId);
                icon_drawable = scaleIcon(icon_drawable);

                icon_drawable.setTint(Color.parseColor(ThemeUtils.isLightColor(themeColor) ? "#99000000" : "#ffffff"));

                new_mi.setIcon(icon_drawable);
                new_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }


    /**
     * The managers are shut down first. The WebView itself is destroyed 400 ms later on a posted
     * handler, after super.onDestroy has returned.
     */
    @Override
    public void onDestroy() {

        if (jsBridge != null) {
            jsBridge.onDestroy();
        }

        if (bannerAds != null) bannerAds.onDestroy();


        if (billingManager != null) {
            billingManager.onDestroy();
        }


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                destroyWebView();
            }
        }, 400);
        super.onDestroy();

    }


    /**
     * Receives joystick moves that AppWebView declined. While the toolbar is visible they go to
     * default handling. Otherwise a move from a tracked gamepad returns handleGamepadAxis's
     * result, which is false when no direction changed.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        if (toolbarLayout != null) {
            if (toolbarLayout.getVisibility() == View.VISIBLE) {
                return super.onGenericMotionEvent(event);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            for (final Integer pad_id : gamepadDeviceIds) {
                if (pad_id == event.getDeviceId()) {
                    return handleGamepadAxis(event, pad_id);
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Stops ads, notifies the page with onPause(), gives up audio focus and pauses the bridge
     * before super.onPause. On stores other than "3", WebView timers are also paused when
     * pause_timers_on_pause is set; onResume mirrors this.
     */
    @Override
    public void onPause() {

        isResumed = false;

        if (bannerAds != null) bannerAds.onPause();

        if (interstitialAds != null) interstitialAds.onPause();

        runJavascriptUrl("javascript:onPause()");

        releaseAudioFocus();

        if (jsBridge != null) jsBridge.onPause();

        super.onPause();

        if (appConfig != null && !appConfig.getStoreId().contentEquals("3") && webView != null) {

            Log.d(TAG, "pause webview");

            boolean pause_timers = getResources().getBoolean(R.bool.pause_timers_on_pause);
            if (pause_timers) {
                webView.pauseTimers();
            }
        }


    }

    /**
     * A gain sets hasAudioFocus. A permanent loss abandons focus and then falls through to the
     * transient case, so both clear the flag. Other changes, such as ducking, leave it unchanged.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    hasAudioFocus = false;
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Codes 143 and 142 are the audio and camera requests raised by AppWebChromeClient. Only
     * grantResults[0] is checked, so for 143 a granted RECORD_AUDIO is enough even if
     * MODIFY_AUDIO_SETTINGS is denied. Any other code goes to the bridge and to appConfig.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {

            case 143:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    if (pendingAudioRequest != null) {
                        // The parked page request is granted for all resources it named; a denial
                        // leaves it unanswered.
                        pendingAudioRequest.grant(pendingAudioRequest.getResources());
                    }
                }
                break;

            case 142:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    if (pendingVideoRequest != null) {
                        pendingVideoRequest.grant(pendingVideoRequest.getResources());
                        pendingVideoRequest = null;
                    } else {
                        if (jsBridge != null) {
                            jsBridge.onCameraPermissionGranted();
                        }
                    }
                }
                break;

            default:
                if (jsBridge != null) {
                    jsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                if (appConfig != null) appConfig.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Rescans input devices so newly connected controllers are picked up, then resumes ads,
     * billing and the bridge. On stores other than "3" it resumes the WebView and, if configured,
     * its timers. The page hears onResume() only once markPageLoaded has run. The theme is reread
     * from preferences, so a theme saved in the meantime takes effect.
     */
    @Override
    public void onResume() {
        Log.d("WAC", "ON RESUME");

        isResumed = true;

        super.onResume();

        refreshInputDevices();

        if (bannerAds != null) bannerAds.onResume();

        if (interstitialAds != null) interstitialAds.onResume();

        if (billingManager != null) billingManager.onResume();

        if (jsBridge != null) jsBridge.onResume();


        if (appConfig != null && !appConfig.getStoreId().contentEquals("3") && webView != null) {
            Log.d(TAG, "resume webview");
            webView.onResume();
            boolean pause_timers = getResources().getBoolean(R.bool.pause_timers_on_pause);
            if (pause_timers)
                webView.resumeTimers(); // resume paused webview timers
        }

        if (webViewReady)
            runJavascriptUrl("javascript:onResume()");

        applyTheme(null);
    }


    @Override
    public void onStart() {

        super.onStart();
        if (jsBridge != null) jsBridge.onStart();


        if (gamesManager != null) gamesManager.onStart();
    }

    @Override
    public void onStop() {
        if (jsBridge != null) jsBridge.onStop();

        if (gamesManager != null) gamesManager.onStop();

        super.onStop();
    }


    /**
     * Syncs achievements only on store "2" with a Play Games id and an existing scores manager;
     * the work is posted to the UI thread, so this can be called from any thread.
     */
    public void syncGamesAchievements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appConfig == null) return;

                if (appConfig.getStoreId().contentEquals("2")) {
                    if (!getString(R.string.google_play_game_id).contentEquals("0")) {
                        if (gamesManager != null) gamesManager.syncAchievements();
                    }
                }
            }
        });
    }

    public void onGamesHook(String message) {
    }

    /**
     * Reads the saved "app_theme" colour (default "#000000") and picks one style. Transparency
     * wins, with translucent system bars; otherwise TV gets fullscreen dark; otherwise dark or
     * light per isDarkTheme, fullscreen when hide_statusbar is "1". When prefs is null, the same
     * "prefs" file is opened here.
     */
    public void applyTheme(SharedPreferences prefs) {
        SharedPreferences sharedPref = prefs == null ? getSharedPreferences("prefs", Context.MODE_PRIVATE) : prefs;
        appTheme = sharedPref.getString("app_theme", "#000000");


        if (isTransparencyAllowed()) {

            ThemeUtils.applyTransparentTheme(this, appTheme);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        } else if (isTvMode()) {
            ThemeUtils.applyFullscreenDarkTheme(this, appTheme);
        } else {

            boolean hide_statusbar = getString(R.string.hide_statusbar).contentEquals("1");
            if (hide_statusbar) {
                if (isDarkTheme()) ThemeUtils.applyFullscreenDarkTheme(this, appTheme);
                else ThemeUtils.applyFullscreenLightTheme(this, appTheme);
            } else {
                if (isDarkTheme()) ThemeUtils.applyDarkTheme(this, appTheme);
                else ThemeUtils.applyLightTheme(this, appTheme);
            }

            // With hide_softkeys "1", the navigation bar is hidden in sticky immersive mode and
            // content is laid out behind the system bars.
            boolean hide_navbar = getString(R.string.hide_softkeys).contentEquals("1");
            if (hide_navbar) {
                final Window window = getWindow();
                final View decorView = window.getDecorView();

                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                decorView.setSystemUiVisibility(uiOptions);
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            }
        }

    }


    /**
     * Null restores the bundled splash drawable. Otherwise the PNG data-URL prefix is removed and
     * spaces are turned into '+' before Base64 decoding. If the decoded bytes are not an image,
     * decodeStream returns null and the view shows nothing.
     */
    public void setSplashImage(String inImageBase64Url) {
        ImageView iv = findViewById(R.id.ivSplashScreenImage);

        if (inImageBase64Url == null) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        } else {
            String stripped_64 = inImageBase64Url.replace("data:image/png;base64,", "").replace(" ", "+");
            byte[] decodedString = Base64.decode(stripped_64.getBytes(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
            iv.setImageBitmap(decodedByte);
        }
    }


    /**
     * Scales by densityDpi over the 160 dpi baseline in floating point, then rounds. Example: at
     * densityDpi 480, 24 dp becomes 72 px; before onCreate, the default high density of 240 gives
     * 36 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    public void onSplashHook(String inJsonData) {

    }


    /**
     * Returns extra to the caller as EXTRA_TEXT with RESULT_OK, then closes the activity.
     */
    public void finishWithResult(String extra) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, extra);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hides the banner container for premium users, when disable_banners is anything but "N", or
     * during a no-ads period. Otherwise it shows a banner tinted from the app theme, except on TV,
     * where nothing changes. bannerAds is non-null in the showing branch because setupAds only
     * skips creation for premium users.
     */
    public void updateBannerAds() {

        if (isPremium() || !getString(R.string.disable_banners).contentEquals("N") || noAds) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        } else {
            if (!isTv) {
                bannerAds.showBanner(adContainer, ThemeUtils.parseThemeColor(appTheme));
            }
        }

    }


    /**
     * Shows the splash with the given message, or "Loading..." when null; hideSplashScreen
     * reverses it.
     */
    public void showSplash(String default_message) {
        if (default_message == null) default_message = "Loading...";
        RelativeLayout rl = findViewById(R.id.rlSplashScreen);
        rl.setVisibility(View.VISIBLE);
        TextView tv_loading = findViewById(R.id.tvSplashLoading);
        tv_loading.setText(default_message);
    }


    /**
     * Asks for permanent focus on the music stream. hasAudioFocus becomes true at once on a
     * granted request, and later changes arrive through audioFocusListener.
     */
    public void requestAudioFocus() {
        if (audioManager == null) return;

        int focus_result = audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (focus_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) hasAudioFocus = true;
    }


    public void submitGameScore(String leaderboard_id, int new_score, String description_extra) {
        if (gamesManager != null) {
            gamesManager.submitScore(leaderboard_id, new_score, description_extra);
        }
    }

    public void reportAchievement(String achievement_id, String achievement_name, String achievement_description) {
        if (gamesManager != null) {
            gamesManager.unlockAchievement(achievement_id, achievement_name, achievement_description);
        }
    }

    public void incrementAchievement(String achievement_id, int steps) {
        if (gamesManager != null) {
            gamesManager.incrementAchievement(achievement_id, steps);
        }
    }


    public ScoresManager getGamesManager() {
        return gamesManager;
    }

    public void showLeaderboard(String leaderboard_id, String leaderboard_name, String default_sort) {
        if (gamesManager != null) {
            gamesManager.showLeaderboard(leaderboard_id, leaderboard_name, default_sort);
        }
    }

    public AppLibrary getAppLibrary() {
        return appLibrary;
    }

    /**
     * Does nothing unless toolbarEnabled. Hiding the toolbar hands focus back to the page's
     * appFrame; showing it leaves focus where it is.
     */
    public void toggleToolbar() {
        if (!toolbarEnabled) return;


        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            toolbarLayout.setVisibility(View.GONE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavascriptUrl("javascript:appFrame.contentWindow.focus()");
                }
            });
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
        }

    }


}
