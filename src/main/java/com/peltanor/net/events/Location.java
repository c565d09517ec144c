package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * A new location fix while a vehicle is known.
 */
public class Location extends BaseEvent {
    public String vin;
    public double lat;
    public double lon;

    public Location(String vin, double lat, double lon) {
        super(ServiceEvents.MSG_LOCATION_CHANGED, new String[]{"location"});
        this.vin = vin;
        this.lat = lat;
        this.lon = lon;
    }
}
