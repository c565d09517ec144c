/*
 * Defines the drive and locating events, each a vehicle event with a fixed name such as
 * DRIVE_STARTED and a Long time value as its data.
 */
package com.peltanor.states;

import com.peltanor.hardware.HardwareEvents;

public class DriveStateMachineEvents
{
	/**
	 * Shared parent type for the four events below.
	 */
	public static class StateMachineEvent<T> extends HardwareEvents.VehicleEvent<T>
	{
		public StateMachineEvent(String name, T data)
		{
			super(name, data);
		}
	}

	public static class DriveStartedEvent extends StateMachineEvent<Long>
	{
		public DriveStartedEvent(Long timestamp) { super("DRIVE_STARTED", timestamp); }
	}
	
	public static class DriveEndedEvent extends StateMachineEvent<Long>
	{
		public DriveEndedEvent(Long timestamp)
		{ super("DRIVE_ENDED", timestamp); }
	}
	
	public static class LocatingStartedEvent extends StateMachineEvent<Long>
	{
		public LocatingStartedEvent(Long when) { super("LOCATING_STARTED", when); }
	}

	public static class LocatingEndedEvent extends StateMachineEvent<Long>
	{
		public LocatingEndedEvent(Long when)
		{ super("LOCATING_ENDED", when); }
	}
}
