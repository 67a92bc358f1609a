/*
 * Turns the launch intent into a LaunchInfo whose strings are never null. A VIEW intent with data
 * gives the URI plus its source and payload query parameters. A SEND intent with text gives the
 * text and its subject.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

/**
 * Reads what the app was launched with: a view URI or shared text.
 */
public class LaunchIntentParser {

    public static class LaunchInfo {
        public boolean hasUri = false, hasSharedText = false;
        public Uri uri;
        public String source = "", payload = "", sharedText = "", sharedSubject = "";
    }

    public static LaunchInfo parse(Context context, Intent intent) {
        LaunchInfo info = new LaunchInfo();
        // A null intent gives the defaults: no URI and no shared text.
        if (intent == null) return info;

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            info.hasUri = true;
            info.uri = intent.getData();
            // Query parameters are read only from hierarchical URIs. For one ending in ?source=x,
            // source becomes "x" and payload keeps its default.
            if (info.uri.isHierarchical()) {
                info.source = Objects.toString(info.uri.getQueryParameter("source"), "");
                info.payload = Objects.toString(info.uri.getQueryParameter("payload"), "");
            }
        }

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            info.hasSharedText = true;
            info.sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            info.sharedSubject = Objects.toString(intent.getStringExtra(Intent.EXTRA_SUBJECT), "");
        }
        return info;
    }
}
