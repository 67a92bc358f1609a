/*
 * Lets the page's JavaScript reach the activity: most calls pass straight to WebAppActivity, while
 * coin purchases and interstitials go to the managers given at construction or through
 * setAdManagers. The activity must forward its lifecycle calls here. After onDestroy drops the
 * managers and the launch URI, buyCoins and showInterstitial do nothing. Page calls run on a
 * WebView background thread, so each one that touches views or dialogs is posted with
 * runOnUiThread, and the rest call the activity directly on that thread.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import billing.BillingManager;
import common.BannerAdManager;
import common.InterstitialAdManager;

/**
 * The page's bridge, added to the WebView as "Android". JavaScript calls arrive on another thread:
 * calls that touch views run on the UI thread.
 */
public class WebAppInterface {

    private final WebAppActivity activity;
    private final ArrayList<View> exemptedViews;
    private final File rootDir;
    private Uri launchUri;
    private InterstitialAdManager interstitialAds;
    private BillingManager billingManager;
    private BannerAdManager bannerAds;

    public WebAppInterface(WebAppActivity activity, ArrayList<View> exemptedViews, File rootDir, Uri launchUri,
                           InterstitialAdManager interstitialAds, BillingManager billingManager, BannerAdManager bannerAds) {
        this.activity = activity;
        this.exemptedViews = exemptedViews;
        this.rootDir = rootDir;
        this.launchUri = launchUri;
        this.interstitialAds = interstitialAds;
        this.billingManager = billingManager;
        this.bannerAds = bannerAds;
    }

    /**
     * Later page calls reach the new managers. The old ones are neither paused nor destroyed here.
     */
    public void setAdManagers(BannerAdManager bannerAds, InterstitialAdManager interstitialAds) {
        this.bannerAds = bannerAds;
        this.interstitialAds = interstitialAds;
    }

    /* lifecycle, from the activity */

    public void onStart() {
        // Each lifecycle call is handed back to the matching hook method on the activity.
        activity.onStartHook();
    }

    public void onResume() {
        activity.onResumeHook();
    }

    public void onPause() {
        activity.onPauseHook();
    }

    public void onStop() {
        // a stopped activity may start again: the bridge keeps what it holds until onDestroy
    }

    public void onDestroy() {
        // Nulled so that page calls arriving after destroy find no manager to use.
        launchUri = null;
        interstitialAds = null;
        billingManager = null;
        bannerAds = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the bridge starts no activity for a result, so no result here is its own
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the bridge's one request, the camera's (142), is answered through onCameraPermissionGranted()
    }

    public void onCameraPermissionGranted() {
        // Calls the page's global onCameraPermissionGranted function, which the page must define.
        activity.runJavascriptUrl("javascript:onCameraPermissionGranted()");
    }

    /* the page's calls */

    @JavascriptInterface
    public void hideSplashScreen() {
        // Posted to the UI thread because hiding the splash changes views, and the page's thread
        // may not touch them.
        activity.runOnUiThread(activity::hideSplashScreen);
    }

    @JavascriptInterface
    public void markPageLoaded() {
        activity.markPageLoaded();
    }

    @JavascriptInterface
    public void showSplash(final String message) {
        activity.runOnUiThread(() -> activity.showSplash(message));
    }

    @JavascriptInterface
    public void setSplashImage(final String base64Png) {
        activity.runOnUiThread(() -> activity.setSplashImage(base64Png));
    }

    @JavascriptInterface
    public void setPlayGamesVisible(boolean visible) {
        activity.setPlayGamesVisible(visible);
    }

    @JavascriptInterface
    public String getLaunchExtra() {
        return activity.getLaunchExtra();
    }

    @JavascriptInterface
    public String getLaunchUri() {
        // The page gets an empty string rather than null when there is no launch URI or it has
        // been cleared.
        return launchUri == null ? "" : launchUri.toString();
    }

    @JavascriptInterface
    public void clearLaunchUri() {
        // Both this copy and the activity's copy are cleared, so neither hands the URI out again.
        launchUri = null;
        activity.clearLaunchUri();
    }

    @JavascriptInterface
    public void finishWithResult(final String extra) {
        activity.runOnUiThread(() -> activity.finishWithResult(extra));
    }

