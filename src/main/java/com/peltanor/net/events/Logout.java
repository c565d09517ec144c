package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Broadcast when the user has logged out of the app.
 */
public class Logout extends BaseEvent {
    public Logout() {
        super(ServiceEvents.MSG_LOGOUT, ServiceEvents.SCOPE_NONE);
    }
}
