package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

/**
 * A driving behaviour event: "hard_brake" and "hard_accel" carry the g-force (Float), "speeding"
 * the speed in mph (Integer).
 */
public class HardEvent extends BaseEvent {
    public String type;
    public String vin;
    public Number value;

    public HardEvent(String type, String vin, Number value) {
        super(ServiceEvents.MSG_HARD_EVENT, new String[]{"behavior"});
        this.type = type;
        this.vin = vin;
        this.value = value;
    }
}
