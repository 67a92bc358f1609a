/*
 * Runs one app start under Robolectric and prints what it sees, without asserting anything. It
 * builds the launcher intent, or a plain-text share intent when the shared.text system property is
 * set, and starts WebAppActivity through its full lifecycle. It then advances the main looper and
 * reports the WebView's last loaded URL, whether the splash is showing and the launch extra the
 * page would read. Finally it draws the window's decor view into a bitmap and writes it as a PNG
 * under target.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.ez.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does (the launcher intent, WebAppApplication, WebAppActivity), lets the
 * main looper run past the activity's 100 ms start, prints what it shows and writes target/screen.png.
 * Run it with: mvn -B -q test -Dtest=Launch [-Dshared.text="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String text = System.getProperty("shared.text");
        // The share intent replaces the launcher intent outright, so a run with shared.text starts
        // as a share, not as a launch carrying extra text; an empty property still counts as set.
        if (text != null) intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain");

        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        // 150 ms is past the activity's 100 ms delayed start, so the first page load has been
        // posted before the WebView is read below.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(150));

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        TextView splash = activity.findViewById(R.id.tvSplashLoading);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash: " + (activity.findViewById(R.id.rlSplashScreen).getVisibility() == View.VISIBLE ? "shown, \"" + splash.getText() + "\"" : "hidden"));
        System.out.println("Launch extra for the page: " + activity.getJsBridge().getLaunchExtra());

        View decor = activity.getWindow().getDecorView();
        // The decor view has a real size here because setup() attached and laid out the window,
        // and the NATIVE graphics mode with the screen qualifiers makes the drawn pixels match
        // that size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start where a target
        // directory already exists, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
