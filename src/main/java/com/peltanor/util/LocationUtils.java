/*
 * Location helpers; isGpsEnabled asks the application's LocationManager whether the GPS provider
 * is on.
 */
package com.peltanor.util;

import android.content.Context;
import android.location.LocationManager;

import com.peltanor.AutomaticApplication;

public final class LocationUtils {

    public final static String EMPTY = new String();

    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) AutomaticApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // A missing location service counts as GPS off.
        return locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }
}
