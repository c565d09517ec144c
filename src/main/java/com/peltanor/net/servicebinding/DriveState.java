package com.peltanor.net.servicebinding;

/**
 * Drive state reported to bound SDK clients; AutomaticService.getDriveState() maps the drive
 * state machine's state names onto it.
 */
public enum DriveState {
    UNKNOWN,
    DISCONNECTED,
    IGNITION_WAIT,
    CURRENTLY_DRIVING,
    END_DRIVE
}
