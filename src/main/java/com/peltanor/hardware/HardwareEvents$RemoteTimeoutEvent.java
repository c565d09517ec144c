package com.peltanor.hardware;

public class HardwareEvents$RemoteTimeoutEvent extends HardwareEvents.VehicleEvent<Integer> {

	/**
	 * The Integer payload is stored unchanged.
	 */
	public HardwareEvents$RemoteTimeoutEvent(Integer obj){
		super("REMOTE_TIMEOUT", obj);
	}
}
