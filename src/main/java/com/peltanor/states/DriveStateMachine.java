/*
 * Defines, mostly through annotations, a driving-detection state machine whose states are sleep,
 * accel, wifi, bluetooth, ignition wait, drive, bad bluetooth, end drive and deep sleep. Each
 * @Transition names the event classes that fire it, the target state, and optionally a predicate
 * that must hold and a performer that runs with the move. The usual path runs from sleep through
 * accel, wifi or bluetooth while looking for the device, then ignition wait once it connects,
 * drive on ignition on, and end drive on ignition off or Bluetooth loss. End drive returns to
 * ignition wait or sleep after drive data and a parking fix arrive. States share the static
 * driveStartedTime, which drive sets on its first entry and sleep, ignition wait and end drive
 * reset to 0, and the static Bluetooth wake lock owned by the bluetooth state.
 */
package com.peltanor.states;

import android.content.Context;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.Event;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.WifiProvider;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.service.AutomaticService;
import com.peltanor.util.ALog;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.NullValue;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.zaldetia.states.BaseState;
import com.zaldetia.states.Predicate;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineDefinition;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.StateTransition;
import com.zaldetia.states.transition.Transition;
import com.zaldetia.states.transition.Transitions;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * Machine-wide transitions: ignition on and the start or connect check to ignition wait skip the
 * drive state, the start-to-sleep rule only fires while disconnected, and deep sleep and force
 * disconnect both disconnect the device first.
 */
@Transitions (value = {
        /**
         * A bit of a special one here. We want anything to be able to transition to drive if it hears from the device
         */
        @Transition (to = DriveStateMachine.STATE_DRIVE,
                on = {HardwareEvents.DeviceIgnitionOnEvent.class},
                predicateClass = GenericPredicates.PredicateDeviceConnected.class,
                performer = DriveStateMachine.PerformDriveRead.class,
                fromAnyExcept = {DriveStateMachine.STATE_DRIVE}),

        /**
         * Deep sleep on a deep sleep event, disconnecting the device
         */
        @Transition(to = DriveStateMachine.STATE_DEEP_SLEEP,
                on = {Events.DeepSleepEvent.class},
                performer = GenericPerformers.PerformDeviceDisconnect.class),

        /**
         * Start to sleep state
         */
        @Transition(to = DriveStateMachine.STATE_SLEEP,
                on = {StateMachine.StateMachineStart.class},
                predicateClass = GenericPredicates.PredicateDeviceDisconnected.class),

        /**
         * From any state we will disconnect when force disconnected
         */
        @Transition (to = DriveStateMachine.STATE_SLEEP,
                on = {Events.ForceDisconnect.class},
                performer = GenericPerformers.PerformDeviceDisconnect.class),

        /**
         * Any time we startup or connect the link, we check the ignition and transition to ignition wait state.
         *
         * NOTE: drive shouldn't be transitioning from itself.
         */
        @Transition (to = DriveStateMachine.STATE_IGNITION_WAIT,
                on = {
                        StateMachine.StateMachineStart.class,
                        HardwareEvents.DeviceConnectedEvent.class
                },
                performer = GenericPerformers.PerformCheckIgnition.class,
                predicateClass = GenericPredicates.PredicateDeviceConnected.class,
                fromAnyExcept = DriveStateMachine.STATE_DRIVE)

})
public class DriveStateMachine implements StateMachineDefinition {
    // Tag passed to PowerManager when BluetoothState creates the shared wake lock.
    static final String LOCK_TAG = "com.peltanor.drivestatemachine.Bluetooth";

    // These strings are the state keys that @State values and @Transition targets refer to, so a
    // renamed value must match in every annotation that uses it.
    public static final String STATE_IGNITION_WAIT = "ignition.wait";
    public static final String STATE_DRIVE = "drive";
    public static final String STATE_END_DRIVE = "end_drive";
    public static final String STATE_BLUETOOTH = "bluetooth";
    public static final String STATE_BAD_BLUETOOTH = "bad.btooth";
    public static final String STATE_WIFI = "wifi";
    public static final String ACCEL_STATE = "accel";
    public static final String STATE_SLEEP = "sleep";
    @SuppressWarnings("unused")
    public static final String STATE_REGION_CHANGED = "region";
    public static final String STATE_DEEP_SLEEP = "deep_sleep";

    // Created lazily on the first BluetoothState entry and kept for the process; BluetoothState
    // acquires it on entry and releases it on exit, so it is null until Bluetooth is first
    // entered.
    public static PowerManager.WakeLock bluetoothWakeLock = null;

