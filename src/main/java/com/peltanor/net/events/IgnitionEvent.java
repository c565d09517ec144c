package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * Ignition on or off for a vehicle (its id, or "unknown").
 */
public class IgnitionEvent extends BaseEvent {
    public String vehicleId;
    public boolean ignitionOn;

    public IgnitionEvent(String vehicleId, boolean ignitionOn) {
        super(ServiceEvents.MSG_IGNITION_EVENT, new String[]{"vehicle:events"});
        this.vehicleId = vehicleId;
        this.ignitionOn = ignitionOn;
    }
}
