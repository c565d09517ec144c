// Stand-in for Google Play Services' DetectedActivity: an activity type and the confidence in it (0-100).
package com.google.android.gms.location;

/**
 * Unlike the library, this stub has no TILTING, WALKING or RUNNING types.
 */
public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;

    private final int activityType;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.activityType = type;
        this.confidence = confidence;
    }

    public int getType() {
        return activityType;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity[type " + activityType + ", confidence " + confidence + "]";
    }
}
