package com.peltanor.ui.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.managers.LogManager;

import java.lang.reflect.Method;

/**
 * Custom Activity that tracks resume and pause state for the app
 */
public class AutomaticActivity extends FragmentActivity {

    /**
     * This mirrors AutomaticActionBarActivity for FragmentActivity screens; keep the resume and
     * pause handling of both in step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AutomaticApplication.crashReportingEnabled = true;
        LogManager.getInstance().logAppUptime();
        // The reflective lookup lets the app run without that library; any failure leaves only
        // this logging step undone.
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
