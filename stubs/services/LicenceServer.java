package services;

import android.util.Log;

/**
 * STAND-IN for the app library's licence server, which is not rebuilt here: it always refuses.
 * It reaches no network.
 */
public final class LicenceServer {

    /**
     * Arguments are only logged, never checked.
     */
    public static boolean isMember(String libraryId, String appKey, String libraryKey) {
        Log.d("LicenceServer", "membership of library " + libraryId + " for " + appKey + ": refused");
        return false;
    }
}
