// Stand-in for Google Play Services' analytics Tracker: keeps its fields, accepts hits and drops them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    private boolean exceptionReporting;

    Tracker() {
    }

    /** Sets a field sent with every later hit. */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** Turns exception reporting on or off. */
    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** The hit is dropped. */
    public void send(Map<String, String> params) {
        Log.v("Analytics", "Dropped hit " + params + " " + fields);
    }
}
