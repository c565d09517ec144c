package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * A drive has ended; ts is the time in ms.
 */
public class TripEnded extends BaseEvent {
    public String vin;
    public long ts;

    public TripEnded(String vin, long ts) {
        super(ServiceEvents.MSG_TRIP_FINISHED, new String[]{"trip"});
        this.vin = vin;
        this.ts = ts;
    }
}
