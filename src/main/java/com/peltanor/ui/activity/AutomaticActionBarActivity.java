package com.peltanor.ui.activity;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.managers.LogManager;

import java.lang.reflect.Method;

/**
 * Custom ActionBarActivity that tracks resume and pause state for the app
 */
public class AutomaticActionBarActivity extends ActionBarActivity {

    /**
     * crashReportingEnabled is true only between this activity's resume and pause, and uptime is
     * logged at both edges.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AutomaticApplication.crashReportingEnabled = true;
        LogManager.getInstance().logAppUptime();
        // The class is looked up by name so the app still runs without that library; a missing
        // class, method or failed call is ignored.
        try {
            Class c = Class.forName("com.facebook.AppEventsLogger");
            Method facebookLoggingMethod = c.getDeclaredMethod("activateApp", Context.class, String.class);
            // static method: no receiver, context and app id as arguments
            facebookLoggingMethod.invoke(null, this, getString(R.string.facebook_id));
        } catch (Exception ignored) {
            // no facebook!
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AutomaticApplication.crashReportingEnabled = false;
        LogManager.getInstance().logAppUptime();
    }
}