    /**
     * Performer that uses the global device ref to do a drive data read.
     *
     */
    public static class PerformDriveRead implements Performer<StateObject> {
        /**
         * Returns true even when no device is present, so the transition it is attached to still
         * completes; with no device nothing is read.
         */
        @Override
        public boolean perform(StateTransition<StateObject> transition) {
            AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
            if (device != null){
                // Drive data is requested explicitly only when the device does not support auto
                // log; the GPS read below depends only on the device's feature set.
                if (!device.supportsAutoLog()){
                    device.readDriveData();
                }
                if (device.deviceFeatures() != null && device.deviceFeatures().contains(DeviceFeatures.GPS)){
                    device.readGpsData();
                }
            }
            return true;
        }
    }

    // Start time of the current drive, 0 meaning none has started; DriveState only sets it and
    // posts DriveStartedEvent while it is 0, so the resets elsewhere mark where a new drive may
    // begin.
    private static long driveStartedTime = 0;

    /**
     * Base class for drive data states. It handles location updates.
     *
     */
    static public class DriveDataState extends BaseState<String> {
        /**
         * Looser threshold used by drive states; a fix with accuracy 45 m switches the provider to
         * location mode 1, a fix of 150 m or one without accuracy changes nothing.
         */
        private static final int ACCEPTABLE_DRIVESTATE_LOCATION_ACCURACY_METERS = 100;
        /**
         * Taken at construction; EndDriveState fetches it again on entry if it is null.
         */
        PlayServicesProvider playServicesProvider = PlayServicesProvider.getInstance();


        @Subscribe
        public void handleEvent(ProviderEvents.LocationChangedEvent event) {
            if (event.data().hasAccuracy() && event.data().getAccuracy() < ACCEPTABLE_DRIVESTATE_LOCATION_ACCURACY_METERS) {
                playServicesProvider.setLocationMode(1);
            }
        }
    }

    /**
     * We start this state when it appears that a drive has ended. This state is responsible for
     * allowing the provider to do GPS until it gets an accurate enough location.
     */
    @State (value = DriveStateMachine.STATE_END_DRIVE, timeout = 120 * DateUtils.SECOND_IN_MILLIS)
    @Transitions({
            // Timeout or drive end splits on connection: connected goes to ignition wait,
            // disconnected to sleep. The disconnect and Bluetooth on or off rules only fire once a
            // good parking location is found, so until then the state keeps locating until the 120
            // second timeout.
            @Transition(on = {StateMachine.Timeout.class, DriveStateMachineEvents.DriveEndedEvent.class},
                    predicateClass = GenericPredicates.PredicateDeviceConnected.class,
                    to = STATE_IGNITION_WAIT),
            @Transition(on = {StateMachine.Timeout.class, DriveStateMachineEvents.DriveEndedEvent.class},
                    predicateClass = GenericPredicates.PredicateDeviceDisconnected.class,
                    to = STATE_SLEEP),
            @Transition(on = {HardwareEvents.DeviceDisconnectedEvent.class, ProviderEvents.BluetoothDisabledEvent.class},
                    predicateClass = EndDriveState.CheckParkingLocation.class,
                    to = STATE_SLEEP),
            @Transition(on = {ProviderEvents.BluetoothEnabledEvent.class},
                    predicateClass = EndDriveState.CheckParkingLocation.class,
                    to = STATE_SLEEP)
    })
    static public class EndDriveState extends DriveDataState {
        // Stricter than the 100 m drive threshold; only a fix under 30 m counts as a good parking
        // location.
        private static final int ACCEPTABLE_END_DRIVE_ACCURACY_METERS = 30;
        // Set once a fix under 30 m arrives; it gates the parking-location transitions, stops
        // further location handling and is one of the two conditions for posting DriveEndedEvent.
        boolean goodParkingLocationFound = false;
        // Lowest-accuracy-value location seen while in this state, logged against the vehicle VIN
        // in onExit; stays null if no usable fix arrived.
        private AutomaticLocation bestLocation;
        // Keeps DriveEndedEvent to a single post, whether checkAndPostEndDrive or onExit gets
        // there first.
        private boolean driveEndedPosted = false;
        // Second condition for ending the drive; set by a DriveDataReadEvent or at entry when
        // Bluetooth was disabled.
        private boolean driveDataRead;

