/*
 * Contract for a socket to a Bluetooth device: connect, then open input and output streams for its
 * bytes; listeners added through addOnCloseListener receive the closed socket, and removeListener
 * unregisters them.
 */
package com.peltanor.platform;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DeviceSocket extends Closeable {
	
	public void connect() throws IOException;
	
	public BluetoothDevice connectedDevice();
	
	public boolean isConnected();

	public InputStream openInputStream() throws IOException;

	public OutputStream openOutputStream() throws IOException;
	
	public void addOnCloseListener(CloseListener listener);
	
	public void removeListener(CloseListener listener);
	
	public static interface CloseListener {
		public void onSocketClose(DeviceSocket socket);
	}
}
