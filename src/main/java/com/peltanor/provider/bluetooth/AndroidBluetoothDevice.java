/*
 * Wraps a platform Bluetooth device and opens a Serial Port Profile RFCOMM connection to it off
 * the caller's thread. connect hands back a shared SettableFuture and queues connectSync on a
 * single-thread executor. connectSync makes up to four createSocket attempts at least two seconds
 * apart. createSocket tries an insecure service-record socket and, if that throws, a channel-1
 * socket obtained by reflection. Results are set, and failures cancel the future, on the main
 * looper. The cached socket and the future are shared by connect, connectSync and disconnect, and
 * equality, hashing and ordering all go by the device address.
 */
package com.peltanor.provider.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.peltanor.data.managers.LogManager;
import com.peltanor.hardware.AndroidBluetoothSocket;
import com.peltanor.platform.BluetoothDevice;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.util.ALog;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.SettableFuture;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AndroidBluetoothDevice implements BluetoothDevice, Comparable<AndroidBluetoothDevice> {

    private static final String DEVICE_METADATA_KEY = "com.peltanor.provider.bluetooth.AndroidBluetoothDevice.DeviceMetaData";

    // Serial Port Profile UUID
    public static final java.util.UUID RFCOMM_UUID = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String TAG = AndroidBluetoothDevice.class.getSimpleName();
    private final int MAX_RETRY_ATTEMPTS = 4;

    /**
     * Pending result shared by connect calls until it is done or cancelled. disconnect cancels it,
     * which also ends connectSync's retry loop.
     */
    private SettableFuture<DeviceSocket> future;
    /**
     * Cached open socket; while it is connected, connectSync returns it instead of connecting
     * again.
     */
    private DeviceSocket bluetoothSocket;
    private android.bluetooth.BluetoothDevice delegate;
    /**
     * Loaded for this address at construction, or created and saved if none is stored.
     */
    private BluetoothDeviceMetaData deviceMetaData;

    /**
     * One worker thread, so queued connectSync runs execute one after another and never overlap.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    public AndroidBluetoothDevice(android.bluetooth.BluetoothDevice delegate) {
        this.delegate = delegate;
        this.deviceMetaData = BluetoothDeviceMetaData.loadForAddress(getAddress(), null);
    }

    @Override
    public String getName() {
        // If delegate is null or getName throws, "Unknown" is returned; a null name from the
        // platform is returned as is.
        String name = "Unknown";

        try {
            if (delegate != null) name = delegate.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    @Override
    public String getAddress() {
        return delegate.getAddress();
    }

    public android.bluetooth.BluetoothDevice getBluetoothDevice() {
        return delegate;
    }

    @Override
    public ListenableFuture<DeviceSocket> connect() {

        // A still-pending future is reused, so several connect calls made before completion share
        // one result. Each call still queues its own connectSync run.
        if(future == null || future.isCancelled() || future.isDone()) {
            future = new SettableFuture<DeviceSocket>();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                ALog.logVerbose("Automatic", "AndroidBluetoothDevice::connect");
                connectSync();
            }
        });

        return future;
    }

    /**
     * Returns true only when a socket reports connected. The success result is posted to the main
     * looper, so the future may not be done yet when this returns.
     */
    private boolean createSocket(UUID uuid) {
        boolean ret = false;

        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            BluetoothSocket socket = null;
            try {
                ALog.logDebug("Name: " + delegate.getName() + " " + delegate.getAddress() + " " + delegate.getBondState());
                socket = delegate.createInsecureRfcommSocketToServiceRecord(RFCOMM_UUID);

                if (socket != null) {
                    // connect blocks until the link is up or throws IOException, which leads to
                    // the fallback below.
                    socket.connect();
                    ALog.logDebug("isConnected: " + socket.isConnected());

                    if(socket.isConnected()) {
                        bluetoothSocket = new AndroidBluetoothSocket(socket, this);
                        postResponse(future, bluetoothSocket);
                        ret = true;
                    }
                }
            } catch (IOException ex) {
                ALog.logDebug("Failed with " + ex.getClass().getSimpleName() + " " + ex.getStackTrace() + " " + ex.getMessage());

                // fall back to the hidden createInsecureRfcommSocket(int) method through reflection
                if (socket != null) {
                    ALog.logDebug("BT:Going to use fallback socket!");
                    Class<?> clazz = socket.getRemoteDevice().getClass();
                    Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                    BluetoothSocket fallbackSocket = null;

                    try {
                        // The method is looked up on the remote device's runtime class and called
                        // with channel 1. The first socket is closed before the second one is
                        // opened.
                        Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
                        Object[] params = new Object[]{1};

                        // lets close the old socket...
                        tryCloseNative(socket);

                        fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), params);

                        fallbackSocket.connect();
                        ALog.logDebug("isConnectedFallback: " + fallbackSocket.isConnected());

                        if(fallbackSocket.isConnected()) {
                            bluetoothSocket = new AndroidBluetoothSocket(fallbackSocket, this);
                            postResponse(future, bluetoothSocket);
                            ret = true;
                        } else {
                            tryCloseNative(fallbackSocket);
                        }
                    } catch (Exception ex2) {
                        ALog.logDebug("BT:fallback socket failure... " + ex2.getClass().getSimpleName() + " " + ex2.getStackTrace() + " " + ex2.getMessage());
                        tryCloseNative(fallbackSocket);
                    }
                }
            }
        } else {
            assert bluetoothSocket.isConnected() == false;
        }

        return ret;
    }

    /**
     * Renames the executor thread to the device address. The loop ends early on a connection or
     * when the future is cancelled. createSocket is skipped when the future is already done.
     */
    ListenableFuture<DeviceSocket> connectSync() {
        Thread.currentThread().setName(delegate.getAddress());

        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            boolean connected = false;
            long lastTimestamp = 0;

            int retryCount = MAX_RETRY_ATTEMPTS;
            while (retryCount > 0 && !connected && !future.isCancelled()) {
                ALog.logVerbose("Automatic", "AndroidBluetoothDevice::connectSync - " + String.valueOf(retryCount));

                // From the second attempt on, it sleeps so attempt starts are at least 2000 ms
                // apart. For example, an attempt that failed after 600 ms is followed by a 1400 ms
                // sleep; one that took longer than 2000 ms needs no sleep.
                if (retryCount !=  MAX_RETRY_ATTEMPTS) {
                    long delta = System.currentTimeMillis() - lastTimestamp;
                    final long MIN_TIMEOUT_MILLIS = 2000;

                    if (delta < MIN_TIMEOUT_MILLIS) {
                        long left = MIN_TIMEOUT_MILLIS - delta;
                        try {
                            // keep at least MIN_TIMEOUT_MILLIS between attempts
                            ALog.logInfo("connectSync: sleeping for " + String.valueOf(left));
                            Thread.sleep(left, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                lastTimestamp = System.currentTimeMillis();
                if (!future.isDone()) {
                    connected = createSocket(RFCOMM_UUID);
                }
                retryCount--;
            }

            // Only an unfinished, uncancelled future is failed, and failure is signalled by
            // cancelling it on the main looper. A future already cancelled, for example by
            // disconnect, is only logged.
            if (!connected && !future.isDone()) {
                if (!future.isCancelled()) {
                    postFailure(future);
                } else {
                    ALog.logInfo("connectSync: was cancelled");
                }
            }

        } else {

            // we were already connected so just return our cached socket.

            future.setResult(bluetoothSocket);
        }

        return future;
    }

    @Override
    public boolean isConnected() {
        return  bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    /**
     * Returns failed when there is no socket or close throws. It returns notConnected when a
     * socket exists but is down, and that socket is kept. It returns succeeded after closing and
     * dropping a live socket. The pending future is cancelled unless close threw.
     */
    @Override
    public DisconnectStatus disconnect() {

        DisconnectStatus status = DisconnectStatus.failed;

        try {
            if(bluetoothSocket != null) {
                if(isConnected()) {
                    bluetoothSocket.close();
                    bluetoothSocket = null;
                    status = DisconnectStatus.succeeded;
                } else {
                    status = DisconnectStatus.notConnected;
                }
            }

            if (future != null) {
                future.cancel(true);
            }

        } catch(IOException ex) {
            ALog.logDebug("Failed with " + ex.getClass().getSimpleName());
        }

        return status;
    }

    /**
     * Hash, equality and ordering all use the exact address string, so they agree with one
     * another.
     */
    @Override
    public int hashCode() {
        return delegate.getAddress().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof  AndroidBluetoothDevice) {
            return ((AndroidBluetoothDevice)obj).delegate.getAddress().equals(delegate.getAddress());
        }

        return  false;
    }

    DeviceSocket socket() {
        return bluetoothSocket;
    }

    @Override
    public int compareTo(AndroidBluetoothDevice another) {
        return this.delegate.getAddress().compareTo(another.delegate.getAddress());
    }

    @Override
    public String toString() {
        String address = delegate.getAddress();

        String name = null;

        try {
            name = delegate.getName();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Address and name are joined without a separator, and either may be absent.
        return (address != null ? address : "")
                + (name != null ? name : "") + " Classic Device";
    }

    /**
     * Failure reaches listeners as a cancellation on the main looper, not as an error value.
     */
    private void postFailure(final Future future) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.getInstance().logMessage("Bluetooth connect failed");
                future.cancel(true);
            }
        });
    }

    /**
     * Setting the result on the main looper means completion callbacks run there.
     */
    private <V> void postResponse(final SettableFuture<V> future, final V result) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                future.setResult(result);
            }
        });
    }

    /**
     * The descriptor is read before close so its number is still known afterwards. Only a socket
     * that is not connected is closed. On API 19, a positive descriptor is also passed to the
     * native closeFd.
     */
    private void tryCloseNative(BluetoothSocket s) {
        int nativeFd = grabUnderlyingFDFromSocket(s);
        if (s != null && !s.isConnected()) {
            try {
                s.close();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && nativeFd > 0) {
                    int closeRetVal = closeFd(nativeFd);
                    ALog.logInfo("Native close fd " + nativeFd + " returns: " + closeRetVal);
                }
            } catch (IOException inner) {
                ALog.logDebug("tryCloseNative() failed with " + inner.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reads the private "mPfd" field by reflection. It returns -1 for a null socket or on any
     * failure, such as a missing field or a null descriptor object.
     */
    private int grabUnderlyingFDFromSocket(BluetoothSocket socket) {

        int nativeFd = -1;

        if (socket != null) {

            try {

                Class<?> socketClass = socket.getClass();
                Field nativeFdField = socketClass.getDeclaredField("mPfd");
                nativeFdField.setAccessible(true);
                ParcelFileDescriptor nativeFdObj = (ParcelFileDescriptor) nativeFdField.get(socket);

                nativeFd = nativeFdObj.getFd();

            } catch (Exception e) {

                ALog.logDebug("Couldn't grab underlying FD: " + e.getClass().getSimpleName());

            }

        }


        return nativeFd;

    }

    static {
        // Loaded when the class is initialised; closeFd is bound to this library, and a missing
        // library makes class initialisation fail.
        System.loadLibrary("Automatic");
    }
    public native int closeFd(int fd);
}
