/*
 * Reads four boolean settings from a private SharedPreferences file through one cached instance.
 * getInstance swaps in the application context before caching, so callers may pass any Context. A
 * new instance is made only when none exists or the application context differs from the cached
 * one.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's saved configuration. It is read from the library's private SharedPreferences
 * file, so that it outlives the app's process and can be read at boot.
 */
public class TSConfig {
    public static final String PREFERENCES_NAME = "com.dorbefen.locationmanager.TSConfig";

    private static TSConfig instance = null;

    private final Context context;
    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The check compares contexts by identity. A different application object therefore gets a
        // fresh instance and preferences handle rather than reusing the old one.
        if (instance == null || instance.context != application) {
            instance = new TSConfig(application);
        }
        return instance;
    }

    /**
     * Each getter reads the file on every call, so a value saved after getInstance is still seen.
     * A missing key gives the default shown, and only stopOnTerminate defaults to true.
     */
    public boolean getStopOnTerminate() {
        return preferences.getBoolean("stopOnTerminate", true);
    }

    public boolean getStartOnBoot() {
        return preferences.getBoolean("startOnBoot", false);
    }

    public boolean getSchedulerEnabled() {
        return preferences.getBoolean("schedulerEnabled", false);
    }

    public boolean getEnabled() {
        return preferences.getBoolean("enabled", false);
    }
}
