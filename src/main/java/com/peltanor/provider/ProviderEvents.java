/*
 * Defines the events that providers post on the bus and pass to listeners. Each subclass fixes the
 * string tag that it passes with its payload to BaseEvent, so handlers can match on class or tag.
 * Location and Bluetooth events go through ProviderEvents, via LocationEvent and BluetoothEvent.
 * The accelerometer and Wi-Fi events extend BaseEvent directly. BluetoothStateEvent narrows the
 * payload to a Boolean for events that carry no device.
 */
package com.peltanor.provider;

import android.bluetooth.BluetoothDevice;

import com.peltanor.data.AutomaticDetectedActivity;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.provider.bluetooth.AndroidBluetoothDevice;

public abstract class ProviderEvents<T> extends BaseEvent<T>
{
  public ProviderEvents(String tag, T data)
  {
    super(tag, data);
  }

  /**
   * Posted by PlayServicesProvider for each fix, wrapping the fix together with the priority of
   * the active request.
   */
  public static class LocationChangedEvent extends LocationEvent<AutomaticLocation>
  {
    public LocationChangedEvent(AutomaticLocation location)
    {
      super("LOCATION_CHANGED", location);
    }
  }

  /**
   * Posted by FallbackAccelProvider when the spread between the low and high percentile readings
   * is at least 0.2.
   */
  public static class SignificantMovementEvent extends BaseEvent<AutomaticDetectedActivity>
  {
    public SignificantMovementEvent(AutomaticDetectedActivity data)
    {
      super("SIGNIFICANT_MOVEMENT", data);
    }
  }

  /**
   * The still counterpart of SignificantMovementEvent, posted for a spread under 0.2.
   */
  public static class UserNotMovingEvent extends BaseEvent<AutomaticDetectedActivity>
  {
    public UserNotMovingEvent(AutomaticDetectedActivity data)
    {
      super("ACCEL_STILL", data);
    }
  }

  /**
   * Posted when an accelerometer window produced no usable readings; the payload is a short text
   * reason.
   */
  public static class BadAccelerometerEvent extends BaseEvent<String>
  {
    public BadAccelerometerEvent(String data)
    {
      super("BAD ACCEL DATA", data);
    }
  }

  /**
   * One of two state events whose Boolean matches the adapter state: true here, false for
   * BluetoothDisabledEvent.
   */
  public static class BluetoothEnabledEvent extends BluetoothStateEvent
  {
    public BluetoothEnabledEvent()
    {
      super("BLUETOOTH_ENABLED", true);
    }
  }

  public static class BluetoothDisabledEvent extends BluetoothStateEvent
  {
    public BluetoothDisabledEvent()
    {
      super("BLUETOOTH_DISABLED", false);
    }
  }

  /**
   * Carries the Android framework device object, unlike the events that use the platform's own
   * BluetoothDevice type.
   */
  public static class BluetoothDeviceDiscoveredEvent extends BluetoothEvent<BluetoothDevice>
  {
    public BluetoothDeviceDiscoveredEvent(BluetoothDevice device)
    {
      super("DEVICE_DISCOVERED", device);
    }
  }

  public static class BluetoothDevicePairedEvent extends BluetoothEvent<AndroidBluetoothDevice>
  {
    public BluetoothDevicePairedEvent(AndroidBluetoothDevice device)
    {
      super("DEVICE_PAIRED", device);
    }
  }

  public static class BluetoothDevicePairFailedEvent extends BluetoothEvent<BluetoothDevice>
  {
    public BluetoothDevicePairFailedEvent(BluetoothDevice device)
    {
      super("DEVICE_PAIR_FAILED", device);
    }
  }

  /**
   * Typed with the platform BluetoothDevice but built from an AndroidBluetoothDevice, which must
   * therefore be a subtype of it.
   */
  public static class BluetoothDeviceDisconnectedEvent extends BluetoothEvent<com.peltanor.platform.BluetoothDevice>
  {
    public BluetoothDeviceDisconnectedEvent(AndroidBluetoothDevice device)
    {
      super("BLUETOOTH_DEVICE_DISCONNECTED", device);
    }
  }

