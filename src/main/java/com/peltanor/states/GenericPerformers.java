/*
 * Holds the transition performers the state machines run when a transition fires: Bluetooth
 * connection and shutdown, device disconnect, ignition checks, and switching the Wi-Fi and
 * accelerometer providers. Each acts on a singleton provider or the current hardware device. Each
 * returns true so the transition goes ahead, except when a direct Bluetooth connect fails. The
 * ignition check feeds its result back to the machine as an event. AndroidStateMachine runs these
 * on the main thread and fires the exit and enter hooks only after a true result.
 */
package com.peltanor.states;

import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.platform.BluetoothDevice;
import com.peltanor.provider.FallbackAccelProvider;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.WifiProvider;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.util.ALog;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.StateTransition;

import java.io.IOException;

public class GenericPerformers
{
	/**
	 * Connects the Bluetooth device carried as the event's data. A null device, or one already
	 * connected, counts as success; only a RuntimeException while connecting vetoes the
	 * transition.
	 */
	public static class PerformBluetoothConnect implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			// If the event data is not a BluetoothDevice, this cast throws; AndroidStateMachine
			// catches that and treats the transition as failed.
			BluetoothDevice device = (BluetoothDevice) transition.event().data();
			if (device != null)
			{
				if (!device.isConnected())
				{
					try
					{
						BluetoothProvider.getInstance().connectDevice(device);
					}
					catch (RuntimeException ex)
					{
						ex.printStackTrace();
						return false;
					}
				}
			}
			return true;
		}
	}
	
	public static class PerformBluetoothReconnectToKnown implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			ALog.logInfo("PerformBluetoothConnectToKnown: " + transition.toString());
			if (BluetoothProvider.getInstance().isBluetoothEnabled())
			{
				ALog.logInfo("PerformBluetoothConnectToKnown: BT is on already");
				BluetoothProvider.getInstance().connectToKnownLinks(true);
			}
			else
			{
				// With Bluetooth off, this only asks for it to be turned on and skips connecting,
				// yet the transition still succeeds whether or not the request went through.
				boolean requested = BluetoothProvider.getInstance().enableBluetooth(true);
				if (requested)
					ALog.logInfo("PerformBluetoothConnectToKnown: Waiting for BT to enable");
				else
					ALog.logInfo("PerformBluetoothConnectToKnown: can't connect to known devices. Unable to turn on BT stack");
			}
			return true;
		}
	}
	
	/**
	 * Same flow as the reconnect performer above, but passes false to connectToKnownLinks instead
	 * of true.
	 */
	public static class PerformBluetoothConnectToKnown implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			ALog.logInfo("PerformBluetoothConnectToKnown: " + transition.toString());
			if (BluetoothProvider.getInstance().isBluetoothEnabled())
			{
				ALog.logInfo("PerformBluetoothConnectToKnown: BT is on already");
				BluetoothProvider.getInstance().connectToKnownLinks(false);
			}
			else
			{
				boolean requested = BluetoothProvider.getInstance().enableBluetooth(true);
				if (requested)
					ALog.logInfo("PerformBluetoothConnectToKnown: Waiting for BT to enable");
				else
					ALog.logInfo("PerformBluetoothConnectToKnown: can't connect to known devices. Unable to turn on BT stack");
			}
			return true;
		}
	}

	/**
	 * Disconnects the current hardware device if one is set; with no device it still returns true.
	 */
	public static class PerformDeviceDisconnect implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
			if (device != null)
				device.disconnect();
			return true;
		}
	}

	/**
	 * Asks the current device for its ignition state and feeds the resulting IgnitionEvent into
	 * the machine of the target state. With no device, it posts a DeviceDisconnectedEvent with
	 * null data instead.
	 */
	public static class PerformCheckIgnition implements Performer<StateObject>
	{
		@Override
		public boolean perform(final StateTransition<StateObject> transition)
		{
			final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
			if (device != null)
			{
				// Both listeners are attached to the same future, and perform returns true at once
				// without waiting for either of them.
				device.checkIgnition().addListener(new SilentFutureListener<HardwareEvents.IgnitionEvent>()
				{
					@Override
					public void completed(SilentFuture<HardwareEvents.IgnitionEvent> ignitionEventSilentFuture)
					{
						((StateObject) transition.to()).machine().handleEvent(ignitionEventSilentFuture.get());
					}
				}).addCompletionListener(new SilentFutureListener<HardwareEvents.IgnitionEvent>()
				{
					@Override
					public void completed(SilentFuture<HardwareEvents.IgnitionEvent> future)
					{
						String deviceVersion = "";
						if (device != null)
							deviceVersion = device.firmwareVersion();
						ALog.logInfo("Failed to check ignition from state: " + ((StateObject) transition.from()).name().toString() + " (" + deviceVersion + ")");
					}
				});
			}
			else
			{
				ALog.logInfo("PerformCheckIgnition: sending HardwareEvents.DeviceDisconnectedEvent");
				EventBus.getSharedBus().post(new HardwareEvents.DeviceDisconnectedEvent(null));
			}
			
			return true;
		}
	}

	/**
	 * Asks the provider to turn Bluetooth off; the outcome of that request is not checked.
	 */
	public static class PerformBluetoothDisable implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			BluetoothProvider.getInstance().requestBluetoothState(false);
			return true;
		}
	}
	
	/**
	 * The two Wi-Fi performers only flip the provider's managed flag: false here, true in the next
	 * one.
	 */
	public static class PerformDisableWifiProvider implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			WifiProvider.getInstance().setWifiManaged(false);
			return true;
		}
	}
	
	public static class PerformEnableWifiProvider implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			WifiProvider.getInstance().setWifiManaged(true);
			return true;
		}
	}
	
	/**
	 * Disables both accelerometer sources, whichever one was enabled.
	 */
	public static class PerformDisableAccelProvider implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			PlayServicesProvider.getInstance().setEnabled(false);
			FallbackAccelProvider.getInstance().setEnabled(false);
			return true;
		}
	}
	
	public static class PerformEnableAccelProvider implements Performer<StateObject>
	{
		@Override
		public boolean perform(StateTransition<StateObject> transition)
		{
			// Enables just one source: the fallback when isPlayServicesFunky reports true,
			// otherwise Play Services.
			if (PlayServicesProvider.getInstance().isPlayServicesFunky())
			{
				FallbackAccelProvider.getInstance().setEnabled(true);
			}
			else
			{
				PlayServicesProvider.getInstance().setEnabled(true);
			}

			return true;
		}
	}
}
