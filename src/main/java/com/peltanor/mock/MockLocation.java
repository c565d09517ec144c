/*
 * Android Location with provider fused and the given latitude, longitude and accuracy.
 */
package com.peltanor.mock;

import android.location.Location;

public class MockLocation extends Location {
    public MockLocation(double lat, double lon, float acc) {
        super("fused");
        this.setLatitude(lat);
        this.setLongitude(lon);
        this.setAccuracy(acc);
    }
}
