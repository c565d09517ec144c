package com.peltanor.net.events;

import com.peltanor.net.servicebinding.DriveState;
import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Answer to a client's auth request: either a failure with its reason, or success with the
 * current drive state.
 */
public class Auth extends BaseEvent {
    public boolean success;
    public String error;
    public DriveState state;

    public Auth(boolean success, String error) {
        super(ServiceEvents.MSG_AUTH_RESPONSE, ServiceEvents.SCOPE_NONE);
        this.success = success;
        this.error = error;
    }

    public Auth(DriveState state) {
        super(ServiceEvents.MSG_AUTH_RESPONSE, ServiceEvents.SCOPE_NONE);
        this.success = true;
        this.state = state;
    }
}
