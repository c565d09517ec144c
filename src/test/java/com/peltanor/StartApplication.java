package com.peltanor;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Map;

import backend.Backend;

/**
 * The app as the start and the tests run it: the clock is set to the time of day, the backend replacement is
 * started on a free loopback port and the app's own endpoint settings point at it before
 * AutomaticApplication.onCreate runs.
 */
public class StartApplication extends AutomaticApplication {
    static Backend backend;

    public static Backend backend() {
        return backend;
    }

    @Override
    public void onCreate() {
        // The device's clock shows the time of day, as a phone's does (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        try {
            if (backend == null) backend = Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException("backend replacement did not start", e);
        }
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (Map.Entry<String, String> setting : backend.appSettings().entrySet()) {
            settings.putString(setting.getKey(), setting.getValue());
        }
        settings.commit();
        super.onCreate();
    }
}
