/*
 * Supplies guard predicates for state transitions. Each reads global state instead of the event it
 * is given: reverse-connect support from LinkInfoManager, the Bluetooth adapter, the current
 * hardware device, or the Wi-Fi provider. Their results therefore depend on when they are
 * evaluated, not on what the event contains.
 */
package com.peltanor.states;

import android.bluetooth.BluetoothAdapter;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.platform.Event;
import com.peltanor.provider.WifiProvider;
import com.peltanor.util.ALog;
import com.zaldetia.states.Predicate;

public class GenericPredicates
{
	public static class PredicateAllLinksNotSupportReverseConnect implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			// Negates anyLinkReverseConnect, while PredicateNotAllLinksSupportReverseConnect
			// negates allLinksReverseConnect, so the two can disagree when only some links report
			// reverse connect.
			return !LinkInfoManager.anyLinkReverseConnect();
		}
	}
	
	public static class PredicateAnyLinkSupportReverseConnect implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return LinkInfoManager.anyLinkReverseConnect();
		}
	}
	
	public static class PredicateNotAllLinksSupportReverseConnect implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return !LinkInfoManager.allLinksReverseConnect();
		}
	}
	
	/**
	 * Not static, so it can only be created through a GenericPredicates instance; it is true when
	 * no link has connected yet or the last one is not reverse connect.
	 */
	public class PredicateLastConnectedLinkWasForwardConnectOnly implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return (LinkInfoManager.lastConnectedLinkInfo == null) || !LinkInfoManager.isReverseConnect(LinkInfoManager.lastConnectedLinkInfo) ;
		}
	}

	public static class PredicateBluetoothEnabled implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return BluetoothAdapter.getDefaultAdapter().isEnabled();
		}
	}

	public static class PredicateBluetoothDisabled implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return !BluetoothAdapter.getDefaultAdapter().isEnabled();
		}
	}

	public static class PredicateDeviceConnected implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			boolean deviceConnected = false;
			// The device reference is checked only while Bluetooth is on, so this reports false
			// with Bluetooth off even if a device is still referenced.
			if (new PredicateBluetoothEnabled().apply(event))
			{
				deviceConnected = AndroidHardwareDevice.currentDeviceRef().get() != null;
			}
			ALog.logInfo("PredicateDeviceConnected: " + String.valueOf(deviceConnected));
			return deviceConnected;
		}
	}

	public static class PredicateDeviceDisconnected implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			// This ignores Bluetooth state: with Bluetooth off and a device still referenced, both
			// this and PredicateDeviceConnected return false.
			boolean deviceDisconnected = AndroidHardwareDevice.currentDeviceRef().get() == null;
			ALog.logInfo("PredicateDeviceDisconnected: disconnected = " + String.valueOf(deviceDisconnected));
			return deviceDisconnected;
		}
	}
	
	public static class PredicateNotOnKnownWifiNetwork implements Predicate<Event<?>>
	{
		@Override
		public boolean apply(Event event)
		{
			return !WifiProvider.getInstance().isConnectedToKnownNetwork();
		}
	}
}
