package com.peltanor.platform;

import com.peltanor.util.ListenableFuture;

/**
 * Represents a bluetooth device capable of connecting.
 */
public interface BluetoothDevice {
	/**
	 * Result of disconnect(); notConnected is kept apart from failed, so callers can tell an
	 * absent connection from a failed attempt.
	 */
	enum DisconnectStatus {
		failed,
		succeeded,
		notConnected
	}
	
	/**
	 * Gets the name of this device
	 * @return Device name
	 */
	public String getName();
	
	/**
	 * Gets this device's address
	 * @return Device address
	 */
	public String getAddress();
	
	/**
	 * Returns true if the device is currently connected.
	 * @return True if the device is connected
	 */
	public boolean isConnected();
	
	/**
	 * Connects to remote device
	 * @return Future for device socket to the remote device
	 */
	public ListenableFuture<DeviceSocket> connect();
	
	/**
	 * Tries to disconnect from remote device
	 * @return Enum indicating disconnect status
	 */
	public DisconnectStatus disconnect();
}
