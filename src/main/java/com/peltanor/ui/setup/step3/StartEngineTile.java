/*
 * Drives the car-setup step in which the user starts the engine. A state-machine definition moves
 * through these stages: device connection, ignition detection, capability reading, VIN reading,
 * vehicle registration and the insurance screen. Performer classes attached to transitions do the
 * device and network work, and the nested event classes carry user input and registration results
 * back into the machine. The performers share state through the current hardware device reference
 * and the setup link info in LinkInfoManager. Registration is sent once the vehicle capabilities
 * and protocol are known, or after a fallback delay, and its outcome is reported through
 * machine.handleEvent or the shared event bus.
 */
package com.peltanor.ui.setup.step3;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.Event;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.states.GenericPerformers;
import com.peltanor.states.GenericPredicates;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.Utils;
import com.peltanor.util.VinValidator;
import com.zaldetia.states.BaseState;
import com.zaldetia.states.Predicate;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineDefinition;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Expression;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.StateTransition;
import com.zaldetia.states.transition.Transition;
import com.zaldetia.states.transition.Transitions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Groups the events, performers and state-machine definition for this step; it holds no instance
 * state of its own.
 */
public class StartEngineTile {
    /**
     * Sets the device's ignition preference on and re-checks the ignition, whether or not that succeeded
     */
    private static void turnOnIgnitionPreference() {
        // Uses the device that is current at call time; with no device, nothing is sent and no
        // ignition check runs.
        AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if(device != null) {
            // Both listeners call checkIgnition(true), so the ignition check follows the
            // preference write on either listener path.
            device.setPreference("IGN", "on").addCompletionListener(new SilentFutureListener<Boolean>() {
                @Override
                public void completed(SilentFuture<Boolean> future) {
                    device.checkIgnition(true);
                }
            }).addListener(new  SilentFutureListener<Boolean>() {
                @Override
                public void completed(SilentFuture<Boolean> future) {
                    device.checkIgnition(true);
                }
            });

        }


    }

    /**
     * Carries an empty payload; StateVehicleRegistered moves to the insurance state on this event.
     */
    public static class InsuranceInfoEvent extends BaseEvent<String> {
        public InsuranceInfoEvent() {
            super("insurance.info", "");
        }
    }

    /**
     * Carries the VIN the user typed. The top-level transitions send non-null data to registration
     * and null data to the vin.undetected state.
     */
    public static class UserEnteredVinEvent extends BaseEvent<String> {
        public UserEnteredVinEvent(String data) {
            super("got.vin.from.user", data);
        }
    }

    public static class ContinueButtonClickedEvent extends BaseEvent<Boolean> {
        public ContinueButtonClickedEvent(Boolean data) {
            super("user.clicked.continue", data);
            // Building this event has a side effect: it sets the ignition preference on the
            // current device and triggers an ignition check, even if the event is never posted.
            turnOnIgnitionPreference();
        }
    }

    /**
     * The performers pass their own simple class name as the type. The data is the rejected VIN,
     * or "unknown" when none was available. StateRegisteringVehicle maps this event to
     * vin.undetected.
     */
    public static class RegistrationFailedEventVIN extends BaseEvent<String> {
        public RegistrationFailedEventVIN(String type, String data) {
            super(type, data);
        }
    }

    /**
     * Signals a registration failure other than a 400 response. StateRegisteringVehicle maps it to
     * registration.failed.
     */
    public static class RegistrationFailedEventNetwork extends BaseEvent<RetrofitError> {
        public RegistrationFailedEventNetwork(String type, RetrofitError data) {
            super(type, data);
        }
    }

    /**
     * The pair holds the device id first and the registered VIN second; it is posted after the
     * configuration fetch ends either way.
     */
    public static class RegistrationCompleteEvent extends BaseEvent<Pair<String, String>> {
        public RegistrationCompleteEvent(Pair<String, String> data) {
            super("vehicle.info.updated", data);
        }
    }

