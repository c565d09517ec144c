// Stand-in for Google Play Services' GoogleAnalytics: hands out Trackers that drop their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /** Tracker configured by the given XML resource (the configuration is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Sets dry-run mode (hits are dropped either way). */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }
}
