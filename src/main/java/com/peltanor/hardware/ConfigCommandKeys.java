/*
 * Lists four configuration key names in a shared public array.
 */
package com.peltanor.hardware;

public class ConfigCommandKeys {
    public static final String[] keys = {"accel", "brake", "speed_warn", "drive_mode_tone"};
}
