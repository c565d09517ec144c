package com.peltanor.net.events;

/**
 * An event sent to bound SDK clients as Gson JSON. CMD is the message code it is sent under
 * (see ServiceEvents); requiredScopes are the OAuth scopes, without the "scope:" prefix, that a
 * client's token must hold to receive it (ServiceEvents.SCOPE_NONE for none).
 */
public abstract class BaseEvent {
    public Integer CMD;
    public String[] requiredScopes;

    protected BaseEvent(int cmd, String[] requiredScopes) {
        this.CMD = cmd;
        this.requiredScopes = requiredScopes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(CMD " + CMD + ")";
    }
}
