/*
 * App-wide logging front end. The logInfo and logDebug methods always record the message with
 * LogManager and DebugActivity. Only when isLoggingEnabled is true do they also post a DebugEvent
 * on the shared EventBus and write through Log, which keeps its own history. The tagged methods,
 * logVerbose through logWtf, skip LogManager and DebugActivity and are silent when logging is off.
 * The fatal paths build a FatalErrorEvent, send it to Crashlytics and the bus, then log it and may
 * raise a notification.
 */
package com.peltanor.util;

import com.peltanor.BuildConfig;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.exceptions.FatalErrorEvent;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.debug.DebugEvent;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class ALog {

    /**
     * Log a message with the following categories.
     * <p/>
     * logInfo:
     * -will show up in the app debug / in-app log
     * -will be recorded by the LogManager
     * <p/>
     * logInfoWithDetail:
     * -shows up in app debug
     * <p/>
     * logDebug:
     * -will show up in the app debug / in-app log
     */
    public static void logInfo(String theMessage) {
        LogManager.getInstance().logMessage(theMessage);
        DebugActivity.logMessage(theMessage);

        // The bus post and the system log happen only when logging is enabled; LogManager and
        // DebugActivity above have already run either way.
        if (isLoggingEnabled()) {
            EventBus.getSharedBus().post(new DebugEvent(theMessage));
            Log.debug("AppLog", theMessage);
        }
    }

    /**
     * Same as logInfo, except DebugActivity also gets the detail; LogManager, the bus and the
     * system log see only theMessage, never theDetail.
     */
    public static void logInfoWithDetail(String theMessage, final String theDetail) {
        LogManager.getInstance().logMessage(theMessage);
        DebugActivity.logTagged(theMessage, theDetail);

        if (isLoggingEnabled()) {
            EventBus.getSharedBus().post(new DebugEvent(theMessage));
            Log.debug("AppLog", theMessage);
        }
    }

    // routine debug:
    public static void logDebug(String theMessage) {
        LogManager.getInstance().logMessage(theMessage);
        DebugActivity.logMessage(theMessage);

        if (isLoggingEnabled()) {
            EventBus.getSharedBus().post(new DebugEvent(theMessage));
            // Debug messages go to the system log at error priority, unlike logInfo, which uses
            // Log.debug.
            Log.error("AppLog", theMessage);
        }
    }

    public static void logDebugWithDetail(String theMessage, final String theDetail) {
        LogManager.getInstance().logMessage(theMessage);
        DebugActivity.logTagged(theMessage, theDetail);

        if (isLoggingEnabled()) {
            EventBus.getSharedBus().post(new DebugEvent(theMessage));
            Log.error("AppLog", theMessage);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.debug(tag, msg);
        }
    }

    public static void logInfoTag(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.info(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg)
    {
        if (isLoggingEnabled())
        {
            Log.warning(tag, msg);
        }
    }

    public static void logError(String tag, String msg)
    {
        if (isLoggingEnabled())
        {
            Log.error(tag, msg);
        }
    }

    public static void logWtf(String tag, String msg)
    {
        if (isLoggingEnabled())
        {
            Log.wtf(tag, msg);
        }
    }

    // exception / error forwarding:
    public static void logException(String theMessage, Exception theException) {
        logFatalError(theMessage, theException, true);
    }

    public static void logFatal(String theMessage) {
        logFatalError(theMessage, null, true);
    }

    /**
     * logFatal must be non-null, since the if below unboxes it. With true, the message goes
     * through logDebug: LogManager, DebugActivity, and the gated bus and system log. With false,
     * it is written to Log.error and DebugActivity directly, even with logging off, and LogManager
     * is skipped.
     */
    public static void logFatalError(String theMessage, Exception theException, Boolean logFatal) {
        FatalErrorEvent e = new FatalErrorEvent(theMessage);

        // Crashlytics gets the FatalErrorEvent, which carries only theMessage, so theException's
        // trace is not part of that report; the exception is only printed at the end.
        Crashlytics.logException(e);
        EventBus.getSharedBus().post(e);

        if (logFatal) {
            ALog.logDebug("Fatal Error: " + theMessage);
        }
        else {
            Log.error("App", "Fatal Error: " + theMessage);
            DebugActivity.logMessage("Fatal Error: " + theMessage);
        }

        // post a notification directly saying that a fatal error occurred.
        if (BuildConfig.notifyFatalErrors) {
            // The notification depends only on its own build flag, not on isLoggingEnabled.
            NotificationManager.showFatalError(theMessage);
        }

        if (theException != null) {
            theException.printStackTrace();
        }
    }

    public static void logThrowable(final String type, final Throwable throwable) {
        LogManager.getInstance().logMessage(type);
        DebugActivity.logMessage(type);

        if (isLoggingEnabled()) {
            EventBus.getSharedBus().post(new DebugEvent(type));
            Log.errorWithTrace("AppLog", type, throwable);
        }
    }

    public static void logMap(final Map<String, Object> paramters) {
        LogManager.getInstance().logEvent(paramters);
        // LogManager gets the map itself as an event, while DebugActivity and the system log get
        // its Gson JSON form, so the map is serialized twice when logging is on.
        DebugActivity.logMessage(Utils.getGson().toJson(paramters));

        if (isLoggingEnabled()) {
            Log.debug("AppLog", Utils.getGson().toJson(paramters));
        }
    }

    /**
     * Logging is gated by the build-config flag multidexEnabled; with that flag false, every gated
     * call is dropped.
     */
    private static boolean isLoggingEnabled() {
        return BuildConfig.multidexEnabled;
    }
}
