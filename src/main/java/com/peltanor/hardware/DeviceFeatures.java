/*
 * Enumerates feature flags a device can report; AutomaticDevice.deviceFeatures() returns a set of
 * them.
 */
package com.peltanor.hardware;

public enum DeviceFeatures {
    MIL_RESET,
    AUDIO_FEEDBACK,
    TRIP_ID,
    OBD_FIRMWARE_UPDATE,
    CRASH_ALERT,
    ANDROID,
    BT_PAIRING,
    ADJUSTABLE_SPEED_WARN,
    DRIVE_MODE_TONE,
    GPS, LINK2, LINK3, REVERSE_CONNECT, FORCE_UPGRADE, EXTRA_PIDS, VIN_STRING, AUTO_LOG, TLV_MASK
}
