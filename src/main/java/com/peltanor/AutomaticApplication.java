/*
 * Sets up process-wide services when the Android application starts, and gives the rest of the
 * program static helpers to reach the app context, send commands to the background service and
 * report analytics. onCreate stores the application context in a static field first. Crash
 * reporting, the service-command helpers and the analytics tracker all read that field afterwards,
 * so calling them before onCreate has run finds it null. None of the command helpers calls
 * AutomaticService directly: each sends a startService intent carrying one extra that names the
 * command. The analytics tracker is built lazily on first use and then shared.
 */
package com.peltanor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.peltanor.data.managers.AudioManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.service.AutomaticService;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;

import java.lang.reflect.Method;

import io.fabric.sdk.android.Fabric;

public class AutomaticApplication extends Application {
    public static boolean debugLoggingEnabled = false;
    public static boolean crashReportingEnabled = false;

    private static Context appContext;
    private static Tracker analyticsTracker;

    public static int startFlags;
    public static long lastStartTime;
    public static long lastStopTime;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else, because initCrashReporting and every static helper below
        // read appContext.
        appContext = getApplicationContext();

        // Crash reporting is registered before the maps, client, service and manager setup that
        // follows in this method.
        initCrashReporting();

        // Prepares the Maps API with the application context before any map code in the app uses
        // it.
        MapsInitializer.initialize(appContext);

        ALog.logVerbose("Automatic", "App Created");

        // initialize client
        AutomaticClientInternal.client();

        // This first start carries no extras, so none of the command flags sent by the static
        // helpers below are set on it.
        startService(new Intent(this, AutomaticService.class));

        // TripManager receives the application itself, and AudioManager.getInstance is called only
        // to create that singleton now; its return value is discarded.
        TripManager.initialize(this);
        AudioManager.getInstance();

        // The app-start log entry is written last, after the client, service and managers above
        // have been set up.
        LogManager.getInstance().logAppStart();
    }

    /**
     * Registers Crashlytics through Fabric, with the package name as the app identifier. It reads
     * appContext, so it must run after that field is assigned.
     */
    private void initCrashReporting() {
        String appPackageName = appContext.getPackageName();
        // register Crashlytics with the app package as identifier
        Fabric.with(new Fabric.Builder(appContext).kits(new Crashlytics()).appIdentifier(appPackageName).build());
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context must be attached first; the MultiDex install below receives this
        // application as its Context.
        super.attachBaseContext(base);

        // MultiDex is found by name at run time, so this code holds no compile-time reference to
        // that class. A failure is only printed, and startup continues without it.
        if (BuildConfig.multidexEnabled) {
            try {
                Class multiDexClass = Class.forName("android.support.multidex.MultiDex");
                Method installMethod = multiDexClass.getDeclaredMethod("install", Context.class);
                // install is a static method, hence the null receiver.
                installMethod.invoke(null, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sends the command as a boolean extra on a startService intent, which also starts
     * AutomaticService if it is not running.
     */
    public static void startStateMachine(String userId) {
        Intent intent = new Intent(getAppContext(), AutomaticService.class);
        intent.putExtra("com.peltanor.service.START_STATE_MACHINE", true);
        appContext.startService(intent);
    }

    /**
     * Convenience overload that passes null as the user id.
     */
    public static void startStateMachineDefault() {
        startStateMachine(null);
    }

    public static void pauseStateMachine() {
        appContext.startService(new Intent(getAppContext(), AutomaticService.class).putExtra("com.peltanor.service.PAUSE_STATE_MACHINE", true));
    }

    public static void resumeStateMachine() {
        appContext.startService(new Intent(getAppContext(), AutomaticService.class).putExtra("com.peltanor.service.RESUME_STATE_MACHINE", true));
    }

    /**
     * mode travels as the extra's value, so false is sent as an explicit command as well, not left
     * out.
     */
    public static void setServiceForeground(boolean mode) {
        appContext.startService(new Intent(getAppContext(), AutomaticService.class).putExtra("com.peltanor.service.SET_FOREGROUND", mode));
    }

    /**
     * synchronized so that concurrent first calls build only one tracker. Dry run is off, so hits
     * are really sent, and uncaught exceptions are reported through the tracker.
     */
    synchronized public static Tracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            analytics.setDryRun(false);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
            analyticsTracker.enableExceptionReporting(true);
        }
        return analyticsTracker;
    }

    /**
     * Both calls go through getAnalyticsTracker, so the first screen view also creates the
     * tracker; the screen name set first is attached to the hit sent next.
     */
    public static void trackScreenView(String screenName) {
        // Set screen name.
        getAnalyticsTracker().setScreenName(screenName);

        // Send a screen view.
        getAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
