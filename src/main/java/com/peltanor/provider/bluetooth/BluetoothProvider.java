/*
 * Connects the phone to known adapter devices ("Links") over classic Bluetooth. It tracks which
 * system-bonded devices look like ours, then forward-connects or pairs to stored MAC addresses
 * through a priority queue. It can also run a server thread that accepts reverse connections. Each
 * instance registers a BroadcastReceiver for adapter and device intents and subscribes to the
 * shared Otto bus, so most work is driven by system broadcasts and hardware events. The bondQueue,
 * guarded by queueLock, holds one sequence of pair/connect tasks: connectToKnownLinks fills it,
 * attemptConnect starts the head, and updateConnectOrPairQueue finishes it on success or fails
 * over to the next entry. A connected socket ends in handleSocketConnected, while disconnect and
 * failure events stop the accept thread and schedule a fresh listen four seconds later.
 */
package com.peltanor.provider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.exceptions.AutomaticBluetoothException;
import com.peltanor.exceptions.NullKeystoreException;
import com.peltanor.hardware.AndroidBluetoothSocket;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.provider.AbstractProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.util.ALog;
import com.peltanor.util.Hex;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.MainThreadRunnable;
import com.peltanor.util.SettableFuture;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provider events go out through the inherited postEvent, and some events are posted to the shared
 * EventBus directly. Which route an event takes is fixed per call site, so subscribers must listen
 * where each one is posted.
 */
public class BluetoothProvider extends AbstractProvider {

    /**
     * Holds the instance built by the first getInstance call, which every later getInstance call
     * returns.
     */
    private static BluetoothProvider instance = null;

    private static final long connectTimeoutMillis = TimeUnit.SECONDS.toMillis(25);

    /**
     * Compared as a string against a device's SDP UUIDs in both confidence checks. A match raises
     * a device whose name already looks like ours from possible to yes.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Service record UUID that AcceptThread listens under. A Link reverse-connecting must request
     * this UUID to reach serverSocket.accept().
     */
    public static final UUID automaticServiceUuid = UUID.fromString("22f419c0-b3b6-11e4-a2ad-0002a5d5c51b");

    /**
     * When true, onDeviceFound asks for an SDP UUID fetch instead of calling onDeviceDiscovered.
     * With the false default, accepted devices are reported right away.
     */
    static boolean fetchUuidsOnFound = false;

    /**
     * Read only by handleSocketConnected. With debugLoggingEnabled set, an unknown device may use
     * the setup LinkInfo's key only while this is true and the MACs match.
     */
    public static Boolean setupInProgress = false;

    /**
     * Null on hardware without Bluetooth. Only isBluetoothEnabled, getLocalAddress and
     * ensureAcceptThread test it for null; the other methods call it directly.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // filter the discovered device by MAC address
    private String[] macFilter = null;

    /**
     * Natural ordering of BluetoothDeviceMetaData decides which entry peek returns, and that entry
     * is the task in flight. A non-empty queue means a connect-or-pair sequence is running.
     * Entries are removed by passing a fresh loadForAddress object for the same address, so
     * removal works only if metadata equality matches on the address.
     */
    private PriorityQueue<BluetoothDeviceMetaData> bondQueue = new PriorityQueue<>();
    /**
     * A ReentrantLock, because updateConnectOrPairQueue holds it while calling hasPendingTasks and
     * clearQueue, which lock it again. A non-reentrant lock would deadlock on those nested calls.
     */
    private final Lock queueLock = new ReentrantLock();

    /**
     * Records who last changed adapter power. The constructor and applyBluetoothState set it, and
     * the STATE_ON and STATE_OFF broadcasts set it to the user's value unless this class made that
     * change.
     */
    private PowerOwnership powerOwnership;

    /**
     * Moves idle to request in startDiscovery, request to request_active on
     * ACTION_DISCOVERY_STARTED, and back to idle on ACTION_DISCOVERY_FINISHED. onDeviceFound
     * mostly ignores results unless it is request_active, and cancelDiscovery refuses while it is
     * idle.
     */
    private DiscoveryModes discoveryMode = DiscoveryModes.idle;

    /**
     * System-bonded devices that loadBondedDevices graded as ours, keyed by the MAC string the
     * adapter reports. HashMap keys compare exactly, unlike the equalsIgnoreCase checks used
     * elsewhere, so lookups need the same letter case as getAddress.
     */
    private Map<String, AndroidBluetoothDevice> bondedDevices = Collections.synchronizedMap(new HashMap<String, AndroidBluetoothDevice>());

