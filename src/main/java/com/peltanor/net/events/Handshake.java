package com.peltanor.net.events;

import com.peltanor.net.servicebinding.DriveState;
import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Answer to a client's handshake, with the current drive state.
 */
public class Handshake extends BaseEvent {
    public boolean success;
    public DriveState state;

    public Handshake(boolean success, DriveState state) {
        super(ServiceEvents.MSG_HANDSHAKE, ServiceEvents.SCOPE_NONE);
        this.success = success;
        this.state = state;
    }
}
