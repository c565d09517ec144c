package com.peltanor.net.events;

import com.peltanor.net.servicebinding.DriveState;
import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * The current drive state, on request and on each drive state change. Auth and Handshake already
 * give it to any authorized client, so it needs no scope.
 */
public class State extends BaseEvent {
    public DriveState state;

    public State(DriveState state) {
        super(ServiceEvents.MSG_STATE, ServiceEvents.SCOPE_NONE);
        this.state = state;
    }
}