        @Override
        public void onEnter(Event<?> event) {

            super.onEnter(event);

            // Clears the drive start so the next DriveState entry records a fresh start and posts
            // a new DriveStartedEvent.
            driveStartedTime = 0L;

            //Start location updates
            if (playServicesProvider == null){
                playServicesProvider = PlayServicesProvider.getInstance();
            }
            AutomaticApplication.setServiceForeground(UserInfo.getInstance().startForeground);

            // Mode 0 here starts location tracking; handleLocationChanged and onExit switch to
            // mode 3 to stop it.
            playServicesProvider.setLocationMode(0);

            AutomaticService.broadcastEvent(new com.peltanor.net.events.State(com.peltanor.net.servicebinding.DriveState.END_DRIVE));
            // The LocatingEndedEvent and DriveEndedEvent posted later carry the same enteredTime,
            // so all three events of one end-drive period share a timestamp.
            machine().handleEvent(new DriveStateMachineEvents.LocatingStartedEvent(enteredTime));

            // Only an ignition-off entry logs the event data with the VIN and asks the device for
            // its voltage and last realtime GPS point; other entry events skip straight to the
            // drive data read.
            if (event instanceof HardwareEvents.DeviceIgnitionOffEvent){
                LogManager.getInstance().logWithVin(MutableMap.of(
                        "ignition_off", event.data(),
                        "ts", System.currentTimeMillis()
                ), ((HardwareEvents.DeviceIgnitionOffEvent) event).vehicleVin());

                AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
                if (device != null){
                    ((AbstractAutomaticDevice) device).readVehicleVoltage().addListener(new SilentFutureListener<Float>() {
                        @Override
                        public void completed(SilentFuture<Float> future) {
                            // Runs when the voltage read completes, which can be after this state
                            // has already been left.
                            LogManager.getInstance().logEvent(MutableMap.of("ignition_off_voltage", future.get()));
                        }
                    });
                    //read the last realtime gps point
                    if (device.deviceFeatures() != null && device.deviceFeatures().contains(DeviceFeatures.GPS)) {
                        ListenableFuture<Map<String, Object>> parkingLocFuture = device.readLastRealtimeGpsPoint();
                        parkingLocFuture.addListener(new SilentFutureListener<Map<String, Object>>() {
                            @Override
                            public void completed(SilentFuture<Map<String, Object>> future) {
                                // Skips a missing future, a null map and an empty map without
                                // logging anything.
                                if (future != null && future.get() != null && !future.get().isEmpty()) {
                                    AutomaticLocation location = AutomaticLocation.getByMap(future.get());
                                    if (location != null) {
                                        ALog.logInfo(location.toString());
                                        // This point is only logged; it is not passed to
                                        // handleLocationChanged, so it never counts toward a good
                                        // parking location.
                                        LogManager.getInstance().logLocation(location);
                                    } else {
                                        ALog.logInfo("Warning: Did not get a good final GPS point from the link, this may affect parked location accuracy.");
                                    }
                                }
                            }
                        });
                    }
                }
            }

            //If bluetooth died here, we have no way of reading trip data. So we mark that we got the data and read what we've got.
            if (event instanceof ProviderEvents.BluetoothDisabledEvent) {
                // With Bluetooth off the device cannot be read, so the data condition is treated
                // as met and the drive can end as soon as a good location arrives.
                driveDataRead = true;
            } else {
                // Same read as PerformDriveRead; the DriveDataReadEvent that answers it sets
                // driveDataRead.
                AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
                if (device != null) {
                    if (!device.supportsAutoLog()) {
                        device.readDriveData();
                    }
                    if (device.deviceFeatures() != null && device.deviceFeatures().contains(DeviceFeatures.GPS)) {
                        device.readGpsData();
                    }
                }
            }
        }

        // Non-static so it can read the enclosing state's goodParkingLocationFound; returns false,
        // blocking those transitions, until a fix under 30 m arrives.
        class CheckParkingLocation implements Predicate<Event<?>> {

            @Override
            public boolean apply(Event<?> event) {
                return goodParkingLocationFound;
            }
        }

        @Subscribe
        public void handleEvent(HardwareEvents.DriveDataReadEvent event) {
            super.handleEvent(event);
            // Sets the flag before the check so that, if the location is already good, this event
            // is the one that ends the drive.
            driveDataRead = true;
            checkAndPostEndDrive();
        }


        // Replaces the base 100 m mode switch: fixes are only collected until a good parking
        // location is found, and fixes without an accuracy value are dropped.
        @Override
        @Subscribe
        public void handleEvent(ProviderEvents.LocationChangedEvent event) {
            if (!goodParkingLocationFound && event.data().hasAccuracy()) {
                handleLocationChanged(event.data());
            }
        }

