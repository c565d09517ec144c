/*
 * Base class for a hardware device reached over a DeviceSocket, with subclasses supplying the
 * protocol and the handling of connect outcomes. A static cache, guarded by the class lock, lets a
 * new instance for the same connected device reuse the last protocol. connect() opens the socket
 * streams if needed, sets the credentials on the protocol and turns the protocol's ConnectResponse
 * into a future that subclasses complete or fail. A socket close calls disconnect, which shuts the
 * protocol, closes the socket and clears the cache.
 */
package com.peltanor.hardware.protocol;

import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.SettableFuture;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

public abstract class HardwareDevice implements AutomaticDevice, HardwareProtocol.ProtocolListener,
    DeviceSocket.CloseListener {

  private static final String TAG = HardwareDevice.class.getSimpleName();

  protected HardwareProtocol protocol;

  private DeviceSocket socket;

  /**
   * Shared by all instances and read and written only under the HardwareDevice.class lock.
   */
  private static DeviceSocket lastSocket = null;

  private static HardwareProtocol lastProtocol = null;

  public HardwareDevice(final DeviceSocket socket) {
    // For the same device, the protocol is reused and lastSocket is kept; otherwise protocol stays
    // null until setupTransport creates one.
    synchronized (HardwareDevice.class) {
      if (lastSocket != null &&
          lastSocket.connectedDevice() != null &&
          lastSocket.connectedDevice().equals(socket.connectedDevice())) {
        protocol = lastProtocol;
      } else {
        lastSocket = socket;
      }
    }
    this.socket = socket;
    // Registers for close events so that a socket closing runs onSocketClose, which tears the
    // device down.
    this.socket.addOnCloseListener(this);
  }

  @Override
  public void onSocketClose(DeviceSocket socket) {
    // log level 3 is debug
    AutomaticLogManager.logWithMessage(3, TAG, "HardwareDevice::onSocketClose");
    disconnect();
  }

  @Override
  public void disconnect() {
    AutomaticLogManager.logWithMessage(3, TAG, "HardwareDevice::disconnect");
    if (protocol != null) {
      protocol.disconnect();
    }
    // The protocol is disconnected before the socket is closed, while its streams are still open.
    disconnectSocket();
  }

  public void disconnectSocket() {
    AutomaticLogManager.logWithMessage(3, TAG, "HardwareDevice::disconnectSocket");
    Exception e = new Exception();
    System.err.println("DisConnecting device ");
    e.printStackTrace();
    long start = System.currentTimeMillis();
    // The socket is closed only if still connected, but the instance and static references are
    // cleared either way; the nested lock on the same class is reentrant.
    synchronized (HardwareDevice.class) {
      if (socket != null && socket.isConnected()) {
        try {
          socket.removeListener(this);
          socket.close();
          socket = null;
        } catch (IOException ie) {
          AutomaticLogManager.logWithMessage(3, TAG, ie.getMessage());
        }
      }
      socket = null;
      synchronized (HardwareDevice.class) {
        lastSocket = null;
        lastProtocol = null;
      }
      if (protocol != null) {
        protocol.removeListener(this);
        protocol = null;
      }
    }
  }

  @Override
  public boolean isConnected() {
    // Both objects must exist and report connected; after disconnectSocket this returns false.
    return protocol != null && socket != null && protocol.isConnected()
        && socket.isConnected();
  }

  HardwareProtocol protocol() {
    return protocol;
  }

  public DeviceSocket socket() {
    return socket;
  }

  protected abstract void connectComplete(SettableFuture<AutomaticDevice> future);

  protected abstract void connectFailed(
    SettableFuture<AutomaticDevice> future, String errorMessage, boolean ignore);

  protected abstract HardwareProtocol createProtocol(InputStream in, OutputStream out);

  @Override
  public ListenableFuture<AutomaticDevice> connect(
      Number uuid, byte[] privateKey, final String errorMessage) throws IOException {
    // Order matters: streams and protocol must exist before setConnectionParams and connect are
    // called on the protocol.
    if (!setupTransport()) {
      throw new IOException("Could not open the socket streams");
    }
    protocol.setConnectionParams(uuid, privateKey);
    final SettableFuture<AutomaticDevice> result = new SettableFuture<>();
    ListenableFuture<ConnectResponse> future = protocol.connect();

    if (future != null) {
      future.addListener(new SilentFutureListener() {

        @Override
        public void completed(Future future) {
          onConnectResponse((SilentFuture<ConnectResponse>) future);
        }

        public void onConnectResponse(SilentFuture<ConnectResponse> connectFuture) {
          ConnectResponse connectResponse = connectFuture.get();
          // An accepted response completes through the subclass; otherwise, when the device is not
          // ready, the socket is closed and dropped, and the ready flag is passed as
          // connectFailed's ignore argument.
          if (connectResponse.accepted) {
            connectComplete(result);
          } else {
            if (!connectResponse.ready) {
              try {
                socket.close();
                socket = null;
              } catch (IOException e) {
                AutomaticLogManager.logWithMessage(3, TAG, e.getMessage());
              }
            }
            connectFailed(result, errorMessage, connectResponse.ready);
          }
        }
      });
    } else {
      // If the protocol returns no future, the result is cancelled rather than left pending.
      result.cancel(true);
    }
    return result;
  }

  protected boolean setupTransport() {
    boolean success = true;
    // A new protocol is built when none exists or the socket is down; a protocol reused in the
    // constructor skips this. An IOException returns false, which connect turns into its own
    // IOException.
    if (protocol == null || !socket.isConnected()) {
      try {
        protocol = createProtocol(socket.openInputStream(), socket.openOutputStream());
        synchronized (HardwareDevice.class) {
          lastProtocol = protocol;
        }
        protocol.addListener(this);
      } catch (IOException ie) {
        success = false;
        AutomaticLogManager.logWithMessage(3, TAG, ie.getMessage());
      }
    }
    return success;
  }
}
