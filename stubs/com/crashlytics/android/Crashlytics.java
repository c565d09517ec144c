// Stand-in for Crashlytics: nothing is sent anywhere; reports and keys go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, "setInt " + key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, "setBool " + key + "=" + value);
    }

    /** Sets the user identifier attached to reports. */
    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier " + identifier);
    }

    /** Sets the user name attached to reports. */
    public static void setUserName(String name) {
        Log.d(TAG, "setUserName " + name);
    }
}
