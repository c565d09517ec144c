package adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the phone's Bluetooth host for ObdAdapter stand-ins under Robolectric, so that the app's
 * BluetoothProvider, AndroidBluetoothDevice and AndroidBluetoothSocket run on Robolectric's
 * BluetoothAdapter / BluetoothDevice / BluetoothSocket shadows and the adapter serves the streams
 * of the socket the app connects.
 *
 * A test declares the two shadows below and plugs an adapter in:
 *
 *   @Config(shadows = {AdapterHost.DeviceShadow.class, AdapterHost.SocketShadow.class})
 *   ...
 *   ObdAdapter adapter = new ObdAdapter();
 *   BluetoothDevice device = AdapterHost.plugIn(adapter);
 *   ... AdapterHost.reset() after the test.
 *
 * What Robolectric does not do is left to the test, through the methods below (broadcasts of
 * discovery, bonding, pairing and ACL), as a phone's Bluetooth stack would send them.
 */
public final class AdapterHost {

    private static final Map<String, ObdAdapter> ADAPTERS = new ConcurrentHashMap<>();
    /** Which adapter link each socket the app got is served by. */
    private static final Map<BluetoothSocket, ObdAdapter.Link> LINKS = new ConcurrentHashMap<>();

    private AdapterHost() {
    }

    /**
     * Puts the adapter in range: BluetoothAdapter.getRemoteDevice(its MAC) is a device with its
     * name that accepts a bond, and an RFCOMM socket to it reaches the adapter.
     */
    public static BluetoothDevice plugIn(ObdAdapter adapter) {
        ADAPTERS.put(adapter.macAddress(), adapter);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter host = Shadow.extract(bluetooth);
        host.setEnabled(true);
        if (bluetooth.getBondedDevices() == null) {
            host.setBondedDevices(new HashSet<BluetoothDevice>());
        }
        BluetoothDevice device = device(adapter);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(adapter.name());
        shadow.setCreatedBond(true);
        return device;
    }

    /** Takes the adapter out of range: the connection drops and new sockets fail to connect. */
    public static void unplug(ObdAdapter adapter) {
        ADAPTERS.remove(adapter.macAddress());
        adapter.disconnect();
    }

    /** The BluetoothDevice the phone sees for this adapter (the one getRemoteDevice returns). */
    public static BluetoothDevice device(ObdAdapter adapter) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adapter.macAddress());
    }

    /** Forgets all adapters (after a test). */
    public static void reset() {
        for (ObdAdapter adapter : ADAPTERS.values()) {
            adapter.shutdown();
        }
        ADAPTERS.clear();
        LINKS.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // The host's broadcasts (Robolectric sends none); the main looper delivers them.
    // ---------------------------------------------------------------------------------------------

    /** The phone's Bluetooth was switched on or off (BluetoothAdapter.enable/disable): the stack tells the apps. */
    public static void stateChanged() {
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        int previous = state == BluetoothAdapter.STATE_ON ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    public static void discoveryStarted() {
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    }

    /** The adapter answers an inquiry (after the app started discovery). */
    public static void found(ObdAdapter adapter) {
        BluetoothDevice device = device(adapter);
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, adapter.name()));
    }

    public static void discoveryFinished() {
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** The stack asks for the pairing PIN / confirmation of the bond the app requested. */
    public static void pairingRequest(ObdAdapter adapter) {
        send(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter))
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
    }

    /** The bond is made: the device is bonded, listed by getBondedDevices, and the change is broadcast. */
    public static void bonded(ObdAdapter adapter) {
        BluetoothDevice device = device(adapter);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = new HashSet<>();
        if (bluetooth.getBondedDevices() != null) {
            bondedDevices.addAll(bluetooth.getBondedDevices());
        }
        bondedDevices.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(bluetooth)).setBondedDevices(bondedDevices);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    public static void aclConnected(ObdAdapter adapter) {
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter)));
    }

    public static void aclDisconnected(ObdAdapter adapter) {
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter)));
    }

    private static void send(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // The sockets
    // ---------------------------------------------------------------------------------------------

    /**
     * An RFCOMM socket to device: served by its adapter when one is plugged in, otherwise one whose
     * connect() fails as it does out of range.
     */
    static BluetoothSocket rfcommSocket(BluetoothDevice device) {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        ObdAdapter adapter = ADAPTERS.get(device.getAddress());
        if (adapter == null) {
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
            try {
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            LINKS.put(socket, adapter.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()));
        }
        return socket;
    }

    /** The app closed its socket: the adapter's end of that connection goes too. */
    static void closed(BluetoothSocket socket) {
        ObdAdapter.Link link = LINKS.remove(socket);
        if (link != null) {
            link.close();
        }
    }

    /**
     * BluetoothDevice with the RFCOMM socket factories the app uses (Robolectric leaves the
     * insecure ones to the framework, and shares one socket among all devices in the secure one).
     */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return rfcommSocket(device);
        }

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return rfcommSocket(device);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
            return rfcommSocket(device);
        }
    }

    /** BluetoothSocket whose close() also ends the adapter's end of the connection. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Override
        @Implementation
        protected void close() throws IOException {
            super.close();
            closed(socket);
        }
    }
}