        @Subscribe
        public void handleEvent(HardwareEvents.GpsDataReadEvent event){

            if (!goodParkingLocationFound) {
                // In mock mode device GPS points are ignored, so only provider location events can
                // find the parking location.
                if (!PlayServicesProvider.mockMode) {
                    List<Map<String, Object>> pointMap = (List<Map<String, Object>>) event.data();
                    if (pointMap != null && !pointMap.isEmpty()) {
                        // Only the last entry of the list is used; with three points the point at
                        // index 2 is checked.
                        Map<String, Object> point = pointMap.get(pointMap.size() - 1);
                        if (point != null && !point.isEmpty()) {
                            AutomaticLocation location = AutomaticLocation.getByMap(point);
                            if (location != null && location.hasAccuracy()) {
                                handleLocationChanged(location);
                            }
                        } else {
                            ALog.logInfo("Warning: Received empty location point.  Did not add to logs.");
                        }
                    }
                }
            }
        }

        // The parameter shadows the field. Example: best 45 m and a new 20 m fix makes 20 m the
        // best, and since 20 < 30 the location is marked good; a new 35 m fix becomes the best but
        // leaves the search running.
        private void handleLocationChanged(AutomaticLocation bestLocation) {

            //save best (min accuracy) location here for logging
            if (this.bestLocation == null) {
                this.bestLocation = bestLocation;
            } else if (bestLocation.getAccuracy() < this.bestLocation.getAccuracy()) {
                this.bestLocation = bestLocation;
            }

            if (bestLocation.getAccuracy() < ACCEPTABLE_END_DRIVE_ACCURACY_METERS) {
                goodParkingLocationFound = true;
                // Mode 3 stops updates once the parking location is good, the same mode onExit
                // sets.
                playServicesProvider.setLocationMode(3);
                // Posted only for the first good fix, because goodParkingLocationFound stops later
                // fixes from reaching this method.
                machine().handleEvent(new DriveStateMachineEvents.LocatingEndedEvent(enteredTime));
                checkAndPostEndDrive();
            }
        }

        // Needs both the good location and the drive data, in either order; whichever arrives
        // second posts DriveEndedEvent, which the state's transitions send to ignition wait or
        // sleep.
        private void checkAndPostEndDrive() {
            if (goodParkingLocationFound && driveDataRead && !driveEndedPosted) {
                driveEndedPosted = true;
                machine().handleEvent(new DriveStateMachineEvents.DriveEndedEvent(enteredTime));
            }
        }


        @Override
        public void onExit(Event<?> event, StateObject<String> from) {
            super.onExit(event, from);
            //Stop location updates
            playServicesProvider.setLocationMode(3);

            // Logs only when a vehicle with a VIN is known; the location value is null when no fix
            // was seen.
            if (UserInfo.getInstance().getCurrentVehicle() != null && UserInfo.getInstance().getCurrentVehicle().vin != null){
                LogManager.getInstance().logEvent(MutableMap.of(
                        "ui", MutableMap.of(
                                "vehicle_info", MutableMap.of(
                                        UserInfo.getInstance().getCurrentVehicle().vin, bestLocation == null ? null : bestLocation.toMap()
                                )
                        ),
                        "ts", System.currentTimeMillis(),
                        "good parking location", goodParkingLocationFound
                ));
            }

            // Makes sure DriveEndedEvent is posted once even when the state is left by timeout or
            // a parking-location transition before both conditions were met.
            if (!driveEndedPosted){
                machine().handleEvent(new DriveStateMachineEvents.DriveEndedEvent(enteredTime));
                driveEndedPosted = true;
            }
        }
    }

    // Disconnect-type events re-enter this state with a reconnect or ignition check; Bluetooth
    // off, the 2 minute timeout or ignition off end the drive. With reuseOnReEnter the counters
    // below carry across these re-entries.
    @Transitions({
            @Transition(on = {ProviderEvents.BluetoothDisabledEvent.class, StateMachine.Timeout.class, HardwareEvents.DeviceIgnitionOffEvent.class},
                    to = STATE_END_DRIVE),
            @Transition(on = HardwareEvents.DeviceConnectedEvent.class, to = STATE_BAD_BLUETOOTH, performer = GenericPerformers.PerformCheckIgnition.class),
            @Transition(on = ProviderEvents.BluetoothEnabledEvent.class, to = STATE_BAD_BLUETOOTH, performer = GenericPerformers.PerformBluetoothReconnectToKnown.class),
            @Transition(on = ProviderEvents.BluetoothDeviceConnectToKnownFailed.class, to = STATE_BAD_BLUETOOTH, performer = GenericPerformers.PerformBluetoothConnectToKnown.class)
    })
    @State(value = STATE_BAD_BLUETOOTH, reuseOnReEnter = true, timeout = DateUtils.MINUTE_IN_MILLIS * 2)    // 2 minutes
    public static class BadBluetoothState extends DriveDataState {
        BluetoothProvider bluetoothProvider;
        // A third failed known-link reconnect stops the retries.
        final int MAX_RECONNECT_ATTEMPTS = 3;
        int attempts = 0;
        // Counts entries so the bad Bluetooth log is written only on the first.
        int entryCount = 0;

