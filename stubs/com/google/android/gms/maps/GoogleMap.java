// Stand-in for Google Play Services' GoogleMap: keeps the markers, polylines, circles, camera, map type and UI settings the app
// gives it and calls the app's listeners (a tap on the placeholder is a map click at the camera target; the my-location
// button and info windows are plain views on the placeholder); no real map is drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** getInfoWindow: the whole window, or null for the default frame around getInfoContents(marker). */
        View getInfoWindow(Marker marker);

        /** getInfoContents: the window's contents, or null for the default (the title). */
        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final FrameLayout host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private int nextMarkerId;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Button myLocationButton;
    private Marker infoWindowMarker;
    private View infoWindow;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(FrameLayout host) {
        this.host = host;
        host.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    // Passes the camera target because the placeholder has no map coordinates,
                    // whereas Play Services passes the tapped point.
                    mapClickListener.onMapClick(cameraTarget);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing here, unlike Play Services, which returns a Polyline handle (and a Circle
     * from addCircle); the options are only stored and never drawn.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No permission check is made; Play Services throws a SecurityException here when location
     * permission is missing, while this stub only toggles the button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void moveCamera(CameraUpdate update) {
        // Bounds only recentre on their midpoint and the padding is ignored; Play Services also
        // picks a zoom that fits the bounds, but here cameraZoom keeps its old value.
        if (update.bounds != null) {
            cameraTarget = new LatLng((update.bounds.southwest.latitude + update.bounds.northeast.latitude) / 2,
                    (update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
        } else {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** animateCamera (moves at once). */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** clear: removes markers, polylines and circles. */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Hands a picture of the placeholder to the callback on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, host.getWidth()), Math.max(1, host.getHeight()),
                        Bitmap.Config.ARGB_8888);
                host.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** The map counts as loaded at once: the callback follows on the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback) {
                        mapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Kept; the placeholder draws no markers to tap. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Shows the my-location button while my-location and its UI setting are both on. */
    void updateMyLocationButton() {
        boolean show = myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
        if (show && myLocationButton == null) {
            myLocationButton = new Button(host.getContext());
            myLocationButton.setText("\u25CE");
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLocationButtonClickListener != null) {
                        // The return value is ignored and nothing follows; in Play Services a
                        // false return lets the default action move the camera to the user's
                        // location.
                        myLocationButtonClickListener.onMyLocationButtonClick();
                    }
                }
            });
            host.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        } else if (!show && myLocationButton != null) {
            host.removeView(myLocationButton);
            myLocationButton = null;
        }
    }

    /** For Marker.remove. */
    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    /**
     * For Marker.showInfoWindow: puts the adapter's view (or the title) at the top of the placeholder; a tap on it is an
     * info window click.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // Contents from getInfoContents are shown bare here; Play Services wraps them in
                // its default window frame.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(host.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        host.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindow = window;
        infoWindowMarker = marker;
    }

    /** For Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            host.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }
}
