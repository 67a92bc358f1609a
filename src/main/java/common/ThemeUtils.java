/*
 * Each apply method sets a Material theme on the activity and paints the status and navigation
 * bars with the parsed colour. When that colour is light, it switches the bars to dark icons. A
 * colour that fails to parse falls back to FALLBACK_COLOR, and the light check uses the same
 * parse.
 */
package common;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Applies the app's theme and colours the system bars with the app's theme colour.
 */
public class ThemeUtils {

    public static final int FALLBACK_COLOR = 0xFF333333;

    private static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    public static int parseThemeColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return FALLBACK_COLOR;
        }
    }

    public static boolean isLightColor(String color) {
        int c = parseThemeColor(color);
        // Weighted brightness from 0 to 1: "#FFFFFF" gives 1.0 and counts as light, while
        // "#000000" gives 0 and counts as dark. A value of exactly 0.5 counts as dark.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5;
    }

    public static void applyLightTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_Material_Light_NoActionBar, color);
    }

    public static void applyDarkTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_Material_NoActionBar, color);
    }

    public static void applyFullscreenLightTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen, color);
    }

    public static void applyFullscreenDarkTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen, color);
    }

    public static void applyTransparentTheme(Activity activity, String color) {
        // Passes null in place of the colour, so the bars are transparent and the light-bar flags
        // are cleared.
        apply(activity, android.R.style.Theme_Material_NoActionBar_TranslucentDecor, null);
    }

    // a null colour leaves the bars see-through
    private static void apply(Activity activity, int theme, String color) {
        activity.setTheme(theme);
        Window window = activity.getWindow();
        int barColor = color == null ? Color.TRANSPARENT : parseThemeColor(color);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);

        View decor = window.getDecorView();
        // Both light-bar flags are cleared first, so a change from a light colour to a dark one
        // brings the light icons back.
        int flags = decor.getSystemUiVisibility() & ~LIGHT_BARS;
        if (color != null && isLightColor(color)) flags |= LIGHT_BARS;
        decor.setSystemUiVisibility(flags);
    }
}
