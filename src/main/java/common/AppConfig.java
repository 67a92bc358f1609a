/*
 * Reads the build's settings from string resources, and keeps launch counters and a notice flag in
 * the "prefs" SharedPreferences. Each prompt counts its own launches, so it appears on one set
 * launch only. The notice and upgrade prompts cast the activity to WebAppActivity, so they need
 * that activity.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bravimex.ez.calendar.R;
import com.bravimex.webapp.core.WebAppActivity;

/**
 * The app's settings, and the prompts that the app shows on its first screens.
 */
public class AppConfig {

    /**
     * Only the fifth counted call to promptForReview shows the review prompt.
     */
    public static final int REVIEW_AT_LAUNCH = 5;
    public static final int UPGRADE_AT_LAUNCH = 3;

    private final Context context;
    private final SharedPreferences prefs;

    public AppConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public String getStoreId() {
        return context.getString(R.string.store_id);
    }

    public String getAppKey() {
        return context.getString(R.string.app_key);
    }

    public String getPublisherId() {
        return context.getString(R.string.publisher_id);
    }

    public String getLibraryId() {
        return context.getString(R.string.library_id);
    }

    public String getLibraryKey() {
        return context.getString(R.string.library_key);
    }

    public String getAnalyticsId() {
        return context.getString(R.string.analytics_id);
    }

    public String getBuildVariant() {
        return context.getString(R.string.build_variant);
    }

    // counts this launch under the given key and says whether it is the given one
    private boolean isCountedLaunch(String key, int launch) {
        // Every call counts one more, even when it returns false. With launch 5 the calls return
        // false four times, then true, then false for ever after.
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();
        return count == launch;
    }

    private String storePageUrl() {
        String pkg = context.getPackageName();
        // Only stores "2" and "3" have a store page. Any other store gets null, which suppresses
        // the review prompt.
        if (getStoreId().contentEquals("2")) return "market://details?id=" + pkg;
        if (getStoreId().contentEquals("3")) return "amzn://apps/android?p=" + pkg;
        return null;
    }

    public void promptForReview(final Activity activity) {
        final String url = storePageUrl();
        // The launch is counted before the URL is checked, so stores without a page still advance
        // the count.
        if (!isCountedLaunch("review_launches", REVIEW_AT_LAUNCH) || url == null) return;

        new AlertDialog.Builder(activity)
                .setTitle("Enjoying " + context.getString(R.string.app_name) + "?")
                .setMessage("Please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("Later", null)
                .show();
    }

    public boolean shouldShowNotice() {
        // The notice keeps showing until it has been shown once, and never shows when its text has
        // no characters.
        return !prefs.getBoolean("notice_shown", false) && context.getString(R.string.notice_text).length() > 0;
    }

    public void showNotice(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notice_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Marked as shown as soon as the dialog appears, whether or not the user taps OK.
        prefs.edit().putBoolean("notice_shown", true).apply();
        ((WebAppActivity) activity).onNoticeShown("notice");
    }

    public void promptForUpgrade(Activity activity) {
        final WebAppActivity app = (WebAppActivity) activity;
        // Purchase availability is checked first, so launches with nothing to buy are not counted.
        // With UPGRADE_AT_LAUNCH at 3, the prompt comes on the third launch that offers a
        // purchase.
        if (!app.isPurchaseAvailable() || !isCountedLaunch("upgrade_launches", UPGRADE_AT_LAUNCH)) return;

        new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.app_name) + " Premium")
                .setMessage("Upgrade to remove the ads and support the app.")
                .setPositiveButton("Upgrade", (dialog, which) -> app.showPremiumUpgrade())
                .setNegativeButton("No thanks", null)
                .show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // AppConfig asks for no permission itself, so no result here is its own
    }
}
