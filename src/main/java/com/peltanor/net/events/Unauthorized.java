package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Tells a client that its request carried no valid token, so it has to authenticate again.
 */
public class Unauthorized extends BaseEvent {
    public Unauthorized() {
        super(ServiceEvents.MSG_UNAUTHORIZED, ServiceEvents.SCOPE_NONE);
    }
}
