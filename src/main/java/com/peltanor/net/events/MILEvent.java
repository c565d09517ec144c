/*
 * Reports a check-engine light change to clients whose token holds the `vehicle:events` scope,
 * optionally with the trouble codes as `DTC` entries.
 */
package com.peltanor.net.events;

import com.peltanor.net.servicebinding.ServiceEvents;

import java.util.List;

/**
 * Check-engine light on (with its trouble codes) or off; ts is the time in ms.
 */
public class MILEvent extends BaseEvent {
    public String vin;
    public boolean on;
    public List<DTC> dtcs;
    public long ts;

    /**
     * Used when there are no codes to send; this leaves `dtcs` null rather than an empty list.
     */
    public MILEvent(String vin, boolean on, long ts) {
        this(vin, on, null, ts);
    }

    public MILEvent(String vin, boolean on, List<DTC> dtcs, long ts) {
        super(ServiceEvents.MSG_MIL_EVENT, new String[]{"vehicle:events"});
        this.vin = vin;
        this.on = on;
        this.dtcs = dtcs;
        this.ts = ts;
    }

    public static class DTC {
        public String code;
        public String description;
        public String solution;
        public long start;

        public DTC(String code, String description, String solution, long start) {
            this.code = code;
            this.description = description;
            this.solution = solution;
            this.start = start;
        }
    }
}
