/*
 * Sent under `MSG_DISCONNECT` with no required scope, so any bound client receives its success
 * flag.
 */
package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Answer to a client's disconnect request.
 */
public class Disconnect extends BaseEvent {
    public boolean success;

    public Disconnect(boolean success) {
        super(ServiceEvents.MSG_DISCONNECT, ServiceEvents.SCOPE_NONE);
        this.success = success;
    }
}
