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
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    /** setCompassEnabled. */
    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    /** setMyLocationButtonEnabled. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    /** setMapToolbarEnabled. */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** setAllGesturesEnabled. */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