    /**
     * Builds the RegisterCar request from a VIN and the device's capabilities, protocol and id,
     * then sends it exactly when its flags allow, from whichever path finishes last.
     */
    public static class PerformVinRegistration implements Performer<StateObject> {
        /**
         * Set from the target state so the asynchronous callbacks can feed failure events back
         * into the machine after perform has returned.
         */
        private StateMachine machine;
        /**
         * The three flags are shared by the capability and protocol listeners and the 10-second
         * fallback runnable. registered_car stops a second registration from those paths once one
         * of them has sent it.
         */
        private Boolean read_pids = false;
        private Boolean read_protocol = false;
        private Boolean registered_car = false;
        @Override
        public boolean perform(StateTransition<StateObject> transition) {
            // Registers the car once the Capabilities & Protocol have been read, or after a delay
            BaseEvent<String> event = (BaseEvent<String>)transition.event();
            // The request is final so the listeners and the delayed runnable can fill in missing
            // fields before it is sent.
            final RequestsInternal.RegisterCar request = new RequestsInternal.RegisterCar();
            String vin = event.data();
            if(!VinValidator.isValidVin(vin)) {
                // An invalid VIN goes to the shared bus because machine has not been assigned yet
                // on this path; no device work is done.
                EventBus.getSharedBus().post(new RegistrationFailedEventVIN(getClass().getSimpleName(), vin));
            }
            else {
                request.vin = vin;
                final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                machine = transition.to().machine();
                if(device != null) {
                    request.supported_pids = device.currentVehicleCapabilities();
                    // An id already stored in the setup link info takes priority over the id the
                    // connected device reports.
                    if(LinkInfoManager.getSetupLinkInfo().hardwareDeviceId != null) {
                        request.device_id = LinkInfoManager.getSetupLinkInfo().hardwareDeviceId;
                    }
                    else {
                        request.device_id = device.deviceId();
                    }

                    // When the device has already cached capabilities, they count as read and no
                    // new read is started.
                    if(request.supported_pids != null && !request.supported_pids.isEmpty()) {
                        read_pids = true;
                    }
                    else {
                        // Read Vehicle Capabilities as the device reported it was empty
                        StartEngineTile.turnOnIgnitionPreference();
                        // Both listeners set read_pids, copy the future's result into the request
                        // and register only once the protocol is also known. If the protocol
                        // arrives later, the protocol listener does the registering instead.
                        device.readVehicleCapabilities()
                                .addListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                                    @Override
                                    public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future) {
                                        read_pids = true;
                                        if(read_pids && read_protocol && !registered_car) {
                                            request.supported_pids = future.get();
                                            registerCar(request, device);
                                            registered_car = true;
                                        }

                                    }
                                }).addCompletionListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                            @Override
                            public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future) {
                                read_pids = true; // marked as done even on failure so registration can go ahead
                                ALog.logInfo("Error: Failed to read pids");
                                if(read_pids && read_protocol && !registered_car) {
                                    request.supported_pids = future.get();
                                    registerCar(request, device);
                                    registered_car = true;
                                }
                            }
                        });
                    }

                    // Send the VIN to the Link Device
                    ((AbstractAutomaticDevice)device).setDeviceVin(vin);
                    // Logs success only when the VIN is non-null and contains a printable,
                    // non-whitespace character.
                    if(vin != null && (vin == null || TextUtils.isGraphic(vin)))
                        ALog.logDebug("Sent VIN to car: " + vin);
                    else
                        ALog.logDebug("Error: VIN sent to Link was empty!");

                    // A cached, non-empty protocol is used directly; otherwise an asynchronous
                    // read is started and the device's protocol is re-read in its listeners.
                    if(device.currentVehicleProtocol() != null && !device.currentVehicleProtocol().isEmpty()) {
                        request.obd_protocol = device.currentVehicleProtocol();
                        read_protocol = true;
                    }
                    else {
                        StartEngineTile.turnOnIgnitionPreference();
                        device.readVehicleProtocol()
                                .addListener(new SilentFutureListener<String>() {
                                    @Override
                                    public void completed(SilentFuture<String> future) {
                                        read_protocol = true;
                                        // Registers only if capabilities are already marked read.
                                        // Otherwise the capability listener, or the fallback
                                        // runnable, will send the request once it has the
                                        // protocol.
                                        if(read_pids && !registered_car) {
                                            request.obd_protocol = device.currentVehicleProtocol();
                                            registerCar(request, device);
                                            registered_car = true;
                                        }
                                    }
                                })
                                .addCompletionListener(new SilentFutureListener<String>() {
                                    @Override
                                    public void completed(SilentFuture<String> future) {
                                        read_protocol = true;
                                        ALog.logInfo("Couldn't read vehicle protocol " + LinkInfoManager.firmwareVersion);
                                        if(read_pids && !registered_car) {
                                            request.obd_protocol = device.currentVehicleProtocol();
                                            registerCar(request, device);
                                            registered_car = true;
                                        }
                                    }
                                });
                    }

                    // Stores the device's feature names in the setup link info before any
                    // registration request goes out.
                    LinkInfoManager.getSetupLinkInfo().supportedFeatures = LinkInfoManager.featureNames(device.deviceFeatures());
                    // Registers straight away only when both the capabilities and the protocol
                    // were cached. For example, with cached PIDs but no protocol, the 10-second
                    // fallback is scheduled, and the protocol listener usually registers first.
                    if(request.supported_pids != null && !request.supported_pids.isEmpty() && request.obd_protocol != null) {
                        registerCar(request,device);
                    }
                    else {
                        //if we cant send a response in ~10 seconds, just send it anyway
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Sends whatever the request holds after 10 seconds, even with
                                // capabilities or protocol still missing, unless a listener has
                                // already registered.
                                if(!registered_car) {
                                    if(machine != null) {
                                        registerCar(request,device);
                                        registered_car = true;
                                    }
                                }

                            }
                        }, TimeUnit.SECONDS.toMillis(10));
                    }
                }
                else {
                    // With no device, the machine receives a disconnect event; the top-level
                    // transition for it also requires the disconnected predicate.
                    machine.handleEvent(new HardwareEvents.DeviceDisconnectedEvent(device));
                }
            }
            // Always returns true, so the transition to registering.vehicle completes even for an
            // invalid VIN; the failure event then moves the machine on.
            return true;
        }

        /**
         * Sends the request through a RetryCallback and turns the server reply into machine events
         * or a bus event.
         */
        private void registerCar(final RequestsInternal.RegisterCar registerCar, final AutomaticDevice device) {
            AutomaticClientInternal.client().registerCar(registerCar, new RetryCallback<ResponsesInternal.RegisterCar>("registerCar", registerCar, RequestsInternal.RegisterCar.class, new Callback<ResponsesInternal.RegisterCar>() {
                @Override
                public void success(ResponsesInternal.RegisterCar registeredCar, Response response) {
                    // On success, the device id becomes the hardware id. The request VIN is
                    // preferred over the device's VIN as the associated vehicle, and the link info
                    // is marked unsynchronized so the scheduled sync pushes it.
                    if(device != null && device.deviceId() != null) {
                        LinkInfoManager.getSetupLinkInfo().hardwareDeviceId = device.deviceId();
                        if(registerCar.vin != null)
                            LinkInfoManager.getSetupLinkInfo().associatedVehicle = registerCar.vin;
                        else if(device.vehicleVin() != null)
                            LinkInfoManager.getSetupLinkInfo().associatedVehicle = device.vehicleVin();
                        LinkInfoManager.getSetupLinkInfo().isSynchronized = false;
                        LinkInfoManager.getInstance().scheduleSync();
                        // A success without a request VIN is still treated as a VIN failure, with
                        // "unknown" as the data.
                        if(registerCar == null || registerCar.vin == null) {
                            String failedVin;
                            if(registerCar != null && registerCar.vin != null)
                                failedVin = registerCar.vin;
                            else {
                                ALog.logInfo("Error: VIN was null!");
                                if(device.deviceId() == null) {
                                    ALog.logInfo("Error: deviceID was null!");
                                }
                                failedVin = "unknown";
                            }
                            machine.handleEvent(new RegistrationFailedEventVIN(getClass().getSimpleName(), failedVin));
                        }

                    }
                    else {
                        // With no device or no device id, success is reported to the machine as a
                        // VIN failure.
                        machine.handleEvent(new RegistrationFailedEventVIN(getClass().getSimpleName(), "unknown"));
                    }

                    // Get the Configurations
                    AutomaticClientInternal.client().apiNewtonMobile().getConfigurations(new Callback<ResponsesInternal.Configurations>() {
                        @Override
                        public void success(ResponsesInternal.Configurations configurations, Response response) {
                            ALog.logInfoWithDetail("Success: Got Configuration!", Utils.getGson().toJson(configurations));
                            UserInfo.getInstance().applyConfigurations(configurations);
                            // Both the success and failure callbacks post the same completion
                            // event, so a failed configuration fetch still completes registration.
                            EventBus.getSharedBus().post(new RegistrationCompleteEvent(new Pair<String,String>(device.deviceId(),registeredCar.vin)));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ALog.logInfo("Error: Failed to get Configuration");
                            EventBus.getSharedBus().post(new RegistrationCompleteEvent(new Pair<String,String>(device.deviceId(),registeredCar.vin)));
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // 400 means the server rejected the VIN
                    if(error.getResponse() != null && error.getResponse().getStatus() == 400) {
                        machine.handleEvent(new RegistrationFailedEventVIN(getClass().getSimpleName(), registerCar.vin));
                    }
                    else {
                        machine.handleEvent(new RegistrationFailedEventNetwork(getClass().getSimpleName(), error));
                    }
                }
            }));
        }
    }

    /**
     * Runs on the transition from ignition.detected to capabilities.read and asks the current
     * device to read the VIN.
     */
    public static class PerformVinRead implements Performer<StateObject>{
        @Override public boolean perform(StateTransition<StateObject> transition) {
            final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
            if(device != null) {
                // Does nothing without a device; the top-level DeviceVinReadEvent transitions
                // handle the VIN read result.
                device.readVIN(false);
            }
            return true;
        }
    }

    /**
     * Has no side effects; its only role is to let the null-VIN transitions move to
     * vin.undetected.
     */
    public static class PerformVinReadFailed implements Performer<StateObject>{
        @Override public boolean perform(StateTransition<StateObject> transition) {
            return true;
        }
    }

    /**
     * Runs when ignition is detected and, after a 2-second delay, asks the device for its protocol
     * and capabilities.
     */
    public static class PerformVehicleCapabilitiesRead implements Performer<StateObject>{
        @Override public boolean perform(final StateTransition<StateObject> transition) {
            Handler handler = new Handler();
            // The delay runs on the looper of the calling thread; the device is looked up only
            // when the runnable fires, so a disconnect in those 2 seconds skips the reads.
            handler.postDelayed(new Runnable() {
                public void run() {
                    transition.to().machine();
                    final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
                    if(device != null) {
                        // The result of the protocol read is not observed here;
                        // PerformVinRegistration later reads the cached protocol.
                        device.readVehicleProtocol();
                        device.readVehicleCapabilities().addListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                            @Override
                            public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future) {
                                // Writes each capability to the LogManager; a null list is
                                // skipped.
                                List<ProtocolMessageConfigs.VehicleOBDCapabilities> caps = future.get();
                                if(caps != null) {
                                    for (ProtocolMessageConfigs.VehicleOBDCapabilities cap: caps) {
                                        LogManager.getInstance().logMessage(cap.toString());
                                    }
                                }

                            }
                        }).addCompletionListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                            @Override
                            public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future) {
                                ALog.logInfo("Error reading vehicleCapabilities");
                            }
                        });
                    }
                }
            }, TimeUnit.SECONDS.toMillis(2));
            // Returns before the delayed reads start, so the state change does not wait for them.
            return true;
        }
    }


    /**
     * These transitions apply at the top level. Start and reset pick the connected or disconnected
     * state through the device predicates, and connection failures and disconnects go to the
     * disconnected state. A VIN from the device or from the user leads to registration when it is
     * non-null, and to vin.undetected when it is null.
     */
    @Transitions(
            value = {
                    @Transition(on = HardwareEvents.DeviceConnectedEvent.class, to = "ignition.state.start.connected"),
                    @Transition(
                            on = {StateMachine.StateMachineStart.class, StateMachine.StateMachineReset.class},
                            predicateClass = GenericPredicates.PredicateDeviceConnected.class,
                            to = "ignition.state.start.connected"),
                    @Transition(
                            on = {StateMachine.StateMachineStart.class, StateMachine.StateMachineReset.class},
                            predicateClass = GenericPredicates.PredicateDeviceDisconnected.class,
                            to = "ignition.state.start.disconnected"),
                    @Transition(
                            on = {HardwareEvents.DeviceConnectFailedEvent.class,
                                    ProviderEvents.BluetoothDeviceConnectFailedEvent.class,
                                    HardwareEvents.DeviceDisconnectedEvent.class},
                            predicateClass = GenericPredicates.PredicateDeviceDisconnected.class,
                            to = "ignition.state.start.disconnected"),

                    // VIN registration Transitions
                    @Transition(
                            on = HardwareEvents.DeviceVinReadEvent.class,
                            performer = PerformVinRegistration.class,
                            predicate = @Expression(entity = Expression.Entity.EventData, operation = Expression.Operator.NotEqual, nullValue = true),
                            to = "ignition.state.registering.vehicle"),
                    @Transition(
                            on = HardwareEvents.DeviceVinReadEvent.class,
                            performer = PerformVinReadFailed.class,
                            predicate = @Expression(entity = Expression.Entity.EventData, operation = Expression.Operator.Equal, nullValue = true),
                            to = "ignition.state.vin.undetected"),
                    @Transition(
                            on = UserEnteredVinEvent.class,
                            performer = PerformVinRegistration.class,
                            predicate = @Expression(entity = Expression.Entity.EventData, operation = Expression.Operator.NotEqual, nullValue = true),
                            to = "ignition.state.registering.vehicle"),
                    @Transition(
                            on = UserEnteredVinEvent.class,
                            performer = PerformVinReadFailed.class,
                            predicate = @Expression(entity = Expression.Entity.EventData, operation = Expression.Operator.Equal, nullValue = true),
                            to = "ignition.state.vin.undetected")

    })
    public static class StartEngineStateMachineDefinition implements StateMachineDefinition {


        // Enters with a 90-second timeout, after which the machine goes to the timeout state.
        @State(value = "ignition.state.start.disconnected", timeout = 90_000)
        @Transitions({
                @Transition(on = StateMachine.Timeout.class, to = "ignition.state.timeout")
        })
        public static class DisconnectedState extends BaseState<String> {
            @Override
            public void onEnter(Event event) {
                ALog.logInfo("Warning: Starting from STATE_START_DISCONNECTED");
                // Starts connecting to known links; a later DeviceConnectedEvent moves the machine
                // to start.connected.
                BluetoothProvider.getInstance().connectToKnownLinks(true);
            }
        }

        // None of the transitions shown lead into this state; once entered, it falls back to
        // disconnected after 100 seconds.
        @State(value = "ignition.state.device.discovered", timeout=100_000)
        @Transitions({
                @Transition(on = StateMachine.Timeout.class, to = "ignition.state.start.disconnected")
        })
        public static class StateDeviceDiscovered extends BaseState<String> {
            @Override public void onEnter(Event event) {
            }
        }

        // Waits 60 seconds for ignition. A timeout or a Continue click re-enters this same state,
        // and a possible-running-vehicle event moves on to configuring.
        @State(value = "ignition.state.start.connected", timeout = 60_000)
        @Transitions({
                @Transition(on = HardwareEvents.DeviceIgnitionOnEvent.class, performer = PerformVehicleCapabilitiesRead.class, to="ignition.state.ignition.detected"),
                @Transition(on = HardwareEvents.VehicleMightBeOnEvent.class, to = "ignition.state.configuring.vehicle"),

                @Transition(on = {StateMachine.Timeout.class, ContinueButtonClickedEvent.class}, to = "ignition.state.start.connected"),
        })
        public static class StateStartConnected extends BaseState<String> {
            // Discovery is cancelled on every entry, including re-entry after a timeout.
            @Override public void onEnter(Event event) {
                // Cancel Bluetooth Device Scan
                BluetoothProvider.getInstance().cancelDiscovery();

            }
        }

        // Each 45-second timeout re-checks the ignition until the counter reaches 3. The counter
        // lives on the state instance, so it only grows across re-entries when the instance is
        // reused, as reuseOnReEnter requests.
        @State(value = "ignition.state.configuring.vehicle", timeout = 45_000, reuseOnReEnter = true)
        @Transitions({
                // Tracing the counter: the first entry makes it 1; a timeout (1 < 3) re-enters and
                // makes it 2; a timeout (2 < 3) re-enters and makes it 3. The next timeout (3 >=
                // 3) goes to the timeout state, about 135 seconds in total.
                @Transition(on = HardwareEvents.DeviceIgnitionOnEvent.class, performer = PerformVehicleCapabilitiesRead.class, to="ignition.state.ignition.detected"),
                @Transition(on = StateMachine.Timeout.class, performer = GenericPerformers.PerformCheckIgnition.class, predicateClass = StateConfiguringVehicle.CounterPredicate.class/*Predicate: (counter < 3) AND (On Event* == "StateMachine.Timeout")*/, to="ignition.state.configuring.vehicle"),
                @Transition(on = StateMachine.Timeout.class, predicateClass = StateConfiguringVehicle.TimeOutPredicate.class /*Predicate: (counter >= 3) AND (On Event* == "StateMachine.Timeout")*/, to="ignition.state.timeout")
        })
        public static class StateConfiguringVehicle extends BaseState<String> {
            // Never reset within this class, so it counts every entry into the reused instance.
            int counter = 0;
            @Override public void onEnter(Event event) {
                counter++;
            }

            /*Predicate gets true when the internal counter is < 3 for the timeout event*/
            class CounterPredicate implements Predicate<Event<?>> {
                @Override public boolean apply(Event event) {
                    // The two predicates split timeouts at 3, so exactly one of them matches any
                    // given timeout event.
                    return ( (event instanceof StateMachine.Timeout) && (counter < 3));
                }
            }

            /*Predicate gets true when the internal counter is >= 3 for the timeout event*/
            class TimeOutPredicate implements Predicate<Event<?>> {
                @Override public boolean apply(Event event) {
                    return ( (event instanceof StateMachine.Timeout) && (counter >= 3));
                }
            }
        }

        // Moves on only when a capabilities-read event has non-null data, starting the VIN read;
        // otherwise it times out after 45 seconds.
        @State(value = "ignition.state.ignition.detected", timeout = 45_000)
        @Transitions({
                // A null capabilities payload matches no transition here, so the state waits for
                // its timeout.
                @Transition(on = HardwareEvents.VehicleCapabilitiesReadEvent.class,
                        performer = PerformVinRead.class,
                        predicate = @Expression(entity = Expression.Entity.EventData, operation = Expression.Operator.NotEqual, nullValue = true),
                        to = "ignition.state.capabilities.read"),
                @Transition(on = StateMachine.Timeout.class, to = "ignition.state.timeout")
        })
        public static class StateIgnitionDetected extends BaseState<String> {}

        // Waits 20 seconds for a VIN; the top-level VIN transitions can leave earlier, and a
        // timeout falls through to vin.undetected.
        @State(value = "ignition.state.capabilities.read", timeout = 20_000)
        @Transitions({
                @Transition(on = StateMachine.Timeout.class, to = "ignition.state.vin.undetected")
        })
        public static class StateCapabilitiesRead extends BaseState<String> {
            @Override
            public void onEnter(Event<?> event) {
                super.onEnter(event);
            }
        }

        // Transitions  for the VIN Registration.

        @State(value = "ignition.state.vin.undetected")
        public static class StateVinUndetected extends BaseState<String> {}

        // Holds for up to 90 seconds while the registration performer's callbacks report success,
        // a VIN failure or a network failure.
        @State(value = "ignition.state.registering.vehicle", timeout = 90_000)
        @Transitions({
                @Transition(on = RegistrationCompleteEvent.class, to = "ignition.state.vehicle.registered"),
                @Transition(on = RegistrationFailedEventVIN.class, to = "ignition.state.vin.undetected"),
                @Transition(on = RegistrationFailedEventNetwork.class, to = "ignition.state.registration.failed"),
                @Transition(on = StateMachine.Timeout.class, to = "ignition.state.timeout")
        })
        public static class StateRegisteringVehicle extends BaseState<String> {}

        // Has no outgoing transitions declared here; only the top-level transitions, such as
        // reset, lead out of it.
        @State(value = "ignition.state.registration.failed")
        public static class StateVehicleRegistrationFailed extends BaseState<String> {}

        // Shared end state for timeouts in the disconnected, ignition.detected, configuring and
        // registering stages.
        @State(value = "ignition.state.timeout")
        public static class StateTimeout extends BaseState<String> {}

        // Reached on RegistrationCompleteEvent; it waits for the insurance event to move on.
        @State(value = "ignition.state.vehicle.registered")
        @Transitions({
                @Transition(on = InsuranceInfoEvent.class, to="ignition.state.insurance"),
        })
        public static class StateVehicleRegistered extends BaseState<String> {
            @Override public void onEnter(Event event) {}
        }

        // The last state of this step; it declares no transitions of its own.
        @State(value = "ignition.state.insurance")
        public static class StateInsuranceInfo extends BaseState<String> {
            @Override public void onEnter(Event event) {
            }
        }
    }
}
