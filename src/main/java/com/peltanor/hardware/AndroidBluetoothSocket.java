/*
 * Adapts an Android BluetoothSocket to the DeviceSocket interface. Stream, connect and state calls
 * pass straight to the wrapped socket, and close also notifies the registered close listeners. The
 * device object given at construction is returned only while the wrapped socket reports a
 * connection.
 */
package com.peltanor.hardware;

import android.bluetooth.BluetoothSocket;

import com.peltanor.platform.BluetoothDevice;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.provider.bluetooth.AndroidBluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Android specific Bluetooth Socket wrapper
 */
public class AndroidBluetoothSocket implements DeviceSocket {
  private BluetoothSocket delegate;
  
  /**
   * Keys are held weakly, so a listener with no other reference can drop out without
   * removeListener being called; the Boolean value carries no meaning.
   */
  private Map<CloseListener, Boolean> listeners = new WeakHashMap<DeviceSocket.CloseListener, Boolean>();
  
  private AndroidBluetoothDevice device;
  
  public AndroidBluetoothSocket(BluetoothSocket socket, AndroidBluetoothDevice device) {
    delegate = socket;
    this.device = device;
  }

  public InputStream openInputStream() throws IOException {
    return delegate.getInputStream();
  }
  
  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(delegate.getInputStream());
  }

  /**
   * The wrapped socket is closed first, so if that throws, no listener is notified. Listeners are
   * iterated over a copy of the key set, so one that removes itself in onSocketClose does not
   * disturb the loop.
   */
  public void close() throws IOException {
    delegate.close();
    for (CloseListener cl : new ArrayList<CloseListener>(listeners.keySet())) {
      cl.onSocketClose(this);
    }
  }

  public OutputStream openOutputStream() throws IOException {
    return delegate.getOutputStream();
  }
  
  public DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(delegate.getOutputStream());
  }

  /**
   * Skips the connect call when the wrapped socket already reports a connection, so a repeated
   * call does not reconnect.
   */
  public void connect() throws IOException {
    if (!isConnected()) {
      delegate.connect();
    }
  }

  public boolean isConnected() {
    return delegate.isConnected();
  }

  /**
   * Returns null while disconnected, even though the device is still held.
   */
  public BluetoothDevice connectedDevice() {
    if (isConnected()) {
      return device;
    } else {
      return null;
    }
  }

  @Override
  public void addOnCloseListener(CloseListener l) {
    listeners.put(l, true);
    
  }

  @Override
  public void removeListener(CloseListener l) {
    listeners.remove(l);
  }

}
