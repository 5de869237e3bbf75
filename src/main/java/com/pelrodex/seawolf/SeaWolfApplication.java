package com.pelrodex.seawolf;

import android.app.Application;

import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.windmanager.WindManager;

/**
 * The application: sets up the WindManager and the ForecastManager shared by every screen
 */
public class SeaWolfApplication extends Application {

    public static boolean isInterstitialShown = false;

    private static SeaWolfApplication application;

    public static SeaWolfApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // the pro version counts only when the billing service says it is owned (SeaWolfActivity's inventory query)
        getSharedPreferences("SeaWolfPreferences", MODE_PRIVATE).edit().putBoolean("PRO_VERSION", false).commit();
        // ForecastManager's constructor reads the WindManager, so it comes first
        WindManager.getInstance(this);
        ForecastManager.initialize(this);
    }

    @Override
    public void onTerminate() {
        ForecastManager.getInstance().onTerminate();
        super.onTerminate();
    }
}
