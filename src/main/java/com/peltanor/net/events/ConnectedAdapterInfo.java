package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Whether an adapter is connected, and its MAC address ("" when none is).
 */
public class ConnectedAdapterInfo extends BaseEvent {
    public boolean connected;
    public String macAddress;

    public ConnectedAdapterInfo(boolean connected, String macAddress) {
        super(ServiceEvents.MSG_CONNECTED_ADAPTER_INFO, ServiceEvents.SCOPE_NONE);
        this.connected = connected;
        this.macAddress = macAddress;
    }
}
