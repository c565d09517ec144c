/*
 * Keeps per-device usage data (last-use timestamp, use count, address) as JSON in the default
 * shared preferences, keyed by the upper-cased MAC address. loadForAddress reads or creates an
 * entry, and the constructor and recordUse write it back at once. Instances sort newest first and
 * compare equal by address regardless of case. On load, action always comes from the caller's
 * argument.
 */
package com.peltanor.provider.bluetooth;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.exceptions.AutomaticBluetoothException;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.Random;

public class BluetoothDeviceMetaData implements Comparable {

    @Expose public long timestamp = 0;
    @Expose public int useCount = 0;
    public DeviceAction action = null;
    @Expose public String address = "";

    @Override
    public int compareTo(Object another) {
        return compareTimestamp((BluetoothDeviceMetaData) another);
    }

    public enum DeviceAction {
        pairing,
        connecting;
    }

    public BluetoothDeviceMetaData() {
    }

    /**
     * Seeds the timestamp from the link's lastSeen text when it is present and parseable, and
     * otherwise from randomPastTimestamp. The entry is saved immediately.
     */
    public BluetoothDeviceMetaData(String address, DeviceAction action) {
        this.address = address.toUpperCase();
        this.action = action;

        ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(address);

        if(info != null && info.lastSeen != null) {
            try {
                this.timestamp =  new Date(info.lastSeen).getTime();
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
                this.timestamp = randomPastTimestamp();
            }
        } else {
            this.timestamp = randomPastTimestamp();
        }

        // save right away
        String json = Utils.gson.toJson(this);
        Utils.getDefaultPrefs().edit().putString(address.toUpperCase(), json).apply();
    }

    /**
     * Stamps the current time, increments the count, clears action and saves, so this entry sorts
     * ahead of older ones.
     */
    public void recordUse(String address) {
        this.address = address.toUpperCase();
        this.timestamp = System.currentTimeMillis();
        this.useCount++;
        this.action = null;

        String json = Utils.gson.toJson(this);
        Utils.getDefaultPrefs().edit().putString(address.toUpperCase(), json).apply();
    }

    /**
     * A missing entry is created and saved. A stored entry with an empty address is rebuilt and
     * overwritten. An empty address argument is reported but still loaded.
     */
    public static BluetoothDeviceMetaData loadForAddress(String address, DeviceAction action) {
        String json = Utils.getDefaultPrefs().getString(address.toUpperCase(), null);

        BluetoothDeviceMetaData deviceMetaData = null;

        if (json == null) {
            deviceMetaData = new BluetoothDeviceMetaData(address, action);
        } else {
            deviceMetaData = Utils.gson.fromJson(json, BluetoothDeviceMetaData.class);

            deviceMetaData.action = action;

            if(address.isEmpty()) {
                ALog.logInfo("Fatal Error: Stored BluetoothDeviceMetaData mac address was empty!");
                Crashlytics.logException(new AutomaticBluetoothException("Fatal Error: Stored BluetoothDeviceMetaData mac address was empty!"));
            }

            // a stored entry without an address is rebuilt
            if(deviceMetaData.address.isEmpty()) {
                deviceMetaData = new BluetoothDeviceMetaData(address, action);
            }
        }

        return deviceMetaData;
    }

    private long randomPastTimestamp() {
        // Subtracts a random 0 to Integer.MAX_VALUE-1 milliseconds (under about 25 days) from a
        // fixed point. Unseen devices therefore sort behind any later timestamp, in random order
        // among themselves.
        return 968716800000L - (new Random()).nextInt(Integer.MAX_VALUE); // September 12, 2000 (UTC)
    }

    /**
     * Descending order: a larger timestamp returns -1, so a device with timestamp 200 sorts before
     * one with 100.
     */
    public int compareTimestamp(BluetoothDeviceMetaData o) {
        if(timestamp > o.timestamp) {
            return -1;
        } else if(timestamp < o.timestamp) {
            return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof BluetoothDeviceMetaData) {
            return ((BluetoothDeviceMetaData) other).address.equalsIgnoreCase(this.address);
        } else {

            return false;
        }
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < address.length(); i++) {
            // Folding each character through upper then lower case mirrors how equalsIgnoreCase
            // compares characters, so addresses that are equal ignoring case hash alike.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(address.charAt(i)));
        }
        return h;
    }
}
