/*
 * Picks the banner height from the screen's width in dp.
 */
package common;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes the banner for this screen.
 */
public class AdHelper {

    private final DisplayMetrics metrics;

    public AdHelper(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
    }

    /** The banner's height in pixels: a leaderboard (90 dp) where the screen is 728 dp wide, else 50 dp. */
    public int getBannerHeight() {
        // Example: a screen 1536 px wide at density 2.0 is 768 dp wide, so the banner is 90 dp,
        // returned as 180 px.
        int dp = metrics.widthPixels / metrics.density >= 728 ? 90 : 50;
        return Math.round(dp * metrics.density);
    }
}