        @Override
        public void onEnter(Event event) {

            if (entryCount == 0) {
                LogManager.getInstance().logBadBluetooth();
            }

            entryCount++;

            // A connect event only asks the device to check ignition; it skips the base entry
            // work, the reconnect and the location mode change.
            if (event instanceof HardwareEvents.DeviceConnectedEvent) {
                ((AutomaticDevice) ((HardwareEvents.DeviceConnectedEvent) event).data()).checkIgnition();
            } else {
                super.onEnter(event);

                if (event instanceof ProviderEvents.BluetoothDeviceConnectToKnownFailed) {
                    // Example: the third failure brings attempts to 3, posts a Timeout for this
                    // state on the shared bus, which the state's transitions send to end drive,
                    // and returns before another reconnect.
                    attempts++;

                    if (attempts >= MAX_RECONNECT_ATTEMPTS) {
                        ALog.logInfo("No longer attempting to reconnect");

                        // force a timeout of this state if bad-bt connect fails too many times
                        EventBus.getSharedBus().post(new StateMachine.Timeout(STATE_BAD_BLUETOOTH));
                        return;
                    }
                    else {
                        ALog.logInfo("Attempt " + attempts + " to reconnect...");
                    }
                }
                // Reconnect is only tried while the adapter is on; a BluetoothEnabledEvent
                // re-enters this state to try again.
                if (BluetoothProvider.getInstance().isBluetoothEnabled()) {
                    BluetoothProvider.getInstance().connectToKnownLinks(true);
                }
                // Mode 0 restarts location tracking while the link is lost.
                PlayServicesProvider.getInstance().setLocationMode(0);
            }
        }
    }

    // The 60 second timeout re-enters drive with a drive read, so reads repeat about once a minute
    // while driving. Disconnects and DriveReadErrorEvent go to bad bluetooth; ignition off or
    // Bluetooth disabled end the drive.
    @State (value = STATE_DRIVE,
            reuseOnReEnter = true,
            timeout = 60 * DateUtils.SECOND_IN_MILLIS)
    @Transitions (value = {
            @Transition(on = {HardwareEvents.DeviceConnectedEvent.class, StateMachine.Timeout.class, HardwareEvents.RemoteTimeoutEvent.class},
                    to = STATE_DRIVE,
                    performer = DriveState.DrivePerformDriveRead.class),
            @Transition(on = {ProviderEvents.BluetoothDisabledEvent.class, HardwareEvents.DeviceIgnitionOffEvent.class},
                    to = STATE_END_DRIVE),
            @Transition(on = {HardwareEvents.DeviceDisconnectedEvent.class, ProviderEvents.BluetoothDeviceDisconnectedEvent.class, ProviderEvents.BluetoothDisabledEvent.class, DriveState.DriveReadErrorEvent.class},
                    to = STATE_BAD_BLUETOOTH)
    })
    static public class DriveState extends DriveDataState {
        // Cleared on each entry; if still false when the performer or onExit checks it, that
        // period counts as an empty read.
        private boolean driveDataRead;
        // Looked up once from the link info; while null the device is treated as not Link3, so
        // empty reads are counted.
        private Boolean isLink3;
        // Consecutive empty reads; any non-empty DriveDataReadEvent resets it to 0.
        int emptyDriveData = 0;

