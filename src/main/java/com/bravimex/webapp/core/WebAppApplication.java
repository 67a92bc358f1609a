/*
 * Builds the app's single AppConfig and Analytics in onCreate, which Android runs once per process
 * before any activity, so activities reach both through the getters.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import common.Analytics;
import common.AppConfig;

/**
 * The application: holds the one AppConfig and the one Analytics of the app.
 */
public class WebAppApplication extends Application {

    private AppConfig appConfig;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = new AppConfig(this);
        analytics = new Analytics();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