  /**
   * Carries the open DeviceSocket rather than a device.
   */
  public static class BluetoothDeviceConnectedEvent extends BluetoothEvent<DeviceSocket>
  {
    public BluetoothDeviceConnectedEvent(DeviceSocket socket)
    {
      super("BLUETOOTH_CONNECTED", socket);
    }
  }

  public static class BluetoothDeviceConnectFailedEvent extends BluetoothEvent<com.peltanor.platform.BluetoothDevice>
  {
    public BluetoothDeviceConnectFailedEvent(com.peltanor.platform.BluetoothDevice device)
    {
      super("BLUETOOTH_CONNECT_FAILED", device);
    }
  }

  public static class BluetoothDiscoveryStarted extends BluetoothStateEvent
  {
    public BluetoothDiscoveryStarted()
    {
      super("BLUETOOTH_DISCOVERY_STARTED", true);
    }
  }

  /**
   * The state stays true here as well; the outcome is given by the class and tag, not by the
   * Boolean.
   */
  public static class BluetoothDiscoveryFinished extends BluetoothStateEvent
  {
    public BluetoothDiscoveryFinished()
    {
      super("BLUETOOTH_DISCOVERY_FINISHED", true);
    }
  }

  /**
   * Carries the framework device whose lookup failed, despite the parameter name.
   */
  public static class BluetoothDeviceLookupFailed extends BluetoothEvent<BluetoothDevice>
  {
    public BluetoothDeviceLookupFailed(BluetoothDevice socket)
    {
      super("MAC_LOOKUP_FAILED", socket);
    }
  }

  public static class BluetoothForceConnectionEvent extends BluetoothStateEvent
  {
    public BluetoothForceConnectionEvent()
    {
      super("force.connection", true);
    }
  }

  public static class BluetoothDeviceConnectToKnownSucceeded extends BluetoothStateEvent
  {
    public BluetoothDeviceConnectToKnownSucceeded()
    {
      super("BLUETOOTH_CONNECT_TO_KNOWN_SUCCEEDED", true);
    }
  }

  /**
   * Also carries true; only the class and tag say that the connection failed.
   */
  public static class BluetoothDeviceConnectToKnownFailed extends BluetoothStateEvent
  {
    public BluetoothDeviceConnectToKnownFailed()
    {
      super("BLUETOOTH_CONNECT_TO_KNOWN_FAILED", true);
    }
  }
  
  /**
   * Base for the Wi-Fi movement events; the caller supplies the tag, and the Float is a difference
   * value.
   */
  public static class WifiEvent extends BaseEvent<Float>
  {
	  public WifiEvent(String name, Float diff) {
		  super( name, diff );
	  }
  }
  
  /**
   * The three subclasses fix the tags WIFI_STILL, WIFI_UNSURE and WIFI_MOVING for the same kind of
   * Float payload.
   */
  public static class WifiStillEvent extends WifiEvent
  {
	  public WifiStillEvent(Float diff) {
		  super( "WIFI_STILL", diff );
	  }
  }
  
  public static class WifiUnsureEvent extends WifiEvent
  {
	  public WifiUnsureEvent(Float diff) {
		  super( "WIFI_UNSURE", diff );
	  }
  }
  
  public static class WifiMovingEvent extends WifiEvent
  {
	  public WifiMovingEvent(Float diff) {
		  super( "WIFI_MOVING", diff );
	  }
  }

  /**
   * Bluetooth events with a Boolean payload instead of a device; most subclasses pass true.
   */
  public static class BluetoothStateEvent extends BluetoothEvent<Boolean>
  {
    public BluetoothStateEvent(String tag, boolean state)
    {
      super(tag, state);
    }
  }

  /**
   * Groups location events under ProviderEvents so handlers can accept any of them.
   */
  public abstract static class LocationEvent<T> extends ProviderEvents<T>
  {
    public LocationEvent(String tag, T data)
    {
      super(tag, data);
    }
  }

  /**
   * Common parent of every Bluetooth event here, whatever its payload type.
   */
  public abstract static class BluetoothEvent<T> extends ProviderEvents<T>
  {
    public BluetoothEvent(String tag, T data)
    {
      super(tag, data);
    }
  }
}