        @Override
        public void onEnter(Event event) {

            super.onEnter(event);

            // Only the first entry of a drive runs this block; re-entries every minute see a
            // non-zero start time and skip it.
            if (driveStartedTime == 0){
                if (event instanceof HardwareEvents.DeviceIgnitionOnEvent){
                    // The ignition-on event's data is used as the drive start; any other entry
                    // uses the time this state was entered.
                    driveStartedTime = ((HardwareEvents.DeviceIgnitionOnEvent) event).data();
                }
                else {
                    driveStartedTime = enteredTime;
                }

                AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
                if (device != null){
                    if (isLink3 == null) {
                        isLink3 = LinkInfoManager.isLink3(LinkInfoManager.getInstance().findLinkInfoForDevice(device));
                        LogManager.getInstance().logMessage("isLink3 = " + isLink3);
                    }

                    ((AbstractAutomaticDevice) device).readAccelerometerData().addListener(new SilentFutureListener<List<ProtocolMessageConfigs.AccelPortData>>() {
                        @Override
                        public void completed(SilentFuture<List<ProtocolMessageConfigs.AccelPortData>> future) {
                            // Each accelerometer port record is written twice, once as a port log
                            // and once with its serialized form.
                            for (ProtocolMessageConfigs.AccelPortData ap : future.get()) {
                                LogManager.getInstance().logAccelPort(ap);
                                LogManager.getInstance().logWithVin(ap.serialize(), null);
                            }
                        }
                    });


                    ((AbstractAutomaticDevice) device).readVehicleVoltage().addListener(new SilentFutureListener<Float>() {
                        @Override
                        public void completed(SilentFuture<Float> future) {
                            LogManager.getInstance().logEvent(MutableMap.of("ignition_voltage", future.get()));
                        }
                    });
                }

                //post drive started event
                machine().handleEvent(new DriveStateMachineEvents.DriveStartedEvent(driveStartedTime));
            }
            // Runs on every entry, including the periodic timeout re-entries.
            PlayServicesProvider.getInstance().setEnabled(false);
            PlayServicesProvider.getInstance().setLocationMode(1);
            driveDataRead = false;

            // add ignition_on to logs
            if (event instanceof HardwareEvents.DeviceIgnitionOnEvent) {
                // One timestamp feeds both keys so the two values in this entry match.
                long nowMillis = System.currentTimeMillis();
                LogManager.getInstance().logWithVin(MutableMap.of(
                        "ignition_on", event.data(),
                        "current_ts", nowMillis,
                        "ts", nowMillis
                ), ((HardwareEvents.DeviceIgnitionOnEvent) event).vehicleVin());

                // On ignition on this overrides the mode 1 set just above with mode 0.
                PlayServicesProvider.getInstance().setLocationMode(0);

                LogManager.getInstance().logDeviceType();
            }
        }

        // Non-static so it can update the enclosing DriveState's read flag and empty-read count
        // after issuing the same reads as PerformDriveRead.
        public class DrivePerformDriveRead extends PerformDriveRead {

            @Override
            public boolean perform(StateTransition<StateObject> transition) {
                AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
                if (device != null){
                    if (!device.supportsAutoLog()){
                        device.readDriveData();
                    }
                    if (device.deviceFeatures() != null && device.deviceFeatures().contains(DeviceFeatures.GPS)){
                        device.readGpsData();
                    }
                }

                // Counts a period with no DriveDataReadEvent as empty, then sets the flag so this
                // check counts it at most once until onEnter clears it again.
                if (!driveDataRead) {
                    incrementEmptyDriveDataCountIfNotLink3();
                    driveDataRead = true;
                }
                return true;
            }
        }

        // Posted when three empty reads pile up while no device is available to disconnect;
        // DriveState's transitions send it to bad bluetooth.
        public static class DriveReadErrorEvent extends BaseEvent<NullValue>{
            public DriveReadErrorEvent() {
                super("DRIVE READ ERROR", NullValue.INSTANCE);
            }
        }


        @Override
        public void onExit(Event<?> event, StateObject<String> from) {
            super.onExit(event, from);
            // Leaving before any drive data arrived counts as one empty read, so repeated short
            // stays still reach the limit of three.
            if (!driveDataRead) {
                incrementEmptyDriveDataCountIfNotLink3();
                driveDataRead = true;
            }
        }

        @Subscribe
        public void handleEvent(HardwareEvents.DriveDataReadEvent event) {
            // Example: an empty map adds one to the count, a non-empty map resets it to 0, and
            // null data adds one as well.
            driveDataRead = true;
            if (event.data() != null && event.data().isEmpty()) {
                incrementEmptyDriveDataCountIfNotLink3();
            } else if (event.data() != null && !event.data().isEmpty()){
                emptyDriveData = 0;
            } else if (event.data() == null) {
                incrementEmptyDriveDataCountIfNotLink3();
            }
        }

        // Link3 devices are never counted. Otherwise three consecutive empty reads (1, 2, 3) reset
        // the count to 0 and disconnect the current device, or post DriveReadErrorEvent if there
        // is none.
        private void incrementEmptyDriveDataCountIfNotLink3() {
            if (isLink3 == null || !isLink3) {
                emptyDriveData++;
                if (emptyDriveData == 3) {
                    emptyDriveData = 0;
                    AutomaticDevice d = AndroidHardwareDevice.currentDeviceRef().get();
                    if (d != null) {
                        d.disconnect();
                    } else {
                        EventBus.getSharedBus().post(new DriveReadErrorEvent());
                    }
                }
            }
        }
    }

