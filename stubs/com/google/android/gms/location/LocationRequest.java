// Stand-in for Google Play Services' LocationRequest: holds the settings of a location request.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private float smallestDisplacement = 0.0F;

    private LocationRequest() {
    }

    /** Creates a request with the default settings. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets the priority. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the desired interval in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Sets the fastest interval in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    /** The priority. */
    public int getPriority() {
        return priority;
    }

    /** The desired interval. */
    public long getInterval() {
        return interval;
    }

    /** The fastest interval. */
    public long getFastestInterval() {
        return fastestInterval;
    }

    /** The smallest displacement in metres. */
    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + priority + ", interval " + interval + "ms, fastest " + fastestInterval
                + "ms, displacement " + smallestDisplacement + "m]";
    }
}