    @JavascriptInterface
    public void requestAudioFocus() {
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void releaseAudioFocus() {
        activity.releaseAudioFocus();
    }

    @JavascriptInterface
    public boolean isAudioFocused() {
        return activity.isAudioFocused();
    }

    @JavascriptInterface
    public void trackEvent(String category, String action, String label) {
        // Unlike logAnalyticsEvent, this passes the activity's TV-mode flag along with the event.
        activity.trackEvent(category, action, label, activity.isTvMode());
    }

    @JavascriptInterface
    public void logAnalyticsEvent(String category, String action, String label) {
        activity.logAnalyticsEvent(category, action, label);
    }

    @JavascriptInterface
    public boolean isPremium() {
        return activity.isPremium();
    }

    @JavascriptInterface
    public boolean isPurchaseAvailable() {
        return activity.isPurchaseAvailable();
    }

    @JavascriptInterface
    public void showPremiumUpgrade() {
        activity.runOnUiThread(activity::showPremiumUpgrade);
    }

    @JavascriptInterface
    public void buyCoins(final int coins) {
        activity.runOnUiThread(() -> {
            // The null check runs on the UI thread, so it sees whether onDestroy has dropped the
            // manager by the time the purchase would start.
            if (billingManager != null) billingManager.purchaseCoins(coins);
        });
    }

    @JavascriptInterface
    public void showInterstitial() {
        activity.runOnUiThread(() -> {
            if (interstitialAds != null) interstitialAds.show();
        });
    }

    @JavascriptInterface
    public void submitGameScore(String leaderboardId, int score, String extra) {
        activity.submitGameScore(leaderboardId, score, extra);
    }

    @JavascriptInterface
    public void reportAchievement(String id, String name, String description) {
        activity.reportAchievement(id, name, description);
    }

    @JavascriptInterface
    public void incrementAchievement(String id, int steps) {
        activity.incrementAchievement(id, steps);
    }

    @JavascriptInterface
    public void showLeaderboard(final String id, final String name, final String defaultSort) {
        activity.runOnUiThread(() -> activity.showLeaderboard(id, name, defaultSort));
    }

    @JavascriptInterface
    public void syncGamesAchievements() {
        activity.syncGamesAchievements();
    }

    @JavascriptInterface
    public void disconnectGames() {
        activity.disconnectGames();
    }

    @JavascriptInterface
    public void postGamesMessage(String message) {
        activity.postGamesMessage(message);
    }

    @JavascriptInterface
    public boolean isTvMode() {
        return activity.isTvMode();
    }

    @JavascriptInterface
    public boolean isDarkTheme() {
        return activity.isDarkTheme();
    }

    @JavascriptInterface
    public boolean isKidGloveAds() {
        return activity.isKidGloveAds();
    }

    @JavascriptInterface
    public boolean isNoAdsPeriod() {
        return activity.isNoAdsPeriod();
    }

    @JavascriptInterface
    public String getBuildVariant() {
        return activity.getBuildVariant();
    }

    @JavascriptInterface
    public String getPublisherId() {
        return activity.getPublisherId();
    }

    @JavascriptInterface
    public boolean wasRenderCrashed() {
        return activity.wasRenderCrashed();
    }

    @JavascriptInterface
    public String readFile(String name) {
        try {
            // The name is resolved against rootDir, and the whole file is read as UTF-8.
            return new String(Files.readAllBytes(new File(rootDir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read failure, including a missing file, reaches the page as null.
            return null;
        }
    }

    @JavascriptInterface
    public boolean writeFile(String name, String text) {
        try {
            // Creates the file or replaces all of its contents. Parent folders are not created, so
            // a name inside a missing folder gives false.
            Files.write(new File(rootDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void setAppTheme(final String color) {
        // apply() updates the in-memory preferences at once and writes to disk later, so any later
        // read in this process sees the new colour.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("app_theme", color).apply();
        activity.runOnUiThread(() -> activity.applyTheme(null));
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: the page is told at once, on the UI thread, with no system prompt.
            activity.runOnUiThread(this::onCameraPermissionGranted);
        } else {
            // Otherwise the system asks the user, and 142 is the request code that the answer
            // comes back with.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 142);
        }
    }
}
