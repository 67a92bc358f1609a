/*
 * Covers the activity's behaviour as the page sees it: the splash and first load, launch data from
 * share, shortcut and view intents, and migration of an old data folder. It also covers
 * launch-count prompts, key and gamepad input turned into javascript: calls, lifecycle forwarding,
 * theme colours, permissions, render-crash recovery, audio focus and returning a result. Most
 * checks read the WebView's last loaded URL, because the activity talks to the page by loading
 * javascript: URLs, and they call the page's interface directly where the page would. Each test
 * starts the activity afresh through StartedApp, with preferences written beforehand when it needs
 * a particular stored state.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.ez.calendar.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import common.AppConfig;
import services.AdNetworks;
import services.Store;

public class WebAppActivityTest extends StartedApp {

    private String splashText() {
        return ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString();
    }

    private boolean splashShown() {
        return activity.findViewById(R.id.rlSplashScreen).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsTheSplashAndLoadsThePageAfter100ms() {
        // The application is fetched before start so the test can check afterwards that it holds
        // the config and the same analytics object the activity uses.
        WebAppApplication app = (WebAppApplication) RuntimeEnvironment.getApplication();
        start();
        assertTrue(splashShown());
        assertEquals("Loading...", splashText());
        assertEquals("file:///android_asset/html5/index.html", lastUrl());
        // Neither cross-access setting for file URLs is enabled on the WebView.
        assertFalse(webView().getSettings().getAllowFileAccessFromFileURLs() || webView().getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(app.getAppConfig() != null && activity.getAnalytics() == app.getAnalytics());
        assertEquals("launch", hits("bravimex").get(0).get("kind"));
    }

    @Test
    public void sharedTextAndShortcutReachThePage() {
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Dentist").putExtra(Intent.EXTRA_SUBJECT, " Dentist at 3pm "));
        // The subject is preferred over the text and is trimmed of surrounding spaces.
        assertEquals("Dentist at 3pm", page().getLaunchExtra());

        // A second start in the same test uses a launcher intent carrying the wac_shortcut_intent
        // extra, whose value becomes the launch extra.
        start(launcher().putExtra("wac_shortcut_intent", "new_event"));
        assertEquals("new_event", page().getLaunchExtra());
    }

    @Test
    public void viewUriReachesThePageUntilCleared() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ezcal://event/42?source=web")));
        assertEquals("ezcal://event/42?source=web", page().getLaunchUri());
        // After clearing, the URI reads as an empty string, not null.
        page().clearLaunchUri();
        assertEquals("", page().getLaunchUri());
    }

    @Test
    public void amkUriRestoresThroughTheMarketInsteadAndStaysUnpaid() {
        // A restore URI with source amk is consumed by the market restore instead of reaching the
        // page, and with nothing marked paid in Store the app stays free.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ezcal://restore?source=amk&payload=p-1")));
        assertEquals("", page().getLaunchUri());
        assertFalse(page().isPremium());
    }

    @Test
    public void dataFolderIsMigratedWithoutCacheAndAudio() throws Exception {
        // Builds an old folder holding a data file, a cache directory and an audio file, and
        // records it in prefs as the folder to migrate.
        File old = Files.createTempDirectory("old").toFile();
        Files.write(new File(old, "events.json").toPath(), "[1]".getBytes());
        new File(old, "cache").mkdir();
        Files.write(new File(old, "audio").toPath(), "a".getBytes());
        prefs().edit().putBoolean("has_init_folder", true).putString("init_folder_path", old.getPath()).commit();

        start();
        // After start the data file is readable through the page, cache and audio were not carried
        // over, and the migration flag is cleared so the migration does not run again.
        assertEquals("[1]", page().readFile("events.json"));
        assertFalse(new File(activity.getFilesDir(), "cache").exists());
        assertFalse(new File(activity.getFilesDir(), "audio").exists());
        assertFalse(prefs().getBoolean("has_init_folder", true));
    }

    private static AlertDialog dialog(int index) {
        return (AlertDialog) ShadowAlertDialog.getShownDialogs().get(index);
    }

    @Test
    public void pageReadyHidesSplashAndOnCountedLaunchPromptsOnce() {
        // Both counters are set one below their thresholds so that this start is the counted
        // launch that triggers the prompts.
        prefs().edit().putInt("review_launches", AppConfig.REVIEW_AT_LAUNCH - 1)
                .putInt("upgrade_launches", AppConfig.UPGRADE_AT_LAUNCH - 1).commit();
        start();
        page().markPageLoaded();
        page().hideSplashScreen();
        assertFalse(splashShown());
        // The three dialogs are in the order they were shown (review, notice, upgrade), and the
        // indexes used below depend on that order.
        assertEquals(3, ShadowAlertDialog.getShownDialogs().size()); // review, notice, upgrade
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());

        dialog(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the review's "Rate"
        idle(10);
        // Rate opens the store listing for this package.
        assertEquals(Uri.parse("market://details?id=com.bravimex.ez.calendar"), shadowOf(activity).getNextStartedActivity().getData());
        dialog(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the upgrade's "Upgrade"
        idle(10);
        // Upgrade starts the checkout flow.
        assertEquals(Store.ACTION_CHECKOUT, shadowOf(activity).getNextStartedActivity().getAction());

        // A second hide shows no new dialogs, and the stored config no longer asks for the notice.
        page().hideSplashScreen(); // no second round
        assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
        assertFalse(new AppConfig(activity).shouldShowNotice());
    }

    @Test
    public void pageControlsTheSplash() {
        start();
        page().showSplash("Syncing...");
        assertTrue(splashShown());
        assertEquals("Syncing...", splashText());

        // A 3 by 2 PNG is sent as a base64 data URI; the width of 3 on the ImageView shows that
        // the decoded image itself was set.
        Bitmap dot = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        page().setSplashImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivSplashScreenImage)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
    }

    private static KeyEvent key(int action, int code, int deviceId, int source) {
        // Down time and event time are both now, repeat and meta state are 0, and the deviceId and
        // source decide how the activity classifies the key.
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, code, 0, 0, deviceId, 0, 0, source);
    }

    @Test
    public void backAndMenuKeysReachThePage() {
        start();
        // Back and menu are forwarded to page functions instead of being handled natively.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals("javascript:interfaceBackPress()", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals("javascript:onMenuPress()", lastUrl());
    }

    private void addDevice(int id, int sources, int keyboardType) {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Registers a device with the InputManager so the activity can look up the sources and
        // keyboard type behind a key's device id.
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setSources(sources).setKeyboardType(keyboardType).build());
    }

    private static MotionEvent stick(int deviceId, int axis, float value) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(axis, value);
        // Builds a single-pointer move event from a joystick source with only the given axis set.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void gamepadButtonsDpadSticksAndTriggersReachThePage() {
        // Gamepad keys become gamepadDown and gamepadUp calls carrying a button name and the
        // device id as a string.
        int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        addDevice(7, pad, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        start();

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7, pad));
        assertEquals("javascript:gamepadDown('a','7')", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7, pad));
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());

        // a held d-pad direction is sent once, and its release once
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 7, pad));
        assertEquals("javascript:gamepadDown('up','7')", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 7, pad));
        // A repeated down for the held d-pad direction sends nothing, so the last call is still
        // the B button.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 7, pad));
        assertEquals("javascript:gamepadDown('b','7')", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 7, pad));
        assertEquals("javascript:gamepadUp('up','7')", lastUrl());

        assertTrue(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, -0.9f)));
        assertEquals("javascript:gamepadDown('left','7')", lastUrl());
        // False means no call was sent: -0.8 keeps the stick pushed the same way it was at -0.9,
        // and only the return to 0 sends the release.
        assertFalse(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, -0.8f))); // still held
        assertTrue(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_X, 0f)));
        assertEquals("javascript:gamepadUp('left','7')", lastUrl());
        // A positive value on the right stick's vertical axis maps to rdown, and the gas axis maps
        // to rt.
        assertTrue(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_RZ, 0.9f)));
        assertEquals("javascript:gamepadDown('rdown','7')", lastUrl());
        activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_RZ, 0f));
        assertTrue(activity.onGenericMotionEvent(stick(7, MotionEvent.AXIS_GAS, 1f)));
        assertEquals("javascript:gamepadDown('rt','7')", lastUrl());
    }

    @Test
    public void tvRemoteIsAKeyboardDpadDeviceAndAlphabeticKeyboardsAreNot() {
        // A device with keyboard and d-pad sources is treated as a remote only when its keyboard
        // is non-alphabetic; on it, center maps to a and play-pause maps to start.
        int remote = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
        addDevice(3, remote, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        addDevice(4, remote, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        start();

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 3, remote));
        assertEquals("javascript:gamepadDown('a','3')", lastUrl());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3, remote));
        assertEquals("javascript:gamepadUp('start','3')", lastUrl());
        // From the alphabetic keyboard the same key is not translated, and the page's frame is
        // focused instead.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 4, remote));
        assertEquals("javascript:appFrame.contentWindow.focus()", lastUrl());
    }

    @Test
    public void pauseAndResumeReachPageAdsAndAudioFocus() {
        start();
        page().markPageLoaded();
        page().hideSplashScreen();
        page().requestAudioFocus();
        AdNetworks.Banner banner = (AdNetworks.Banner) ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);

        // Pause is forwarded to the page, pauses the banner and drops audio focus; resume is
        // forwarded and unpauses the banner.
        controller.pause();
        assertEquals("javascript:onPause()", lastUrl());
        assertTrue(banner.paused);
        assertFalse(page().isAudioFocused());

        controller.resume();
        assertEquals("javascript:onResume()", lastUrl());
        assertFalse(banner.paused);
    }

    @Test
    public void storedThemeColoursTheBarsLightOrDark() {
        start();
        page().setAppTheme("#FAFAFA");
        // Both system bars take the colour; a light one such as #FAFAFA also sets the light status
        // bar flag, and a dark one clears it.
        assertEquals(0xFFFAFAFA, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFAFAFA, activity.getWindow().getNavigationBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        page().setAppTheme("#202020");
        assertEquals(0xFF202020, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void cameraAskedByThePageIsGrantedAfterThePermission() {
        start();
        String[] camera = {Manifest.permission.CAMERA};
        int[] grant = {PackageManager.PERMISSION_GRANTED};
        page().requestCameraPermission();
        // The page's camera request uses code 142, and the page is told only once the permission
        // result arrives.
        assertEquals(142, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(142, camera, grant);
        assertEquals("javascript:onCameraPermissionGranted()", lastUrl());

        // Each slot records what one web permission request was granted; grant throws if it is
        // called twice for the same slot.
        final String[][] granted = {null, null};
        // A web audio-capture request asks for the audio permission under code 143 and is granted
        // only once that result arrives.
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(webRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted, 0));
        assertEquals(143, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(granted[0]);
        activity.onRequestPermissionsResult(143, new String[]{Manifest.permission.RECORD_AUDIO}, grant);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);

        // a web camera request, once granted, is not granted again when the page later asks itself
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(webRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted, 1));
        // A web camera request shares code 142 with the page's own request: the result grants the
        // pending web request, and a later page request gets its own callback without granting the
        // web request again, which the throwing grant would catch.
        activity.onRequestPermissionsResult(142, camera, grant);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[1]);
        page().requestCameraPermission();
        activity.onRequestPermissionsResult(142, camera, grant);
        assertEquals("javascript:onCameraPermissionGranted()", lastUrl());
    }

    private static PermissionRequest webRequest(final String resource, final String[][] granted, final int slot) {
        return new PermissionRequest() {
            // The origin is the app's asset folder.
            public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] resources) {
                if (granted[slot] != null) throw new IllegalStateException("already granted");
                granted[slot] = resources;
            }
            public void deny() { }
        };
    }

    @Test
    public void renderProcessGoneReloadsInANewWebView() {
        start();
        page().hideSplashScreen();
        WebView crashed = webView();
        // A null detail is passed to onRenderProcessGone.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

        assertTrue(splashShown());
        assertEquals("Reloading...", splashText());
        // A new WebView replaces the crashed one, reloads the start page under a Reloading splash,
        // tells the page about the crash and logs a WebView Crash event to the main tracker.
        assertNotSame(crashed, webView());
        assertEquals("file:///android_asset/html5/index.html", lastUrl());
        assertTrue(page().wasRenderCrashed());
        assertEquals("WebView Crash", hits("UA-5512-1").get(hits("UA-5512-1").size() - 1).get("action"));
    }

    @Test
    public void audioFocusIsRequestedAndReleasedByThePage() {
        start();
        page().requestAudioFocus();
        assertTrue(page().isAudioFocused());
        page().releaseAudioFocus();
        assertFalse(page().isAudioFocused());
    }

    @Test
    public void pageFinishesWithAResultForTheCaller() {
        start();
        // finishWithResult finishes the activity with RESULT_OK and the page's string as
        // EXTRA_TEXT.
        page().finishWithResult("2026-12-24");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2026-12-24", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