    // Disconnect or Bluetooth off go to sleep, ignition on starts a drive, and each one-minute or
    // remote timeout re-enters this state with a new ignition check.
    @Transitions({
            @Transition(on = {HardwareEvents.DeviceDisconnectedEvent.class, ProviderEvents.BluetoothDeviceDisconnectedEvent.class},
                    to = STATE_SLEEP),
            @Transition(on = ProviderEvents.BluetoothDisabledEvent.class,
                    to = STATE_SLEEP),
            @Transition(on = HardwareEvents.DeviceIgnitionOnEvent.class, to = STATE_DRIVE),
            @Transition(on = {StateMachine.Timeout.class, HardwareEvents.RemoteTimeoutEvent.class},
                    to = STATE_IGNITION_WAIT,
                    performer = GenericPerformers.PerformCheckIgnition.class)
    })
    @State (value = STATE_IGNITION_WAIT,
        timeout = DateUtils.MINUTE_IN_MILLIS)
    public static class IgnitionWaitState extends BaseState<String> {

        @Override
        public void onEnter(Event event) {
            super.onEnter(event);

            // Clears any drive start so the next ignition on starts a new drive.
            driveStartedTime = 0L;

            AutomaticService.broadcastEvent(new com.peltanor.net.events.State(com.peltanor.net.servicebinding.DriveState.IGNITION_WAIT));
        }
    }

    // When the timeout, a failed known connect or a disconnect fires, the predicates pick between
    // disabling Bluetooth then sleeping, when no link supports reverse connect, and sleeping with
    // Bluetooth left on. Enable and pair events re-enter this state to reconnect.
    @State (value = STATE_BLUETOOTH)
    @Transitions(value = {
            @Transition(on = {StateMachine.Timeout.class, ProviderEvents.BluetoothDeviceConnectToKnownFailed.class, HardwareEvents.DeviceDisconnectedEvent.class},
                    performer = GenericPerformers.PerformBluetoothDisable.class,
                    predicateClass = GenericPredicates.PredicateAllLinksNotSupportReverseConnect.class,
                    to = STATE_SLEEP),
            @Transition(on = {StateMachine.Timeout.class, ProviderEvents.BluetoothDeviceConnectToKnownFailed.class, HardwareEvents.DeviceDisconnectedEvent.class},
                    to = STATE_SLEEP,
                    predicateClass = GenericPredicates.PredicateAnyLinkSupportReverseConnect.class),
            @Transition(on = ProviderEvents.BluetoothEnabledEvent.class,
                    performer = GenericPerformers.PerformBluetoothReconnectToKnown.class,
                    to = STATE_BLUETOOTH),
            @Transition(on = {ProviderEvents.BluetoothDevicePairedEvent.class},
                    performer = GenericPerformers.PerformBluetoothReconnectToKnown.class,
                    to = STATE_BLUETOOTH)
    })
    public static class BluetoothState extends BaseState<String> {

        // Starts at 60 s and is raised to 3 minutes in onEnter, so the first entry of an instance
        // acquires the wake lock for 60,000 ms and later entries for 180,000 ms.
        private long timeout = 1000 * 60;   //60 sec

        @Override
        public long timeout() {
            return timeout;
        }

        @Override
        public void onEnter(Event event) {

            PlayServicesProvider.getInstance().setEnabled(false);
            if (bluetoothWakeLock == null) {
                PowerManager powerManager = (PowerManager) AutomaticApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                bluetoothWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            }
            // Acquired with a timeout so the lock lapses on its own even if onExit never runs; an
            // already held lock is not acquired again.
            if (!bluetoothWakeLock.isHeld()) {
                ALog.logInfo("BluetoothState::onEnter - grabbing wakelock");
                bluetoothWakeLock.acquire(timeout);
            }

            // first time.. jack up timeout time in bt state..
            timeout = 3 * DateUtils.MINUTE_IN_MILLIS;
            // Turns logging on while searching for the device; SleepState turns it off again.
            LogManager.getInstance().setLoggingEnabled(true);
        }

        @Override
        public void onExit(Event<?> event, StateObject<String> from) {
            super.onExit(event, from);
            // The lock may have already lapsed through its timeout, so release only runs while it
            // is still held.
            if(bluetoothWakeLock != null && bluetoothWakeLock.isHeld()) {
                bluetoothWakeLock.release();
            }
        }
    }

    // Has no code of its own: a still phone or the 60 second timeout disables the Wi-Fi provider
    // and sleeps, and movement away from a known network or a forced connection moves to
    // bluetooth.
    @State (value = STATE_WIFI,
            timeout = 60 * DateUtils.SECOND_IN_MILLIS)
    @Transitions(value = {
            @Transition(on = {StateMachine.Timeout.class, ProviderEvents.WifiStillEvent.class},
                    to = STATE_SLEEP,
                    performer = GenericPerformers.PerformDisableWifiProvider.class),
            @Transition (on = {ProviderEvents.BluetoothForceConnectionEvent.class},
                    to = STATE_BLUETOOTH,
                    performer = GenericPerformers.PerformBluetoothConnectToKnown.class),
            @Transition (on = {ProviderEvents.WifiMovingEvent.class, ProviderEvents.SignificantMovementEvent.class},
                    to = STATE_BLUETOOTH,
                    performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                    predicateClass = GenericPredicates.PredicateNotOnKnownWifiNetwork.class)
    })
    public static class WifiState extends BaseState<String> {
    }

