// Stand-in for Google Play Services' FusedLocationProviderApi: requests go to Android's LocationManager (GPS and network
// providers that exist), whose locations are handed to the app's LocationListener on the main looper; mock mode hands on
// the mock locations instead.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean mockMode;
    private Location mockLocation;

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** getLastLocation: the newest last known location of the providers (or the mock location in mock mode). */
    public synchronized Location getLastLocation(GoogleApiClient client) {
        if (mockMode) {
            return mockLocation;
        }
        LocationManager manager = locationManager(client);
        List<String> existing = manager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (existing.contains(provider)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(client, listener);
        LocationManager manager = locationManager(client);
        List<String> existing = manager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (existing.contains(provider)) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
            }
        }
        forwarders.put(listener, forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(forwarder.client).removeUpdates(forwarder);
        }
    }

    /** In mock mode only the locations given to setMockLocation are handed on. */
    public synchronized void setMockMode(GoogleApiClient client, boolean isMockMode) {
        mockMode = isMockMode;
        if (!isMockMode) {
            mockLocation = null;
        }
    }

    /** In mock mode, keeps the location as the last location and hands it to the listeners on the main looper. */
    public synchronized void setMockLocation(GoogleApiClient client, final Location location) {
        if (!mockMode) {
            return;
        }
        mockLocation = location;
        for (final Forwarder forwarder : new ArrayList<>(forwarders.values())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    forwarder.deliver(location);
                }
            });
        }
    }

    private synchronized boolean isMockMode() {
        return mockMode;
    }

    /** Hands a LocationManager location on to the app's listener while its client is connected. */
    private class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        void deliver(Location location) {
            if (client.isConnected()) {
                listener.onLocationChanged(location);
            } else if (!client.isConnecting()) {
                // the client was disconnected, which ends its requests
                synchronized (FusedLocationProviderApi.this) {
                    if (forwarders.get(listener) == this) {
                        removeLocationUpdates(client, listener);
                    }
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!isMockMode()) {
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
