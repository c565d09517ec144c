/*
 * Keeps a time-ordered trace of recent locations for emergency reports. Fixes arrive from two bus
 * subscriptions, provider location changes and GPS batches read from hardware. Both go through
 * addLocation, which inserts under the shared lock and then prunes fixes that are too old or too
 * coarse. Readers prune again before reading, so callers see only fixes inside the cutoff window.
 * lastLocation and linkLocation separately remember the latest fix from each source for
 * getLocation.
 */
package com.peltanor.data.managers;

import android.location.Location;

import com.peltanor.crashalert.CrashAlertConstants;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.RequestsInternal;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.util.ALog;
import com.squareup.otto.Subscribe;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LocationTraceManager {

    /**
     * Created when the class loads; the constructor registers it on the shared bus, so both
     * subscriptions are live from first use.
     */
    private static final LocationTraceManager instance = new LocationTraceManager();
    /**
     * Guards locations; lastLocation and linkLocation are assigned outside it.
     */
    private static final Object lock = new Object();

    public static LocationTraceManager getInstance() {
        return instance;
    }

    private LocationTraceManager() {
        EventBus.getSharedBus().register(this);
    }

    private Location lastLocation;
    private Location linkLocation;

    /**
     * Ordered by getTime() alone, so two fixes with the same timestamp compare equal. TreeSet
     * keeps the first one and silently drops a later fix with a duplicate time rather than
     * replacing it.
     */
    private TreeSet<Location> locations = new TreeSet<>(new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTime((Location) lhs, (Location) rhs);
        }

        public int compareByTime(Location location1, Location location2) {
            return (location1.getTime() < location2.getTime()) ? -1 : ((location1.getTime() > location2.getTime()) ? 1 : 0);
        }
    });

    /**
     * Returns the backing set itself after pruning, not a copy, so callers see later additions and
     * removals.
     */
    public Set<Location> getLocations() {
        pruneOldLocations();
        return locations;
    }

    /**
     * Newest fix by timestamp among those that survive pruning, or null when none remain.
     */
    public Location getLastLocation() {
        pruneOldLocations();
        synchronized (lock) {
            return locations.size() == 0 ? null : locations.last();
        }
    }

    /**
     * A provider equal to "link", ignoring case, selects the last hardware GPS fix; any other
     * value selects the last provider fix. A null provider throws NullPointerException.
     */
    public Location getLocation(String provider) {
        return provider.equalsIgnoreCase("link") ? linkLocation : lastLocation;
    }

    /**
     * Pruning first and holding the lock across the loop keep the array length and contents in
     * step. Entries come out in ascending time order, so index 0 is the oldest retained fix.
     */
    public RequestsInternal.Emergency.EmergencyLocation[] getEmergencyLocations() {
        pruneOldLocations();
        synchronized (lock) {
            RequestsInternal.Emergency.EmergencyLocation[] emergencyLocations = new RequestsInternal.Emergency.EmergencyLocation[locations.size()];
            for (int i = 0; i < locations.size(); i++) {
                Location location = (Location) locations.toArray()[i];
                emergencyLocations[i] = toEmergencyLocation(location);
            }
            return emergencyLocations;
        }
    }

    /**
     * Drops fixes older than now minus FIVE_MINUTES_MILLIS, or with accuracy above 300 (Android
     * reports metres): accuracy 300.0 is kept and 300.1 removed. Matches are collected in a
     * separate set first, because removing from locations while iterating it would throw
     * ConcurrentModificationException.
     */
    public void pruneOldLocations() {
        synchronized (lock) {
            if (locations.size() > 0) {
                TreeSet<Location> toPrune = newLocationSet();
                long cutoffMillis = System.currentTimeMillis() - CrashAlertConstants.FIVE_MINUTES_MILLIS;
                for (Location location : locations) {
                    if (location.getTime() < cutoffMillis || location.getAccuracy() > 300.0F) {
                        toPrune.add(location);
                    }
                }
                for (Location location : toPrune) {
                    locations.remove(location);
                }
            }
        }
    }

    /**
     * Copies field by field: speed becomes velocity, accuracy becomes hacc, bearing becomes
     * course, and the provider name becomes listener.
     */
    public RequestsInternal.Emergency.EmergencyLocation toEmergencyLocation(Location location) {
        RequestsInternal.Emergency.EmergencyLocation emergencyLocation = new RequestsInternal.Emergency.EmergencyLocation();
        emergencyLocation.ts = location.getTime();
        emergencyLocation.lat = location.getLatitude();
        emergencyLocation.lon = location.getLongitude();
        emergencyLocation.velocity = location.getSpeed();
        emergencyLocation.hacc = location.getAccuracy();
        emergencyLocation.altitude = location.getAltitude();
        emergencyLocation.course = location.getBearing();
        emergencyLocation.listener = location.getProvider();
        return emergencyLocation;
    }

    /**
     * Ignores events without a source location. Otherwise the fix is traced and stored as
     * lastLocation, even if pruning removes it from the set straight away.
     */
    @Subscribe
    public void addLocationFromEvent(ProviderEvents.LocationChangedEvent event) {
        Location prevLocation;
        synchronized (lock) {
            prevLocation = !locations.isEmpty() ? locations.last() : null;
        }
        Location location = event.data().getSourceLocation();
        if (location != null) {
            addLocation(location);
            lastLocation = location;
        }
    }

    /**
     * Hardware GPS is ignored in mock mode. Null or empty maps are skipped with a log line. Only
     * the final index assigns linkLocation, so with three maps the third one's conversion wins,
     * and that value is null if getByMap returns null. If the final map is empty, continue skips
     * the assignment and linkLocation keeps its earlier value.
     */
    @Subscribe
    public void addLocationsFromEvent(HardwareEvents.GpsDataReadEvent event) {
        if (PlayServicesProvider.mockMode) {
            return;
        }
        List<Map<String, Object>> maps = (List<Map<String, Object>>) event.data();
        if (maps == null || maps.isEmpty()) {
            return;
        }
        for (int i = 0; i < maps.size(); i++) {
            Map<String, Object> locationMap = maps.get(i);
            if (locationMap == null || locationMap.isEmpty()) {
                ALog.logInfo("Warning: Received empty location point.  Did not add to logs.");
                continue;
            }
            AutomaticLocation location = AutomaticLocation.getByMap(locationMap);
            if (location != null) {
                addLocation(location);
            }
            if (i == maps.size() - 1) {
                linkLocation = location;
            }
        }
    }

    /**
     * Pruning runs after the insert, so a fix that is already stale or too coarse is removed
     * within the same call.
     */
    public void addLocation(Location location) {
        synchronized (lock) {
            locations.add(location);
        }
        pruneOldLocations();
    }

    /**
     * Uses the same timestamp ordering as locations and serves as the scratch set of fixes to
     * remove.
     */
    private TreeSet<Location> newLocationSet() {
        return new TreeSet<>(new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByTime((Location) lhs, (Location) rhs);
            }

            public int compareByTime(Location location1, Location location2) {
                return (location1.getTime() < location2.getTime()) ? -1 : ((location1.getTime() > location2.getTime()) ? 1 : 0);
            }
        });
    }

}
