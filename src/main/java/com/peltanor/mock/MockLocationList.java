/*
 * Labeled list of mock locations handed out in order. A cursor starts at 0, and each nextLocation
 * call stamps the current entry with the given time and advances; past the end it returns null.
 * toString gives the label.
 */
package com.peltanor.mock;

import android.location.Location;

import com.peltanor.util.ALog;

import java.util.ArrayList;

public class MockLocationList extends ArrayList<MockLocation> {
    String label = "";
    int nextIndex = 0;

    public MockLocationList(String trackLabel) {
        this.label = trackLabel;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public Location nextLocation(Long timestamp) {
        Location location = null;
        if (hasNextLocation()) {
            ALog.logVerbose("MockLocationList", "Setting mock location at index " + nextIndex);
            location = get(nextIndex);
            // Sets the time on the stored entry itself, so it keeps that time afterwards.
            location.setTime(timestamp);
            nextIndex++;
        }
        return location;
    }

    public boolean hasNextLocation() {
        int next = nextIndex + 1;
        return next <= size();
    }
}
