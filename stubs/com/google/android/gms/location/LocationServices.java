// Stand-in for Google Play Services' LocationServices: the fused location API, handed on to Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    /** The API a GoogleApiClient adds for location. */
    public static final Api API = new Api("LocationServices.API");

    /** The fused location API. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
