// Stand-in for Google Play Services' UiSettings: keeps the map's UI switches (only the my-location button is shown).
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean allGesturesEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    /** setZoomControlsEnabled. */
    public void a(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    /** setCompassEnabled. */
    public void b(boolean enabled) {
        compassEnabled = enabled;
    }

    /** setMyLocationButtonEnabled. */
    public void c(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    /** setMapToolbarEnabled. */
    public void d(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** setAllGesturesEnabled. */
    public void e(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