    /**
     * Devices onDeviceFound has already reported during the current scan. It is cleared on
     * ACTION_DISCOVERY_FINISHED, so a device that is not bonded is reported at most once per scan.
     */
    private Map<String, BluetoothDevice> acceptedDevices = Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());

    // bluetooth state changes
    private BluetoothListener bluetoothListener = new BluetoothListener();

    // listening thread
    private AcceptThread mAcceptThread;

    /**
     * While true, startServerThread refuses to listen and startConnectingToKnown also queues
     * reverse-connect Links for forward connection. Every DeviceConnectedEvent clears it again.
     */
    private boolean reverseConnectDisabled = false;

    private boolean requestedState;

    /**
     * Set by handleSocketConnected and cleared by disconnect events and by non-nack failure
     * events. While true, no new accept thread starts, and late connect futures do not report
     * failed_to_connect.
     */
    private boolean socketConnected = false;

    /**
     * Main-looper handler used only by scheduleListenRetry. It must exist before the constructor
     * calls startListening, because a failed listen posts its retry here.
     */
    private Handler handler;

    /**
     * Counts consecutive ACL disconnects of known Links. Connect and disconnect events reset it,
     * and so does reaching the unpair threshold.
     */
    private int aclDisconnectCount = 0;
    /**
     * With 40, onAclDisconnected logs at counts 10, 20, 30 and 40, and on the 40th disconnect it
     * also removes the bond and resets the count.
     */
    private static final int ACL_DISCONNECT_UNPAIR_THRESHOLD = 40;

    //==============================================================================================
    // Initialization
    //==============================================================================================

    public static BluetoothProvider getInstance() {
        if (instance == null) {
            // Building the instance registers the broadcast receiver and the bus subscription, so
            // this is the point where the provider starts reacting to events.
            instance = new BluetoothProvider();
        }

        return instance;
    }

    /**
     * Order matters: the receiver and power state come first, then the handler, then bus
     * registration, and listening last. startListening may schedule a retry on the handler.
     */
    public BluetoothProvider() {
        // Covers adapter power, discovery start and finish, ACL connect and disconnect, found
        // devices, bond changes and pairing requests. Every action is dispatched in
        // BluetoothListener.onReceive.
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // Registered on the application context, so the receiver's lifetime is not tied to any
        // activity.
        AutomaticApplication.getAppContext().registerReceiver(bluetoothListener, bluetoothFilter);

        // Seeds the user's Bluetooth state from the adapter before any broadcast arrives.
        UserInfo.getInstance().userBluetoothState = isBluetoothEnabled();

        // Bonded devices are loaded only when the adapter is on; otherwise the later STATE_ON
        // broadcast loads them.
        if (isBluetoothEnabled()) {
            setPowerOwnership(PowerOwnership.already_on);
            loadBondedDevices();
        } else {
            setPowerOwnership(PowerOwnership.it_was_off_when_we_started);
        }

        // Created before startListening, because a listen failure inside it goes through
        // scheduleListenRetry, which posts on this handler.
        handler = new Handler(Looper.getMainLooper());

        // Registers the @Subscribe methods below with the shared Otto bus.
        EventBus.getSharedBus().register(this);

        // Starts the reverse-connect server thread if any Link supports it. If the adapter is off,
        // startServerThread asks for it to be turned on and STATE_ON restarts listening.
        startListening();
    }

    //==============================================================================================
    // Interface methods
    //==============================================================================================

    public boolean isBluetoothEnabled() {
        // Reports false when the device has no Bluetooth adapter.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }

    public void requestBluetoothState(boolean state) {
        // Goes through enableBluetooth, so the override is never used. Turning on may therefore be
        // declined when the user manages Bluetooth themselves.
        enableBluetooth(state);
    }

    //==============================================================================================
    // Events
    //==============================================================================================

    @Subscribe
    public void onDeviceDisconnectedEvent(HardwareEvents.DeviceDisconnectedEvent event) {
        ALog.logInfo("BT provider::onDeviceDisconnectedEvent() is called");
        // Clearing socketConnected lets startServerThread start a new accept thread. The
        // disconnect streak resets, and listening restarts four seconds later through
        // stopAcceptThreadAndRetry.
        socketConnected = false;
        aclDisconnectCount = 0;

        stopAcceptThreadAndRetry(true);
    }


    @Subscribe
    public void onDeviceConnectFailedEvent(HardwareEvents.DeviceConnectFailedEvent event) {
        ALog.logInfo("BT provider::onDeviceConnectFailedEvent() is called, isNack: " + event.isNack);

        // A nack failure goes to handleFirmwareUpgradeFailure and leaves socketConnected and the
        // accept thread alone. Any other failure clears the flag and relistens after four seconds.
        if (!event.isNack) {
            socketConnected = false;
            stopAcceptThreadAndRetry(true);
        } else {
            // nack case
            handleFirmwareUpgradeFailure(event);
        }

    }

    @Subscribe
    public void onBluetoothDeviceDisconnectedEvent(ProviderEvents.BluetoothDeviceDisconnectedEvent event) {
        // Posted by disconnectDevice after a successful disconnect. It only clears the flag, so
        // later connect results and accept threads are no longer blocked; it does not restart
        // listening.
        socketConnected = false;
    }

    @Subscribe
    public void onDeviceConnectedEvent(HardwareEvents.DeviceConnectedEvent event) {
        // A successful connect turns reverse connect back on, ends the ACL disconnect streak, and
        // closes the accept thread, since a Link is now connected.
        reverseConnectDisabled = false;
        aclDisconnectCount = 0;

        stopAcceptThread();

        // Remember the Link MAC address under the PIN the user entered during setup.
        SharedPreferences prefs = Utils.getDefaultPrefs();
        // The stored setup PIN is used as the preference key and the Link's MAC as the value, so
        // each PIN maps to the last MAC that connected while it was stored. With no PIN stored,
        // nothing is written.
        String pin = prefs.getString("setup_security_pin", "");
        if (pin != null && !pin.isEmpty()) {
            prefs.edit().putString(pin, event.device().macAddress()).apply();
        }

        // store the firmware version of the connected device
        if (event.device().macAddress() != null && event.device().macAddress().length() > 0) {
            updateLinkVersion(event.device().macAddress(), event.device().firmwareVersion());
        }

    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    /**
     * The user has asked to turn Bluetooth on or off
     *
     * @return true if successful
     */
    public boolean applyBluetoothState(boolean enabled, boolean usingOverride) {
        // Turning on enables the adapter only if the user lets the app manage Bluetooth or the
        // override is set. enable() is asynchronous, so true means the request was made, and
        // BluetoothEnabledEvent follows from the STATE_ON broadcast.
        boolean ok;
        ALog.logInfo("BT::enableBluetooth: " + String.valueOf(enabled) + " current state : " + powerOwnership.toString());
        if (enabled) {
            boolean isAdapterEnabled = bluetoothAdapter.isEnabled();
            if (!isAdapterEnabled) {
                if (UserInfo.getInstance().letAutomaticManageBluetooth || usingOverride) {
                    setPowerOwnership(PowerOwnership.we_turned_on);
                    bluetoothAdapter.enable();
                    this.requestedState = enabled;
                    ok = true;
                } else {
                    LogManager.getInstance().logMessage("Error: Not turning on Bluetooth b/c user is managing it themselves.");
                    ok = false;
                }
            } else {
                // Already on: report it right away
                EventBus.getSharedBus().post(new ProviderEvents.BluetoothEnabledEvent());
                // Posting here, as well as on STATE_ON, means callers waiting for
                // BluetoothEnabledEvent get it whether or not the adapter had to be turned on.
                ok = true;
            }
        } else {
            // When turning off, the accept thread stops first. A pending sequence ends with
            // bluetooth_turned_off, which cancels pairing of the head device, posts
            // ConnectToKnownFailed and empties the queue.
            stopAcceptThread();
            if (hasPendingTasks()) {
                updateConnectOrPairQueue(null, BondingOrConnectingState.bluetooth_turned_off);
            }

            if (bluetoothAdapter.isEnabled()) {
                // cancelDiscovery only stops a scan this class started; a scan from elsewhere
                // keeps running.
                cancelDiscovery();

                // With the override, ownership becomes we_turned_off so the STATE_OFF broadcast
                // does not mark it as the user's doing. Without it, the adapter stays on and only
                // the bonded devices are disconnected.
                if (usingOverride) {
                    setPowerOwnership(PowerOwnership.we_turned_off);
                    bluetoothAdapter.disable();
                    this.requestedState = enabled;
                    return true;
                } else {
                    for (AndroidBluetoothDevice bt : bondedDevices.values()) {
                        disconnectDevice(bt);
                    }
                }
            }
            ok = true;
        }

        return ok;
    }

    /**
     * The user has asked to turn Bluetooth on or off
     *
     * @return true if successful
     */
    public boolean enableBluetooth(boolean enabled) {
        // Never uses the override. Turning off therefore only disconnects bonded devices, and
        // turning on depends on letAutomaticManageBluetooth.
        return applyBluetoothState(enabled, false);
    }


    /**
     * begin scanning
     */
    public boolean startDiscovery() {
        boolean ok;

        // Discovery is refused while a pair/connect sequence is queued. The AssertionError is only
        // printed, not thrown, and false is returned.
        if (hasPendingTasks()) {
            (new AssertionError("We should not start discovery if still pairing / connecting")).printStackTrace();
            ok = false;
        } else if (!bluetoothAdapter.isDiscovering()) {
            ALog.logInfo("BT::startDiscovery");
            // startDiscovery() only requests the scan. discoveryMode becomes request_active when
            // ACTION_DISCOVERY_STARTED arrives, and only then does onDeviceFound process results.
            if (bluetoothAdapter.startDiscovery()) {
                discoveryMode = DiscoveryModes.request;
                ALog.logInfo("BT::startDiscovery - ok!");
                ok = true;
            } else {
                ALog.logInfo("BT::startDiscovery - failed to activate discovery?!!");
                ok = false;
            }
        } else {
            ALog.logInfo("BT::startDiscovery - already discovering?!");
            // A scan that is already running counts as success even if this class did not start
            // it, and discoveryMode is left unchanged.
            ok = true;
        }

        return ok;
    }

    /**
     * cancel scanning
     */
    public boolean cancelDiscovery() {
        boolean ok;

        if (bluetoothAdapter.isDiscovering()) {
            ALog.logInfo("BT::cancelDiscovery");
            // Only a scan this class requested is cancelled. discoveryMode returns to idle later
            // through ACTION_DISCOVERY_FINISHED, and only from request_active.
            if (discoveryMode != DiscoveryModes.idle) {
                bluetoothAdapter.cancelDiscovery();
                ok = true;
            } else {
                ALog.logInfo("BT::cancelDiscovery - can't cancel a discovery we didn't start!");
                ok = false;
            }
        } else {
            ALog.logInfo("BT::cancelDiscovery - not discovering!");
            ok = false;
        }

        return ok;
    }


    /**
     * Connect To Known Devices
     */
    public void connectToKnownLinks(final boolean fromMain) {

        ALog.logInfo("BT::connectToKnown");

        // The MACs of the stored LinkInfos drive the whole connect, so an empty set never queues
        // anything.
        Set<String> macs = LinkInfoManager.getInstance().getMacAddresses();

        if (macs.size() == 0) {

            // No LinkInfos yet; this is not an error here
            if (AutomaticApplication.debugLoggingEnabled) {
                // With debugLoggingEnabled set, an empty set returns without logging or notifying.
                return;
            }

            // Before LinkInfoManager finishes its initial load, an empty set is expected and
            // ignored. After it, a missing LinkInfo is logged, sent to Crashlytics, and shown to
            // the user as a notification to rerun setup.
            if (!LinkInfoManager.initialLoadDone) {
                // The LinkInfos are not loaded yet
            } else {
                Crashlytics.logException(new NullKeystoreException("Tried to connect to known, but no LinkInfo could be found!"));
                ALog.logInfo("Fatal Error: NullKeystoreException: Tried to connect to known, but no LinkInfo could be found!");
                NotificationManager.showSetupRerunNotification();
            }
        } else if (bluetoothAdapter.isEnabled()) {
            // Calls with fromMain skip forward-connecting when the last connected Link
            // reverse-connects. Other callers restart listening first, so a reverse connection can
            // still arrive while forward connects run.
            if (fromMain) {
                // Don't forward-connect if the last connected Link is a reverse-connect one
                if (LinkInfoManager.isReverseConnect(LinkInfoManager.lastConnectedLinkInfo)) {
                    return;
                }
            } else {
                startListening();
            }


            // While reverse connect is enabled, don't forward-connect if all Links reverse-connect
            boolean canConnect = true;
            // With reverse connect enabled and every Link reverse-connecting, nothing is queued
            // and the accept thread is the only path. After disableReverseConnect, every Link is
            // forward-connected.
            if (!reverseConnectDisabled) {
                if (LinkInfoManager.allLinksReverseConnect()) {
                    canConnect = false;
                }
            }

            if (canConnect) {
                startConnectingToKnown(macs);
            }

        } else {
            ALog.logInfo("Bluetooth Adapter not enabled--not attempting to connect");
        }
    }

    /**
     * Start a sequence of tasks (pairs and connects) on a list of bluetooth addresses which aims
     * to connect one of the addresses.
     * There can be only one task sequence at a time; it is finished when the queue is empty.
     *
     * @param btAddresses A list of bluetooth addresses of the known devices.
     */
    public void startConnectingToKnown(Set<String> btAddresses) {
        ALog.logInfo("BT::startTryingToConnectToKnownDevices");

        // Only one sequence may run. A non-empty queue means the last one has not yet reached
        // success or final failure in updateConnectOrPairQueue.
        if (hasPendingTasks()) {
            (new AssertionError("We can't start connecting if we didn't complete the last one")).printStackTrace();
            return;
        }

        try {
            queueLock.lock();

            // Refreshes bondedDevices first, so attemptConnect connects rather than pairs for each
            // device the system already bonds.
            loadBondedDevices();

            for (String btAddr : btAddresses) {

                // An empty MAC means the local LinkInfos are incomplete. A server refetch is
                // started and the entry is skipped, while the other addresses are still queued.
                if (btAddr == null || btAddr.length() == 0) {

                    LinkInfoManager.getInstance().fetchLinkInfoFromServer();
                    ALog.logFatal("Mac address returned null or empty!");

                } else {
                    // A null action gives the stored metadata for this address, whose ordering in
                    // bondQueue decides which known Link is tried first.
                    BluetoothDeviceMetaData metaData = BluetoothDeviceMetaData.loadForAddress(btAddr, null);

                    ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(btAddr);

                    // Reverse-connect Links are queued only after reverse connect has been
                    // disabled; otherwise they are left to the accept thread.
                    if (reverseConnectDisabled || !LinkInfoManager.hasFeature(info, DeviceFeatures.REVERSE_CONNECT)) {
                        bondQueue.add(metaData);
                        ALog.logInfo("BT::Adding to connectOrPairQueue: " + btAddr + " (lastConnectTime " + metaData.timestamp + ")");
                    } else {
                        ALog.logInfo("Warning: Not attempting to forward-connect to " + btAddr + " because it is a reverse-connect link.");
                    }
                }
            }
        } finally {
            // Logged in finally, so the queue size is reported and the lock released even if
            // loading or queuing throws.
            ALog.logInfoWithDetail("ConnectPairQueue size: " + bondQueue.size(), describeQueue());
            queueLock.unlock();
        }

        // Only the head is started. The other entries wait until updateConnectOrPairQueue fails
        // over to them.
        if (!bondQueue.isEmpty()) {
            attemptConnect(bondQueue.peek().address);
        } else {
            ALog.logInfo("ConnectPairQueue was empty, so not connecting.");
        }
    }

    /**
     * Starts the task for one address and returns whether an asynchronous result is now pending.
     * It returns true after a bond request is accepted or a connect starts. It returns false when
     * the bond request fails, when a FW 1.x upgrade Link is unpaired instead, or on any exception.
     * updateConnectOrPairQueue drops entries that return false.
     */
    private boolean attemptConnect(String addr) {
        try {
            AndroidBluetoothDevice btDevice = bondedDevices.get(addr);
            if (btDevice == null) {
                // not a bonded device, pair
                ALog.logInfo("BT::Potential Legacy device found (mac: " + addr + "): Attempting to pair");
                BluetoothDevice legacyDevice;
                // getRemoteDevice builds a device object for any valid MAC, even one never seen,
                // so pairing can be tried on an unbonded Link. An invalid MAC throws, and the
                // catch below turns that into false.
                legacyDevice = bluetoothAdapter.getRemoteDevice(addr);
                boolean result = pairWithDevice(legacyDevice);
                return result;
            } else {
                // already bonded, connect unless a FW 1.x upgrade needs a fresh pairing
                ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(addr);
                // A Link flagged for the FW 1.x upgrade is unbonded rather than connected. The
                // BOND_NONE broadcast for the head entry then connects it through its
                // bondedDevices entry.
                if (info != null && info.flagFW1Upgrade) {
                    unpairDevice(info.macAddress);
                    return false;
                }

                connectDevice(btDevice);

                return true;
            }
        } catch (Exception e) {
            (e).printStackTrace();
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * if the bluetooth device is already paired
     *
     * @param device
     * @return true, exist in android bond list, indicates a paired device; false, otherwise
     */
    public boolean isAlreadyPaired(BluetoothDevice device) {
        // Checks the system bond list, not bondedDevices, so bonds that loadBondedDevices graded
        // as not ours also count. MAC case is ignored.
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
            if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                ALog.logInfo("Device " + d.getAddress() + " is already paired!");
                return true;
            }
        }

        ALog.logInfo("Device " + device.getAddress() + " was not paired according to the system.");
        return false;
    }

    /**
     * Removes the system bond of the device with the given address via reflection.
     */
    private void unpairDevice(String macAddr) {
        // Keeps the last bonded device matching the MAC, ignoring case. If there is none, the
        // failure is logged and reported to Crashlytics.
        BluetoothDevice target = null;
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
            if (d.getAddress().equalsIgnoreCase(macAddr)) {
                target = d;
            }
        }

        if (target == null) {
            ALog.logInfo("Fatal Error: Could not programmatically unpair!");
            Crashlytics.logException(new AutomaticBluetoothException("Couldn't programmatically unpair!"));
        } else {
            try {
                // removeBond is invoked by reflection and its result is not checked. The bond
                // removal itself is reported later as a BOND_NONE broadcast.
                target.getClass().getMethod("removeBond", (Class[]) null).invoke(target, (Object[]) null);
                ALog.logInfo("Successfully unpaired " + target.getAddress());
            } catch (Exception e) {
                (e).printStackTrace();
                ALog.logInfo("Fatal Error: Could not programmatically unpair!");
                Crashlytics.logException(new AutomaticBluetoothException("Couldn't programmatically unpair!"));
            }
        }
    }

    private void cancelPairingFor(String macAddr) {
        try {
            // Only an address missing from bondedDevices can have a bond process to cancel; a
            // bonded address is just logged.
            if (bondedDevices.get(macAddr) == null) {
                ALog.logInfo("BT::Cancelling pairing for " + macAddr);
                cancelPairWithDevice(bluetoothAdapter.getRemoteDevice(macAddr));
            } else {
                ALog.logInfo("BT::No device to stop pairing for! " + macAddr);
            }
        } catch (Exception e) {
            (e).printStackTrace();
        }
    }

    /**
     * Replaces the address's queue entry with a pairing action before requesting the bond, so
     * broadcasts see pairing at the head. createBond only starts bonding, so true means the
     * request was accepted. The outcome arrives through bond-state, pairing-request and ACL
     * broadcasts.
     */
    private boolean pairWithDevice(BluetoothDevice device) {
        ALog.logInfo("BT:pairWithDevice: " + device.getName() + " " + device.getAddress());

        queueLock.lock();
        // Removing and re-adding replaces any existing entry for the address instead of leaving
        // two, provided metadata equality matches on the address.
        bondQueue.remove(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), null));
        bondQueue.add(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), BluetoothDeviceMetaData.DeviceAction.pairing));
        Arrays.sort(bondQueue.toArray());
        queueLock.unlock();

        boolean result = createBond(device);
        ALog.logInfo("BT:pairWithDevice result: " + (result ? "ok" : "failed"));
        // The failure is reported here, but the queue entry stays; each caller decides whether to
        // drop it.
        if (!result) {
            postEvent(new ProviderEvents.BluetoothDevicePairFailedEvent(device));
        }
        return result;
    }

    private void cancelPairWithDevice(BluetoothDevice device) {
        ALog.logInfo("BT:cancelPairWithDeviceInternal: " + device.getName() + " " + device.getAddress());
        boolean result = cancelBond(device);
        ALog.logInfo("BT:cancelPairWithDeviceInternal result: " + (result ? "ok" : "failed"));
    }


    /**
     * Pairs a single device outside a known-Link sequence and is refused while a sequence runs. If
     * the bond request fails, the entry pairWithDevice just added is removed, so the queue is
     * empty again.
     */
    public void pairDevice(BluetoothDevice device) {
        if (hasPendingTasks()) {
            (new AssertionError("We can't start pairing to a single device in this state")).printStackTrace();
        } else if (!pairWithDevice(device)) {
            assertSuccess(bondQueue.remove(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), null)));
        }
    }

    /**
     * Connects to the device, or returns its socket if it is already connected.
     */
    public ListenableFuture<DeviceSocket> connectDevice(final com.peltanor.platform.BluetoothDevice device) {
        ListenableFuture<DeviceSocket> result;
        ALog.logInfo("BT::connect");

        // An already connected device gets a completed future holding its current socket. No queue
        // entry or listener is added.
        if (device.isConnected()) {
            ALog.logInfo("BT::connect - already connected?!! Error");
            SettableFuture<DeviceSocket> future = new SettableFuture<DeviceSocket>();
            future.setResult(((AndroidBluetoothDevice) device).socket());
            result = future;

        } else {
            try {
                queueLock.lock();
                // The entry is re-added with the connecting action, so the ACL handler will not
                // treat a drop of this device as a finished pairing.
                bondQueue.remove(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), null));
                bondQueue.add(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), BluetoothDeviceMetaData.DeviceAction.connecting));
                Arrays.sort(bondQueue.toArray());
            } finally {
                queueLock.unlock();
            }

            // connect() is asynchronous. Both listeners below post their work to the main looper,
            // so the queue update and handleSocketConnected run there.
            result = ((AndroidBluetoothDevice) device).connect();

            // Classifies the outcome: a connected socket goes to handleSocketConnected, while a
            // null future, a null socket or an unconnected socket counts as failure.
            result.addListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleConnectResult((SilentFuture<DeviceSocket>) future);
                }

                public void handleConnectResult(final SilentFuture<DeviceSocket> future) {

                    Handler h = new Handler(Looper.getMainLooper());

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ALog.logInfo("BT::connect FUTURE LISTENER");
                            boolean status;
                            if (future == null) {
                                ALog.logInfo("BT::connect:completed FAIL1");
                                status = false;
                            } else if (future.get() == null) {
                                ALog.logInfo("BT::connect:completed FAIL2");
                                status = false;
                            } else if (future.get().isConnected()) {
                                ALog.logInfo("BT::connect:completed success!");
                                handleSocketConnected(device, future.get());
                                status = true;
                            } else {
                                ALog.logInfo("BT::connect:completed FAIL");
                                status = false;
                            }

                            // A failure advances the queue only if no socket has connected
                            // meanwhile, for example through a reverse connection accepted by
                            // AcceptThread.
                            if (!status && !socketConnected) {
                                updateConnectOrPairQueue(bluetoothAdapter.getRemoteDevice(device.getAddress()),
                                        BondingOrConnectingState.failed_to_connect);
                            }
                        }
                    });
                }
            });

            // This second listener also posts failed_to_connect to the main looper whenever the
            // future completes while socketConnected is false.
            result.addCompletionListener(new SilentFutureListener() {
                @Override
                public void completed(Future future) {
                    handleConnectFailure((SilentFuture<DeviceSocket>) future);
                }

                public void handleConnectFailure(SilentFuture<DeviceSocket> future) {

                    Handler h = new Handler(AutomaticApplication.getAppContext().getMainLooper());

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!socketConnected) {
                                updateConnectOrPairQueue(bluetoothAdapter.getRemoteDevice(device.getAddress()),
                                        BondingOrConnectingState.failed_to_connect);
                            }
                        }
                    });

                }
            });
        }

        return result;
    }

    /**
     * Handles a nack connect failure by adding the current user to the device built from the
     * global socket, using the Link's wrapped key decoded from hex. All bonded devices are then
     * disconnected ten seconds later. With no LinkInfo it returns silently. A missing socket or
     * device is logged and sent to Crashlytics.
     */
    private void handleFirmwareUpgradeFailure(HardwareEvents.DeviceConnectFailedEvent event) {
        String errorMsg = "Unknown";
        boolean hasError = false;
        if (AndroidHardwareDevice.socket != null) {
            AutomaticDevice device = AndroidHardwareDevice.getOrCreateDevice(AndroidHardwareDevice.socket);
            if (device != null) {
                // Get the LinkInfo
                ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(event.macAddress);
                if (info == null) {
                    ALog.logInfo("Firmware update 1.x: no LinkInfo stored for " + event.macAddress + ", not adding user.");
                    return;
                }
                ALog.logInfo("Attempting to add user (FW1 upgrade case)");
                device.addUser(UserInfo.getInstance().userId, Hex.fromHexString(info.wrappedKey));

                // Force a disconnect later
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable later = new Runnable() {
                    @Override
                    public void run() {
                        forceDisconnectAll();
                    }
                };
                handler.postDelayed(later, TimeUnit.SECONDS.toMillis(10));
            } else {
                errorMsg = "Firmware update 1.x failed!  Device was null when we tried to add user.";
                hasError = true;
            }
        } else {
            errorMsg = "Firmware update 1.x failed!  Socket was null when we tried to add user.";
            hasError = true;
        }

        if (hasError) {
            ALog.logInfo(errorMsg);
            Crashlytics.logException(new AutomaticBluetoothException(errorMsg));
        }
    }

    /**
     * force disconnect all bonded devices
     *
     * @return true if any device is disconnected
     */
    public boolean forceDisconnectAll() {
        // Every bonded device is tried even after one succeeds. result becomes true if at least
        // one disconnectDevice call reports success.
        boolean result = false;
        for (AndroidBluetoothDevice bt : bondedDevices.values()) {
            boolean status = disconnectDevice(bt);
            result = status ? true : result;
        }

        ALog.logInfo("BT:forceDisconnect: " + (result ? "Disconnected a device" : "No devices connected"));
        return result;
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    private void onDeviceDiscovered(BluetoothDevice device, LinkConfidence confidence) {
        // There are three outcomes. A bonded device with confidence yes is reported as already
        // paired, and an unbonded yes as discovered. A weaker device is reported as discovered
        // only if it passes macFilter, and a null filter passes every device.
        boolean isoldPairedDevice = bondedDevices.get(device.getAddress()) != null;
        ALog.logInfo("BT:onDeviceDiscovered " + device.getName() + " " + device.getAddress());

        if (isoldPairedDevice && confidence == LinkConfidence.yes) {
            ALog.logInfo("BT:onDeviceDiscovered - already paired");
            AndroidBluetoothDevice androidBluetoothDevice = bondedDevices.get(device.getAddress());
            postEvent(new ProviderEvents.BluetoothDevicePairedEvent(androidBluetoothDevice));
        } else if (confidence == LinkConfidence.yes) {

            postEvent(new ProviderEvents.BluetoothDeviceDiscoveredEvent(device));

        } else {
            boolean isOk;
            // The filter match ignores case and stops at the first hit. An empty filter array
            // rejects every device.
            if (macFilter != null) {
                boolean filtered = false;
                for (String mac : macFilter) {
                    if (device.getAddress().equalsIgnoreCase(mac)) {
                        filtered = true;
                        break;
                    }
                }
                isOk = filtered;
            } else {
                isOk = true;
            }

            if (!isOk) {
                ALog.logInfo("BT:onDeviceDiscovered - filtered out due to mac");
            } else {
                ALog.logInfo("BT:onDeviceDiscovered - valid new link! Blow the horn.");
                postEvent(new ProviderEvents.BluetoothDeviceDiscoveredEvent(device));
            }
        }
    }


    /**
     * Counts consecutive ACL disconnects of known Links graded possible or yes. Each tenth one is
     * logged and sent to Crashlytics. At the threshold the device leaves both bondedDevices and
     * the system bond list, and the count resets.
     */
    private void onAclDisconnected(BluetoothDevice device) {
        if (LinkInfoManager.getInstance().hasMacAddress(device.getAddress())) {
            LinkConfidence confidence = getLinkConfidenceLegacy(device, null);
            if (confidence == LinkConfidence.yes || confidence == LinkConfidence.possible) {
                aclDisconnectCount++;

                // Repeated ACL disconnects of a known Link: after too many, unpair it so the link can recover.
                if (aclDisconnectCount > 0 && aclDisconnectCount % 10 == 0) {
                    ALog.logInfo("Error: Got " + aclDisconnectCount + " ACL_DISCONNECTED events in a row!");
                    Crashlytics.logException(new AutomaticBluetoothException("Error: Got  " + aclDisconnectCount + " ACL_DISCONNECTED events in a row!"));
                }

                if (aclDisconnectCount >= ACL_DISCONNECT_UNPAIR_THRESHOLD) {
                    ALog.logDebug("Hit ACL_DISCONNECT_UNPAIR_THRESHOLD!  Programmatically unpairing.  Link should recover.");
                    aclDisconnectCount = 0;
                    // Programmatically un-pair
                    bondedDevices.remove(device.getAddress());
                    unpairDevice(device.getAddress());
                }
            }
        }
    }

    /**
     * if the bluetooth device requires pair
     *
     * @param macAddr the MAC address
     * @return true if the MAC address has a LinkInfo but is not among the bonded devices
     */
    private boolean needsPairing(String macAddr) {
        // A Link with a stored LinkInfo that is missing from bondedDevices needs pairing. The map
        // lookup is case-sensitive.
        boolean result = LinkInfoManager.getInstance().getLinkInfoByMacAddress(macAddr) != null
                && !bondedDevices.containsKey(macAddr);
        return result;
    }


    /**
     * Handles both ACTION_FOUND and ACTION_ACL_CONNECTED devices. It grades each device and
     * ignores it unless our scan is active, or unless debugLoggingEnabled is set and the device is
     * a known Link not graded no. Accepted devices are recorded before they are reported.
     */
    private void onDeviceFound(BluetoothDevice device) {
        if (device != null)
            ALog.logInfo("Found device: " + device.getName());
        LinkConfidence confidence = getLinkConfidence(device, null);

        // Both possible and yes count as good; a device graded no is dropped after logging.
        boolean good = LinkConfidence.no != confidence;

        // For example, an ACL_CONNECTED for a known Link with no scan running is processed only
        // with debugLoggingEnabled set and a grade other than no.
        if (discoveryMode != DiscoveryModes.request_active
                && !(AutomaticApplication.debugLoggingEnabled
                && LinkInfoManager.getInstance().hasMacAddress(device.getAddress()) && good)) {
            return;
        }

        // A bonded device stays good and is reported again on each sighting. An already-accepted
        // unbonded device is marked bad, so it is not reported twice in one scan.
        if (bondedDevices.containsKey(device.getAddress())) {
            ALog.logInfo("BT:BluetoothListener:ACTION_FOUND - candidate but already bonded! " + device.getAddress() + " " + device.getName());
        } else if (acceptedDevices.containsKey(device.getAddress())) {
            ALog.logInfo("BT:BluetoothListener:ACTION_FOUND - candidate but already accepted! " + device.getAddress() + " " + device.getName());
            good = false;
        } else {
            ALog.logInfo("BT:BluetoothListener:ACTION_FOUND " + (good ? "ok" : "bad") + " device " + device.getAddress() + " " + device.getName());
        }

        if (good) {
            acceptedDevices.put(device.getAddress(), device);

            // Gather the UUIDs of the device so we can make sure it is acceptable.
            if (fetchUuidsOnFound) {
                device.fetchUuidsWithSdp();
            } else {
                onDeviceDiscovered(device, confidence);
            }
        }
    }

    /**
     * Returns true only for a succeeded disconnect, which also posts
     * BluetoothDeviceDisconnectedEvent and so clears socketConnected. A failed disconnect is
     * logged; any other status is neither logged nor counted.
     */
    private boolean disconnectDevice(AndroidBluetoothDevice btDevice) {
        boolean result = false;
        com.peltanor.platform.BluetoothDevice.DisconnectStatus status = btDevice.disconnect();

        if (status == com.peltanor.platform.BluetoothDevice.DisconnectStatus.succeeded) {
            postEvent(new ProviderEvents.BluetoothDeviceDisconnectedEvent(btDevice));
            result = true;
        } else if (status == com.peltanor.platform.BluetoothDevice.DisconnectStatus.failed) {
            ALog.logInfo("BluetoothProvider::tryAndDisconnectDevice - failed to disconnect device: " + btDevice.getAddress() + " " + btDevice.getName());
        }
        return result;
    }


    /**
     * Reached from the connect future's main-looper post and from AcceptThread through
     * MainThreadRunnable. It ends any running sequence as connected, marks and publishes the
     * socket, and stores it in AndroidHardwareDevice.socket before building the hardware device
     * from it. The hardware device then connects with the right key.
     */
    private void handleSocketConnected(final com.peltanor.platform.BluetoothDevice btDevice, final DeviceSocket deviceSocket) {
        ALog.logInfo("Inside handleSocketConnected()");

        // For a reverse connect with no sequence queued, this does nothing, because
        // updateConnectOrPairQueue only acts while tasks are pending.
        updateConnectOrPairQueue(bluetoothAdapter.getRemoteDevice(btDevice.getAddress()), BondingOrConnectingState.connected);

        socketConnected = true;
        postEvent(new ProviderEvents.BluetoothDeviceConnectedEvent(deviceSocket));

        AndroidHardwareDevice.socket = deviceSocket;

        final AutomaticDevice autoDevice = AndroidHardwareDevice.getOrCreateDevice(deviceSocket);

        // Connect with the device if we know it
        if (LinkInfoManager.getInstance().isKnownDevice(btDevice)) {
            final ResponsesInternal.LinkInfo linfo = LinkInfoManager.getInstance().getLinkInfoByMacAddress(btDevice.getAddress());
            ALog.logInfo("BT:handleSocketConnected: Set AutomaticDevice.macAddress to be: " + autoDevice.macAddress());

            // Standard case.
            ALog.logInfo("Standard connect case");
            connectAutomaticDevice(autoDevice, LinkInfoManager.getInstance().getEncryptionKey(btDevice), btDevice, linfo);
        } else if (AutomaticApplication.debugLoggingEnabled) {
            // During setup, use the setup link info if it belongs to this device
            if (setupInProgress && LinkInfoManager.getSetupLinkInfo().macAddress != null
                    && LinkInfoManager.getSetupLinkInfo().macAddress.equalsIgnoreCase(btDevice.getAddress())) {
                connectAutomaticDevice(autoDevice, Hex.fromHexString(LinkInfoManager.getSetupLinkInfo().encryptionKey), btDevice, LinkInfoManager.getSetupLinkInfo());
            }
        } else {
            ALog.logInfo("BT:handleSocketConnected: No key store for device!");
            Crashlytics.logException(new AutomaticBluetoothException("Could not connect to adapter because we did not find a keystore or did not think we were in setup!"));
        }
    }

    /**
     * Connects the automatic device with the given key
     *
     * @param device     An automatic device that is connected over bluetooth
     * @param cryptoCode
     * @param btDevice
     * @param linkInfo
     */
    private void connectAutomaticDevice(final AutomaticDevice device, final byte[] cryptoCode,
                                        final com.peltanor.platform.BluetoothDevice btDevice, final ResponsesInternal.LinkInfo linkInfo) {
        // An IOException from the hardware connect becomes a non-nack DeviceConnectFailedEvent.
        // onDeviceConnectFailedEvent handles it by clearing socketConnected and relistening after
        // four seconds.
        try {
            device.connect(UserInfo.getInstance().userId, cryptoCode, btDevice.getAddress());
        } catch (IOException e) {
            postEvent(new HardwareEvents.DeviceConnectFailedEvent(null, btDevice.getAddress(), false));

        }
    }


    /**
     * Set pairing confirmation programmatically.
     */
    private boolean setPairingConfirmation(BluetoothDevice device) {
        // Confirms the pending pairing by reflection. Any exception yields false, including a
        // missing method or a null result that fails to unbox.
        ALog.logInfo("BT:setBluetoothPairingConfirmation " + device.getAddress() + " " + device.getName());

        boolean success;
        try {
            Class<?> buleDeviceClass = device.getClass();
            Method setPairingConfirmationMethod = buleDeviceClass.getMethod( //
                    "setPairingConfirmation", new Class[]{Boolean.TYPE});

            success = (Boolean) (setPairingConfirmationMethod.invoke(device, true));

        } catch (Exception e) {
            (e).printStackTrace();
            success = false;
        }

        ALog.logInfo("BT:setBluetoothPairingConfirmation " + (success ? "Success" : "Fail to set pairing confirmation."));
        return success;
    }

    /**
     * Interface to Android's Bluetooth setPin function
     * via Java Reflection
     */
    private boolean setPairingPin(BluetoothDevice device) {
        // The fixed PIN string converts to four UTF-8 bytes, inside the 1-to-16 byte range, so pin
        // is not null here.
        byte[] pin = convertPinToBytes("0000");

        ALog.logInfo("BT:setBluetoothPairingPin " + device.getAddress() + " " + device.getName());

        boolean success;
        try {
            Class<?> buleDeviceClass = device.getClass();
            Method setPinMethod = buleDeviceClass.getMethod( //
                    "setPin", new Class[]{byte[].class});

            // The PIN bytes go inside an explicit argument array, so setPin receives the whole
            // byte array as its single parameter.
            success = (Boolean) (setPinMethod.invoke(device, new Object[]{pin}));

        } catch (Exception e) {
            (e).printStackTrace();
            success = false;
        }

        ALog.logInfo("BT:setBluetoothPairingPin " + (success ? "Success" : "Fail to add the PIN."));
        return success;
    }

    /**
     * Converts a pin string to a UTF-8 byte array
     */
    private static byte[] convertPinToBytes(String pin) {
        // Returns null for a null PIN, an encoding failure, or a result outside 1 to 16 bytes. For
        // example, a 17-character ASCII PIN gives 17 bytes and so null.
        byte[] pinBytes = null;
        if (pin != null) {
            try {
                pinBytes = pin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ALog.logInfo("BT:convertPinToBytes - UTF-8 not supported?!?");
                return pinBytes;
            }

            if (pinBytes.length <= 0 || pinBytes.length > 16) {
                pinBytes = null;
            }
        }

        return pinBytes;
    }

    /**
     * Grades a device as no, possible or yes. A name matching one of the listed patterns gives
     * possible, and yes at once if its first two characters equal the stored setup PIN's. A
     * possible device is also raised to yes by the SDP UUID, and any non-null device whose MAC is
     * among the stored LinkInfos becomes yes.
     */
    private static LinkConfidence getLinkConfidenceLegacy(BluetoothDevice device, ParcelUuid[] uuids) {
        SharedPreferences prefs = Utils.getDefaultPrefs();
        String pin = prefs.getString("setup_security_pin", "");
        LinkConfidence confidence = LinkConfidence.no;
        String name = "";

        if (device != null) {
            name = device.getName();
        }

        if (device != null && name != null && (
                name.startsWith("Automatic")
                        || name.endsWith("Link2")
                        || name.endsWith("Link3")
                        || name.endsWith("Adapter")
                        || name.contains("-Automat"))) {
            confidence = LinkConfidence.possible;
            // For example, with a stored PIN starting "AB", a device named "AB Adapter" is yes,
            // while "CD Adapter" stays possible until the UUID or MAC checks.
            if (!pin.isEmpty() && name.charAt(0) == pin.charAt(0) && name.charAt(1) == pin.charAt(1)) {
                ALog.logInfo("Success: PIN prefix match!  Note: This does not mean that the user has entered the correct PIN, just that we found a link nearby matching the first 2 chars of the PIN the user entered.");
                confidence = LinkConfidence.yes;
                return confidence;
            }
        }

        // If all else fails, check the SDP UUID
        if (LinkConfidence.possible == confidence && uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.toString().equals(sppUuid.toString())) {
                    confidence = LinkConfidence.yes;
                    break;
                }
            }
        }

        if (confidence != LinkConfidence.yes) {
            // Stored MACs are compared ignoring case, so a known Link counts as ours even when its
            // name matches none of the patterns.
            for (String source : LinkInfoManager.getInstance().getMacAddresses()) {
                if (device != null && source.equalsIgnoreCase(device.getAddress())) {
                    confidence = LinkConfidence.yes;
                    break;
                }
            }
        }

        return confidence;
    }

    /**
     * Grades like getLinkConfidenceLegacy, with two differences. A name containing the hyphenated
     * marker whose first two characters differ from a non-empty stored PIN is rejected outright as
     * no. Stored LinkInfo MACs are not consulted, so a known Link with an unmatched name stays no.
     * Null UUID entries are skipped.
     */
    private static LinkConfidence getLinkConfidence(BluetoothDevice device, ParcelUuid[] uuids) {
        SharedPreferences prefs = Utils.getDefaultPrefs();
        String pin = prefs.getString("setup_security_pin", "");
        LinkConfidence confidence = LinkConfidence.no;
        String name = "";

        if (device != null) {
            name = device.getName();
        }

        if (device != null && name != null && (
                name.startsWith("Automatic")
                        || name.endsWith("Link2")
                        || name.endsWith("Link3")
                        || name.endsWith("Adapter")
                        || name.contains("-Automat"))) {
            confidence = LinkConfidence.possible;
            if (!pin.isEmpty()) {
                if (name.charAt(0) == pin.charAt(0) && name.charAt(1) == pin.charAt(1)) {
                    ALog.logInfo("Success: PIN prefix match!  Note: This does not mean that the user has entered the correct PIN, just that we found a link nearby matching the first 2 chars of the PIN the user entered.");
                    confidence = LinkConfidence.yes;
                    return confidence;
                }
                // A Link2 whose name doesn't match the PIN prefix is not the one being set up
                if (name.contains("-Automat")) {
                    ALog.logInfo("Fail: Link2 PIN prefix doesn't match!");
                    return LinkConfidence.no;
                }
            }
        }

        // If all else fails, check the SDP UUID
        if (LinkConfidence.possible == confidence && uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (uuid != null && uuid.getUuid() != null && uuid.toString().equals(sppUuid.toString())) {
                    confidence = LinkConfidence.yes;
                    break;
                }
            }
        }

        return confidence;
    }

    /**
     * if the input bluetooth device is at the head of bondQueue
     *
     * @param device bluetooth device
     * @return true if it is at the head; false if not;
     */
    private boolean isHeadOfQueue(BluetoothDevice device) {
        // Compares the head's address with the device's, ignoring case, under the lock. A null
        // device or an empty queue gives false, so broadcasts outside a sequence never count as
        // the head. Returning inside try still releases the lock through finally.
        try {
            queueLock.lock();

            if (device != null && !bondQueue.isEmpty()) {
                ALog.logInfoWithDetail("BT:Head of queue is " + bondQueue.peek().address + " " + device.getAddress(), describeQueue());
                if (bondQueue.peek().address.equalsIgnoreCase(device.getAddress()))
                    return true;

                ALog.logInfo("Error: Device found is not at the head of the queue");
            }
        } finally {
            queueLock.unlock();
        }
        return false;
    }

    /**
     * A bondQueue descriptor including the order of device, address and running statistics.
     *
     * @return A string short description
     */
    private String describeQueue() {
        // Sorts a copy with the queue's comparator, so the text lists entries in the order they
        // would be tried; toArray alone has no defined order. A PriorityQueue built without a
        // comparator returns null here, and Arrays.sort then uses natural ordering.
        Object[] queue = bondQueue.toArray();
        Arrays.sort(queue, (Comparator) bondQueue.comparator());
        String result = "";
        int i = 1;
        for (Object object : queue) {
            BluetoothDeviceMetaData element = (BluetoothDeviceMetaData) object;
            // Each entry is one line, numbered from 1, giving its address, last action, last
            // connect time and success count.
            result += i + ": " + element.address
                    + ", lastAction: " + element.action + ", lastConnectTime: " + element.timestamp + ", successCount: " + element.useCount + "\n";
            i++;
        }
        return result;
    }

    private void setPowerOwnership(PowerOwnership state) {
        ALog.logInfo("setPowerOwnership: " + state.toString());
        powerOwnership = state;
    }

    /**
     * Reloads the system's bonded devices that look like ours
     */
    private void loadBondedDevices() {
        // Rebuilds from scratch, so a device whose bond was removed since the last load disappears
        // from the map.
        bondedDevices.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            ParcelUuid[] uuids = null;

            // The UUIDs are only available from SDK Version 15 on
            if (Build.VERSION.SDK_INT >= 15) {
                uuids = device.getUuids();
            }

            // The legacy grading lets a bonded device whose MAC is stored in a LinkInfo count as
            // ours whatever its name.
            LinkConfidence confidence = getLinkConfidenceLegacy(device, uuids);

            if (LinkConfidence.yes == confidence) {
                if (bondedDevices.get(device.getAddress()) == null) {
                    ALog.logInfoWithDetail("Bonded device found in system list: " + device.getAddress() + " (" + device.getName() + ")",
                            "Adding existing bonded BT device at startup: " + device.getName() + " " + device.getAddress());
                    AndroidBluetoothDevice btDevice = new AndroidBluetoothDevice(device);
                    bondedDevices.put(device.getAddress(), btDevice);
                } else {
                    ALog.logInfo("Error: Duplicated MAC address? " + device.getAddress());
                }
            } else {
                ALog.logInfo("Bonded device found: " + device.getAddress() + " (" + device.getName() + "). Not us. Confidence: " + confidence.toString());
            }
        }
    }

    /**
     * Drives the sequence and does nothing when no tasks are queued. On paired or connected, it
     * empties the queue, records a use on the device's metadata and posts ConnectToKnownSucceeded.
     * bluetooth_turned_off cancels pairing for the head, posts ConnectToKnownFailed and empties
     * the queue. A failure removes that device's entry and tries later ones, posting
     * ConnectToKnownFailed only if none starts.
     */
    private void updateConnectOrPairQueue(BluetoothDevice device, BondingOrConnectingState state) {
        if (device != null) {
            ALog.logInfo("updateConnectOrPairQueue: " + device.getAddress() + " " + state.toString());
        } else {
            ALog.logInfo("updateConnectOrPairQueue: " + state.toString());
        }

        try {
            queueLock.lock();

            if (hasPendingTasks()) {
                ALog.logInfo("updateConnectOrPairQueue: in progress");
                // return immediately on positive state
                if (state == BondingOrConnectingState.paired || state == BondingOrConnectingState.connected) {
                    clearQueue();

                    // The success states need a non-null device, because its address is used to
                    // record the successful use on the stored metadata.
                    BluetoothDeviceMetaData.loadForAddress(device.getAddress(), null).recordUse(device.getAddress());

                    ALog.logInfo("finished, so not running any more tasks!");

                    EventBus.getSharedBus().post(new ProviderEvents.BluetoothDeviceConnectToKnownSucceeded());
                } else if (state != BondingOrConnectingState.failed_to_bond && state != BondingOrConnectingState.failed_to_connect) {
                    if (hasPendingTasks()) {
                        cancelPairingFor(bondQueue.peek().address);
                        EventBus.getSharedBus().post(new ProviderEvents.BluetoothDeviceConnectToKnownFailed());
                        clearQueue();
                    }
                } else {
                    if (state == BondingOrConnectingState.failed_to_connect) {
                        // For a device not in bondedDevices, the failure event carries null.
                        AndroidBluetoothDevice failedDevice = bondedDevices.get(device.getAddress());
                        postEvent(new ProviderEvents.BluetoothDeviceConnectFailedEvent(failedDevice));
                    }

                    assertSuccess(bondQueue.remove(BluetoothDeviceMetaData.loadForAddress(device.getAddress(), null)));

                    boolean connecting = false;
                    // For example, with queue A, B, C and A failing, A is removed and B tried. If
                    // B's bond request fails it is dropped and C tried. If C starts connecting,
                    // the loop stops and C waits for its own result.
                    while (!bondQueue.isEmpty() && !connecting) {
                        ALog.logInfo("----------> Moving to next bonding task (for device " + bondQueue.peek().address + ")");
                        connecting = attemptConnect(bondQueue.peek().address);

                        if (!connecting) {
                            assertSuccess(bondQueue.remove(bondQueue.peek()));
                        }
                    }

                    // Only post this event if we couldn't fail over to any device.
                    if (bondQueue.isEmpty()) {
                        ALog.logInfo("Failed to pair or connect to any known device: ");
                        EventBus.getSharedBus().post(new ProviderEvents.BluetoothDeviceConnectToKnownFailed());
                    }
                }
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Empties the pairing queue
     */
    private void clearQueue() {
        try {
            queueLock.lock();

            bondQueue.clear();

        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Locking makes the emptiness check see queue changes from other threads, but the answer can
     * change once the lock is released.
     */
    private boolean hasPendingTasks() {
        boolean hasPendingTasks = false;

        try {
            queueLock.lock();

            if (!bondQueue.isEmpty()) {
                hasPendingTasks = true;
            }

        } finally {
            queueLock.unlock();
        }
        return hasPendingTasks;
    }

    /**
     * asynchronous, the result arrives as a bond state change
     */
    private boolean createBond(BluetoothDevice btDevice) {
        // Invokes createBond by reflection on the framework class. False from the call, or any
        // exception, means no bond request started, and exceptions are logged and sent to
        // Crashlytics.
        boolean result;
        try {
            Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = btClass.getMethod("createBond");
            result = ((Boolean) createBondMethod.invoke(btDevice));
        } catch (Exception e) {
            ALog.logInfo("Error: Exception pairing with BT device: " + e.getClass().getName() + ", " + e.getMessage());
            Crashlytics.logException(e);
            result = false;
        }

        return result;
    }

    /**
     * Invokes cancelBondProcess by reflection. Every exception is swallowed and reported as false.
     */
    private boolean cancelBond(BluetoothDevice btDevice) {
        boolean result = false;
        try {
            Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = btClass.getMethod("cancelBondProcess");

            result = ((Boolean) createBondMethod.invoke(btDevice));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Prints a stack trace for false but never throws, so the caller carries on.
     */
    private void assertSuccess(boolean value) {
        if (!value) {
            (new AssertionError("Failed!")).printStackTrace();
        }
    }

    /**
     * Listens only when at least one LinkInfo supports reverse connect. The Boolean only controls
     * whether an already-connected state is logged.
     */
    public void ensureAcceptThread(final Boolean ensureThreadRetries) {
        if (bluetoothAdapter == null) {
            ALog.logInfo("Fatal BluetoothProvider Error: Adapter was null!");
            Crashlytics.logException(new AutomaticBluetoothException("Fatal BluetoothProvider error: Adapter was null!"));
        } else if (LinkInfoManager.anyLinkReverseConnect()) {
            startServerThread(ensureThreadRetries);
        }
    }

    public void startListening() {
        ensureAcceptThread(true);
    }

    /**
     * synchronized, so two callers cannot both create and start an AcceptThread. Checks run in
     * order: reverse connect disabled, then adapter off, which requests power and returns so
     * STATE_ON can relisten, then an existing device or socket.
     */
    private synchronized void startServerThread(Boolean logIfAlreadyConnected) {
        // If we aren't using reverse connect, don't start the server thread
        if (reverseConnectDisabled) {
            ALog.logInfo("BT provider::startServerThreadListening(), reverseConnectEnabled is false, aborting!");
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            ALog.logInfo("BT provider::startServerThreadListening(), adapter was disabled!  Attempting to enable...");
            requestBluetoothState(true);
            return;
        }

        // If we already have a valid device, don't start the AcceptThread.
        if ((AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get() != null ||
                socketConnected) {
            if (logIfAlreadyConnected) {
                ALog.logInfo("Not starting BT thread b/c we're already connected!");
            }
            return;
        }


        try {
            // A missing thread is created. A terminated thread is dropped and a listen scheduled
            // four seconds later, and a thread already running is left alone.
            if (mAcceptThread == null) {
                mAcceptThread = new AcceptThread();
            } else {
                if (mAcceptThread.getState() != Thread.State.RUNNABLE)
                    ALog.logInfo("Warning: mAcceptThread.state not RUNNABLE but is " + mAcceptThread.getState().name());

                if (mAcceptThread != null && mAcceptThread.getState() == Thread.State.TERMINATED) {
                    stopAcceptThreadAndRetry(true);
                    return;
                }
            }

            // Only a thread still in the NEW state is started. An exception from start() is logged
            // and leads to a four-second retry.
            if (mAcceptThread != null && mAcceptThread.getState() == Thread.State.NEW) {
                try {
                    mAcceptThread.start();
                } catch (Exception e) {
                    (e).printStackTrace();
                    ALog.logInfo("BT provider::startServerThreadListening() exception when calling mAcceptThread.start(): " + e.toString());
                    stopAcceptThreadAndRetry(true);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A reverse connection is accepted only from a stored Link MAC. With debugLoggingEnabled set,
     * the device must also grade yes under the stricter getLinkConfidence.
     */
    private boolean isOurDevice(BluetoothDevice device) {
        return LinkInfoManager.getInstance().hasMacAddress(device.getAddress())
                && (!AutomaticApplication.debugLoggingEnabled || getLinkConfidence(device, null) == LinkConfidence.yes);
    }

    private void scheduleListenRetry(long delayMs) {
        // Removing every pending callback first keeps only the latest retry. For example, three
        // failures within four seconds leave a single startListening pending.
        handler.removeCallbacksAndMessages(null);

        Runnable later = new Runnable() {
            @Override
            public void run() {
                startListening();
            }
        };

        handler.postDelayed(later, delayMs);
    }

    /**
     * Records the firmware version last seen on a Link. When no stored LinkInfo matches, it falls
     * back to the setup LinkInfo with the same MAC. A LinkInfo sync is scheduled only when the
     * version changed.
     */
    private void updateLinkVersion(String mac, String fwFromLastConnect) {
        boolean dirty = false;

        ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(mac);
        if (info == null) {
            info = LinkInfoManager.getSetupLinkInfo();
            if (info.macAddress == null || !info.macAddress.equalsIgnoreCase(mac)) {
                return;
            }
        }
        // equalsIgnoreCase against a null stored version is false, so the first connect always
        // counts as a change.
        if (!fwFromLastConnect.equalsIgnoreCase(info.lastConnectedVersion)) {
            if (info.flagFW1Upgrade) {
                String[] fwVector = fwFromLastConnect.split("\\.");

                String majorVersion = fwVector[0];

                // Only the last character of the part before the first dot is checked, so any
                // major number ending in 1 clears the upgrade flag.
                if (majorVersion.charAt(majorVersion.length() - 1) == '1') {
                    // This is what we expect--a version whose first number ends in 1
                    info.flagFW1Upgrade = false;
                    ALog.logInfo("Removed flagFW1Upgrade!  Device has connected & upgraded properly.");
                }
            }

            info.lastConnectedVersion = fwFromLastConnect;
            dirty = true;
        }

        if (dirty) {
            LinkInfoManager.getInstance().scheduleSync();
        }
    }

    /**
     * Closing the server socket unblocks a pending accept(). That thread's exception path then
     * calls this method again with retry, even when this call passed false. With retry,
     * startListening runs four seconds later.
     */
    public void stopAcceptThreadAndRetry(Boolean retry) {
        if (mAcceptThread != null) {
            mAcceptThread.cancelAccept();
            mAcceptThread = null;
        }

        if (retry) {
            scheduleListenRetry(TimeUnit.SECONDS.toMillis(4));
        }

    }

    public void stopAcceptThread() {
        stopAcceptThreadAndRetry(false);
    }

    /**
     * After this, startServerThread returns at once and connectToKnownLinks forward-connects every
     * Link, until a successful device connect clears the flag.
     */
    public void disableReverseConnect() {
        ALog.logInfo("BT provider::disableReverseConnect() is called");
        reverseConnectDisabled = true;
        stopAcceptThread();
    }

    /**
     * Relistens only while no socket is connected; otherwise the next disconnect event restarts
     * listening.
     */
    public void enableReverseConnect() {
        ALog.logInfo("BT provider::enableReverseConnect() is called");
        reverseConnectDisabled = false;
        if (!socketConnected)
            startListening();
    }

    /**
     * @return the bluetooth mac address of the local adapter.
     */
    public String getLocalAddress() {
        // Null when the device has no Bluetooth adapter.
        return bluetoothAdapter != null ? bluetoothAdapter.getAddress() : null;
    }

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    public class AcceptThread extends Thread {
        /**
         * Null when listening failed in the constructor; run then returns at once.
         */
        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            setName("AcceptThread");
            BluetoothServerSocket accept = null;
            try {
                // Insecure RFCOMM listens without requiring an authenticated link key. The service
                // record uses the name given here and automaticServiceUuid.
                accept = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("automatic_service", automaticServiceUuid);
            } catch (IOException e) {
                (e).printStackTrace();
                String message = "AcceptThread::BluetoothServerSocket IOException: " + e.getMessage();
                ALog.logInfo("Warning: " + message);

                // When startServerThread creates this thread, mAcceptThread is still null, so this
                // call only schedules a listen retry.
                stopAcceptThreadAndRetry(true);
            }
            serverSocket = accept;
        }

        /**
         * Waits for one acceptable connection. Null sockets, and sockets from devices that are not
         * ours, are skipped and the wait repeats. The first accepted Link goes to the main thread
         * and the server socket is closed, ending the thread. Any accept failure, including the
         * close from cancelAccept, goes to Crashlytics and schedules a retry.
         */
        public void run() {
            // If the serverSocket is null, a retry has already been scheduled
            while (true) {
                final BluetoothSocket socket;
                BluetoothDevice remoteDevice;

                try {
                    if (serverSocket == null) {
                        ALog.logInfo("Warning: Server socket was null when trying to run connect thread!");
                        return;
                    }

                    // blocks until a device connects
                    socket = serverSocket.accept();
                    ALog.logInfo("Success: BT Socket accepted!");
                } catch (Exception e) {
                    Crashlytics.logException(e);

                    stopAcceptThreadAndRetry(true);
                    break;
                }

                // A successful accept() could return null, in which case we wait again
                if (socket == null) {
                    ALog.logInfo("Error: Socket was null!  Trying again.");
                    continue;
                }

                remoteDevice = socket.getRemoteDevice();
                // A socket from a device that is not ours is closed and the thread keeps
                // listening, so a stray connection does not end reverse connect.
                if (!isOurDevice(remoteDevice)) {
                    ALog.logInfo("Warning: A Link that was not ours tried to reverse connect to us; ignoring: " + remoteDevice.getAddress());
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        (e1).printStackTrace();
                    }

                    continue;
                }

                final AndroidBluetoothDevice btDevice = new AndroidBluetoothDevice(remoteDevice);

                // Handle the connected socket on the main thread
                new MainThreadRunnable() {

                    @Override
                    public void run() {
                        BluetoothProvider.this.handleSocketConnected(btDevice, new AndroidBluetoothSocket(socket, btDevice));
                    }
                };

                // Once we've successfully accepted, we're done with the thread.
                try {
                    // Closing the server socket leaves the accepted socket open, and
                    // handleSocketConnected keeps using it.
                    serverSocket.close();
                } catch (IOException eClose) {
                    (eClose).printStackTrace();
                }

                break;
            }
        }

        /**
         * Closing is what unblocks accept(). An IOException from the close is logged, not thrown.
         */
        public void cancelAccept() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    (e).printStackTrace();
                    String message = "AcceptThread:cancel() IOException: " + e.getMessage();
                    ALog.logInfo("Warning: " + message);
                }
            }
        }

    }

    /**
     * Inputs to updateConnectOrPairQueue. paired and connected end a sequence as success, the two
     * failures move on to the next queued device, and bluetooth_turned_off ends the sequence as
     * failed.
     */
    enum BondingOrConnectingState {
        paired,
        connected,
        bluetooth_turned_off,
        failed_to_bond,
        failed_to_connect
    }

    /**
     * STATE_ON and STATE_OFF broadcasts set the user's value unless this class caused that change.
     */
    enum PowerOwnership {
        already_on,                     // The app found BT already on when it woke up
        it_was_off_when_we_started,     // The app found BT already off when it woke up
        we_turned_on,                   // The app turned BT on
        we_turned_off,                  // The app turned BT off
        user_turned_off,                // The user turned BT off
        user_turned_on                  // The user turned BT on
    }

    /**
     * Only compared for equality in this class. Listed from weakest to strongest.
     */
    enum LinkConfidence {
        no,         // Not one of ours
        possible,   // The name looks like ours, but it is not confirmed
        yes,        // Definitely an Adapter or Link
    }

    enum DiscoveryModes {
        idle,           // The app hasn't requested a discovery
        request,        // The app has requested a discovery
        request_active  // The app is receiving BT discovery notifications
    }

    /**
     * Dispatches every registered broadcast by action. A broadcast that carries a device is
     * dropped first unless the legacy grading finds it possibly ours; adapter-only broadcasts
     * always pass.
     */
    private final class BluetoothListener extends BroadcastReceiver {
        public void onReceive(Context paramContext, Intent intent) {

            String action = intent.getAction();
            final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (btDevice == null) {
                ALog.logInfo("BT:BluetoothListener " + intent.toString());
            } else {
                ALog.logInfo("BT:BluetoothListener " + intent.toString() + " " + btDevice.getAddress() + " " + btDevice.getName());
                // Because of this early return, the handlers below only see devices graded
                // possible or yes, which includes every stored Link MAC.
                if (getLinkConfidenceLegacy(btDevice, null) == LinkConfidence.no) {
                    ALog.logInfo(String.format("BT:BluetoothListener, not an Automatic Adapter, ignore %s %s.", btDevice.getAddress(), btDevice.getName()));
                    return;
                }
            }

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // Only a scan requested through startDiscovery becomes request_active and
                // announces itself; other scans are just logged.
                if (discoveryMode == DiscoveryModes.request) {
                    ALog.logInfo("BT:BluetoothListener - Our discovery request is running");
                    discoveryMode = DiscoveryModes.request_active;
                    EventBus.getSharedBus().post(new ProviderEvents.BluetoothDiscoveryStarted());
                } else {
                    ALog.logInfo("BT:BluetoothListener - Discovery is running but not our request: " + discoveryMode.toString());
                }

            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                if (discoveryMode == DiscoveryModes.request_active) {
                    ALog.logInfo("BT:BluetoothListener - Our discovery request has finished!");
                    discoveryMode = DiscoveryModes.idle;
                    EventBus.getSharedBus().post(new ProviderEvents.BluetoothDiscoveryFinished());
                }

                // Cleared on every finish, even for a scan not started here, so the next scan
                // reports devices afresh.
                acceptedDevices.clear();

            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // -1 is not a bond state, so a missing extra falls to the default branch.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        // Only logs. For a pairing task, the queue advances when the
                        // ACL_DISCONNECTED for the head device arrives.
                        if (isHeadOfQueue(btDevice)) {
                            ALog.logInfo("BT:BluetoothListener: BONDED! Yeah! " + btDevice.getName());

                            for (BluetoothDevice d : bluetoothAdapter.getBondedDevices())
                                ALog.logInfo("Updated Bonded: " + d.getAddress() + " " + d.getName());
                        } else {
                            ALog.logInfo("BT:BluetoothListener: Receiving bonding success for another device?!");
                        }

                        break;


                    case BluetoothDevice.BOND_BONDING:
                        // Only logs whether the device being bonded is the head of the queue.
                        boolean bondingAHeadDevice = isHeadOfQueue(btDevice);
                        ALog.logInfo("BT:BluetoothListener:BOND_BONDING: " + (bondingAHeadDevice ? "Its one of our devices!" : "Unknown device"));
                        break;


                    case BluetoothDevice.BOND_NONE:
                        if (isHeadOfQueue(btDevice)) {
                            ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByMacAddress(btDevice.getAddress());

                            // For a FW 1.x upgrade Link, losing the bond is the step after
                            // attemptConnect unpaired it. The device is connected through its
                            // bondedDevices entry instead of counting as a failure.
                            if (info != null && info.flagFW1Upgrade) {
                                AndroidBluetoothDevice targetDevice = bondedDevices.get(info.macAddress);

                                if (targetDevice != null) {
                                    connectDevice(targetDevice);
                                } else {
                                    Crashlytics.logException(new AutomaticBluetoothException("Warning: Tried to update to FW 1.x, but Link was not paired!  Will try to re-pair and update again."));
                                }

                                return;
                            }

                            ALog.logInfo("BT:BluetoothListener:BOND_NONE: Failed to connect to our device");

                            // Report the failed bond after a short delay
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Sleeps one second on a background thread and then
                                        // reports failed_to_bond. updateConnectOrPairQueue
                                        // therefore runs off the main thread here, under
                                        // queueLock.
                                        Thread.sleep(1000);
                                        updateConnectOrPairQueue(btDevice, BondingOrConnectingState.failed_to_bond);
                                        postEvent(new ProviderEvents.BluetoothDevicePairFailedEvent(btDevice));

                                        ALog.logInfo("Device Pair Failed to Known Device!");
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();
                        } else {
                            ALog.logInfo("BT:BluetoothListener:BOND_NONE");

                            // A bond removed outside a sequence drops the device from
                            // bondedDevices, after disconnecting it if it was connected.
                            for (AndroidBluetoothDevice bt : bondedDevices.values()) {
                                if (bt.getAddress().equalsIgnoreCase(btDevice.getAddress())) {

                                    boolean disconnected;
                                    if (bt.isConnected()) {
                                        disconnectDevice(bt);
                                        disconnected = true;
                                    } else {
                                        disconnected = false;
                                    }

                                    if (disconnected) {
                                        ALog.logInfo("BT:BluetoothListener:BOND_NONE - " + (disconnected ? "Was connected" : "not connected"));
                                    }
                                    bondedDevices.remove(bt.getAddress());

                                    break;
                                }

                            }
                        }

                        break;
                    default:
                        break;
                }

            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                onDeviceFound(btDevice);
            } else if (action.equals(BluetoothDevice.ACTION_UUID)) {
                ALog.logInfo("BT:BluetoothListener:ACTION_UUID bad device " + btDevice.getAddress() + " " + btDevice.getName());

            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                ALog.logInfo("BT:BluetoothListener:ACTION_PAIRING_REQUEST");

                // Pairing requests are answered only for the head of the queue or for a known Link
                // that is not bonded.
                if (!isHeadOfQueue(btDevice) && !needsPairing(btDevice.getAddress())) {
                    ALog.logInfo("BT:BluetoothListener:ACTION_PAIRING_REQUEST - Pairing request for something else? : " + btDevice.getAddress());
                } else {
                    // Answer the pairing request after a short delay
                    new Thread() {
                        public void run() {
                            try {
                                // After a one-second pause, FW 1.x upgrade Links get a pairing
                                // confirmation. So do Links needing pairing, or any device while
                                // debugLoggingEnabled is set. Otherwise the fixed PIN is supplied.
                                Thread.sleep(1000);

                                if (btDevice != null) {
                                    ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getLinkInfoByMacAddress(btDevice.getAddress());
                                    if (linkInfo != null && linkInfo.flagFW1Upgrade) {
                                        ALog.logInfo("Info: flagFW1Upgrade = true; attempting to pair to a newly-updated Link2 via setBluetoothPairingConfirmation()");
                                        BluetoothProvider.this.setPairingConfirmation(btDevice);

                                    } else if (needsPairing(btDevice.getAddress()) || AutomaticApplication.debugLoggingEnabled) {
                                        ALog.logInfo("Warning: deviceNeedsPair() returned true! Attempting to programmatically re-pair via setBluetoothPairingConfirmation()");
                                        BluetoothProvider.this.setPairingConfirmation(btDevice);
                                    } else {
                                        ALog.logInfo("Info: Standard pairing being called via setBluetoothPairingPin()");
                                        BluetoothProvider.this.setPairingPin(btDevice);
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(new AutomaticBluetoothException("Exception setting BT pairing PIN!"));
                            }
                        }
                    }.start();


                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                ALog.logInfo("BT:BluetoothListener:ACTION_ACL_DISCONNECTED - " + btDevice.getAddress() + " " + btDevice.getName());

                ALog.logInfo("ACL_DISCONNECT Intent log: " + Utils.describeIntent(intent));

                // The disconnect is counted first. For the head of a sequence, the device is then
                // added to bondedDevices if missing.
                BluetoothProvider.this.onAclDisconnected(btDevice);
                if (isHeadOfQueue(btDevice)) {
                    ALog.logInfo("BT:BluetoothListener: ACL_DISCONNECT of our bonded device! " + btDevice.getName());

                    AndroidBluetoothDevice paired = bondedDevices.get(btDevice.getAddress());
                    if (paired == null) {
                        paired = new AndroidBluetoothDevice(btDevice);
                        bondedDevices.put(btDevice.getAddress(), paired);
                    } else {
                        ALog.logInfo("BT:BluetoothListener: Bonded to a device we already know about?!!! " + btDevice.getAddress());
                    }

                    // An ACL drop of the head device while its task is pairing is how a finished
                    // bond is detected here. A connecting task is left to its connect future.
                    if (bondQueue.peek().action == BluetoothDeviceMetaData.DeviceAction.pairing) {
                        updateConnectOrPairQueue(btDevice, BondingOrConnectingState.paired);

                        BluetoothProvider.this.postEvent(new ProviderEvents.BluetoothDevicePairedEvent(paired));
                    }
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
                // Disconnect requests are not handled
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // ACL connects go through onDeviceFound, so they pass the same discovery-mode gate
                // as found devices.
                BluetoothProvider.this.onDeviceFound(btDevice);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // ERROR as the default sends a missing state extra to the default branch.
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (btState) {
                    case BluetoothAdapter.STATE_OFF:
                        ALog.logInfo("BT:BluetoothListener:ACTION_STATE_CHANGED - STATE_OFF");
                        EventBus.getSharedBus().post(new ProviderEvents.BluetoothDisabledEvent());

                        // Disconnect from all the bonded devices
                        for (AndroidBluetoothDevice bt : bondedDevices.values()) {
                            disconnectDevice(bt);
                        }

                        // Adapter broadcasts carry no device, so btDevice is null here; the
                        // bluetooth_turned_off branch does not use it.
                        updateConnectOrPairQueue(btDevice, BondingOrConnectingState.bluetooth_turned_off);

                        // Unless this class turned the adapter off, the change is marked as the
                        // user's.
                        if (powerOwnership != PowerOwnership.we_turned_off) {
                            setPowerOwnership(PowerOwnership.user_turned_off);
                        }

                        // The accept thread only runs when some Link reverse-connects, so it is
                        // only stopped in that case.
                        if (LinkInfoManager.anyLinkReverseConnect()) {
                            stopAcceptThread();
                        }

                        if (!AutomaticApplication.debugLoggingEnabled) {
                            NotificationManager.updateServiceNotificationAlert("Warning: Bluetooth is off.  Trips will not be captured.");
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ALog.logInfo("BT:BluetoothListener:ACTION_STATE_CHANGED - STATE_ON");
                        // Bonded devices are reloaded before the event is posted, so
                        // BluetoothEnabledEvent subscribers see the current bond list.
                        BluetoothProvider.this.loadBondedDevices();
                        EventBus.getSharedBus().post(new ProviderEvents.BluetoothEnabledEvent());
                        if (powerOwnership != PowerOwnership.we_turned_on) {
                            setPowerOwnership(PowerOwnership.user_turned_on);
                        }

                        if (!AutomaticApplication.debugLoggingEnabled) {
                            TripManager.getInstance().startUpload(true);
                            NotificationManager.updateServiceNotification("Background trip capture is enabled");
                        }

                        // Restarts listening, which STATE_OFF stopped or which was put off while
                        // the adapter was off.
                        BluetoothProvider.this.startListening();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
