/*
 * Grants premium through library membership, which the licence server decides from the library id,
 * app key and library key.
 */
package com.bravimex.apps.library;

import android.content.Context;

import services.LicenceServer;

/**
 * Membership of the publisher's app library, asked of its licence server.
 */
public class AppLibrary {

    private final String libraryId, appKey, libraryKey;

    public AppLibrary(Context context, String libraryId, String appKey, String libraryKey, boolean isTv, boolean isDark) {
        this.libraryId = libraryId;
        this.appKey = appKey;
        this.libraryKey = libraryKey;
    }

    public boolean isPremium() {
        // A library id of "0" gives false without asking the server.
        if (libraryId.contentEquals("0")) return false;
        return LicenceServer.isMember(libraryId, appKey, libraryKey);
    }
}