    // After 40 seconds without a stop or movement decision, or on a bad accelerometer, the machine
    // falls back to Wi-Fi detection.
    @State(value = ACCEL_STATE, timeout = 40 * DateUtils.SECOND_IN_MILLIS)
    @Transitions(value = {
            @Transition(on = ProviderEvents.UserNotMovingEvent.class,
                    performer = GenericPerformers.PerformDisableAccelProvider.class,
                    to = STATE_SLEEP),
            @Transition(on = {StateMachine.Timeout.class, ProviderEvents.BadAccelerometerEvent.class},
                    performer = GenericPerformers.PerformEnableWifiProvider.class,
                    to = STATE_WIFI),
            @Transition(on = ProviderEvents.BluetoothForceConnectionEvent.class,
                    performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                    to = STATE_BLUETOOTH),
            @Transition(on = ProviderEvents.SignificantMovementEvent.class,
                    performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                    predicateClass = GenericPredicates.PredicateNotOnKnownWifiNetwork.class,
                    to = STATE_BLUETOOTH)

    })
    public static class AccelState extends BaseState<String> {
        @Override
        public void onExit(Event<?> event, StateObject<String> from) {
            // Only a timeout exit away from a known Wi-Fi network sets the play-services flag;
            // other exits leave it unchanged.
            if (event instanceof StateMachine.Timeout && !WifiProvider.getInstance().isConnectedToKnownNetwork()) {
                PlayServicesProvider.getInstance().setPlayServicesFunky(true);
            }
        }
    }

    // 50,000 ms is 50 seconds, after which the accel provider is enabled if not every link
    // supports reverse connect.
    @State(value = STATE_SLEEP, timeout = 50000)
    @Transitions(value = {
                          @Transition(on = ProviderEvents.SignificantMovementEvent.class,
                                      performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                                      predicateClass = GenericPredicates.PredicateNotOnKnownWifiNetwork.class,
                                      to = STATE_BLUETOOTH),
                          @Transition(on = ProviderEvents.BluetoothForceConnectionEvent.class,
                                      performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                                      predicateClass = GenericPredicates.PredicateDeviceDisconnected.class,
                                      to = STATE_BLUETOOTH),
                          @Transition(on = StateMachine.Timeout.class,
                                      performer = GenericPerformers.PerformEnableAccelProvider.class,
                                      predicateClass = GenericPredicates.PredicateNotAllLinksSupportReverseConnect.class,
                                      to = ACCEL_STATE)
                         })
    public static class SleepState extends BaseState<String> {
        @Override
        public void onEnter(Event event) {
            // Clears any drive start so the next drive records a fresh one.
            driveStartedTime = 0L;

            PlayServicesProvider.getInstance().toggleLocationUpdates(true);

            // Pairs with BluetoothState, which turns logging back on when a connection search
            // starts.
            LogManager.getInstance().setLoggingEnabled(false);

            AutomaticApplication.setServiceForeground(UserInfo.getInstance().startForeground);
        }
    }

    // Leaves only on a wake event, back to sleep, or a forced Bluetooth connection.
    @State(value = STATE_DEEP_SLEEP)
    @Transitions(value = {
                          @Transition(on = Events.WakeEvent.class,
                                      to = STATE_SLEEP),
                          @Transition(on = ProviderEvents.BluetoothForceConnectionEvent.class,
                                      performer = GenericPerformers.PerformBluetoothConnectToKnown.class,
                                      to = STATE_BLUETOOTH)
                         })
    public static class DeepSleepState extends BaseState<String> {
        @Override
        public void onEnter(Event event) {
            // Reverse connect stays off for the whole deep sleep; onExit turns it back on
            // whichever way the state is left.
            BluetoothProvider.getInstance().disableReverseConnect();
            // Mode 3 stops location updates, the same mode end drive uses to stop them.
            PlayServicesProvider.getInstance().setLocationMode(3);
            WifiProvider.getInstance().stopScan();
        }

        @Override
        public void onExit(Event<?> event, StateObject<String> from) {
            super.onExit(event, from);
            BluetoothProvider.getInstance().enableReverseConnect();
        }
    }
}
