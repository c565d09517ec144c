/*
 * Runs the Bluetooth setup of a link device as a state machine built from annotations. Each
 * state's @Transitions map an event, whether posted on the shared EventBus or passed to
 * machine().handleEvent, to the next named state, and onEnter/onExit drive the shared
 * BluetoothProvider. The normal path goes: undiscovered scans until a device is found, discovered
 * pairs it, paired connects it, connected asks the hardware for a setup packet, and
 * encryption.received registers that packet with the server. A non-null PinVerifiedEvent then runs
 * PerformPinVerified, which stores the keys in the setup link info and connects as the current
 * user. Static fields carry the found or paired device from one state to the next, and
 * AutomaticApplication.lastStopTime marks when discovery started for the timing logs. The
 * machine's context must be a PlugInParentFragment.
 */
package com.peltanor.ui.setup.step2;

import android.bluetooth.BluetoothDevice;
import android.util.Pair;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticBluetoothException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.platform.Event;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.bluetooth.AndroidBluetoothDevice;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.states.GenericPredicates;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.crashlytics.android.Crashlytics;
import com.zaldetia.states.BaseState;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineDefinition;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Expression;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.StateTransition;
import com.zaldetia.states.transition.Transition;
import com.zaldetia.states.transition.Transitions;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@SuppressWarnings("ConstantConditions")
public class LinkConnectingTile {
    /**
     * One provider instance is shared by every state class, so a discovery, listen or connect
     * started in one state is the same one the next state cancels or waits on.
     */
    static BluetoothProvider bluetoothProvider = BluetoothProvider.getInstance();

    /**
     * Carries the server's registration response. Non-null data runs PerformPinVerified and moves
     * to pin.verified. Null data is posted for a 400 reply that is not the unsupported-generation
     * error, and it routes encryption.received to pin.invalid.
     */
    public static class PinVerifiedEvent extends BaseEvent<ResponsesInternal.HardwareResponse>
    {
        public PinVerifiedEvent(ResponsesInternal.HardwareResponse data)
        {
            super("event.pin.verified", data);
        }
    }

    /**
     * The pin.invalid state answers this event by moving back to encryption.received; its payload
     * is a setup response.
     */
    private static class RetryServerRegistrationEvent extends BaseEvent<ProtocolMessageConfigs.SetupResponse>
    {
        RetryServerRegistrationEvent(final ProtocolMessageConfigs.SetupResponse finalResponse) {
            super("RETRY_REQUEST", finalResponse);
        }
    }

    /**
     * Handed straight to the machine by ConnectedState. Null data means the setup packet request
     * ended without a result, and the connected state re-enters itself. Non-null data moves to
     * encryption.received, whose onEnter registers the packet.
     */
    private static class SetupResponseEvent extends BaseEvent<ProtocolMessageConfigs.SetupResponse>
    {
        SetupResponseEvent(ProtocolMessageConfigs.SetupResponse data)
        {
            super("event.setup.response.success", data);
        }
    }

    /**
     * Holds the HTTP status and the device id of a failed registration that got a non-400
     * response; both the definition-level and the encryption.received transitions send it to the
     * error state.
     */
    private static class ServerErrorEvent extends BaseEvent<Pair<Integer, String>>
    {
        public ServerErrorEvent(Pair<Integer, String> data)
        {
            super("plugin.event.setup.servererror", data);
        }
    }

    /**
     * Performer attached to the non-null PinVerifiedEvent transitions out of the error and
     * encryption.received states; returning true lets the move to pin.verified go ahead.
     */
    public static class PerformPinVerified implements Performer<StateObject>
    {
        @Override
        public boolean perform(StateTransition<StateObject> transition)
        {
            // This performer is only declared on PinVerifiedEvent transitions, so the event data
            // is the server's HardwareResponse.
            final ResponsesInternal.HardwareResponse serverResponse = (ResponsesInternal.HardwareResponse)transition.event().data();

            // The keys start as empty arrays and are decoded in order. If wrapped_key is not valid
            // hex, both stay empty. If only encryption_key fails, wrappedKey keeps its bytes. Each
            // hex pair is one byte, so "0a1b" becomes {0x0a, 0x1b}, and an odd-length string
            // throws DecoderException.
            byte[] wrappedKey = new byte[0];
            byte[] encryptionKey = new byte[0];

            try
            {
                wrappedKey = Hex.decodeHex(serverResponse.wrapped_key.toCharArray());
                encryptionKey = Hex.decodeHex(serverResponse.encryption_key.toCharArray());
            }
            catch (DecoderException ignored)
            {

            }

            // The link info stores the original hex strings, not the decoded bytes.
            final String wrappedKeyString = serverResponse.wrapped_key;
            final String encryptionKeyString = serverResponse.encryption_key;

            // ConnectedState.onEnter stored the socket on this fragment, so connectedDevice()
            // returns the socket that the setup packet came over.
            PlugInParentFragment outerFragment = (PlugInParentFragment)transition.to().machine().context();
            // When no device is returned, nothing is stored and no connect happens, but perform
            // still returns true and the machine reaches pin.verified.
            AutomaticDevice device = AndroidHardwareDevice.getOrCreateDevice(outerFragment.connectedDevice());

            if (device != null) {
                // The user is registered on the device with the wrapped key before the connect
                // call, which uses the encryption key.
                device.addUser(UserInfo.getInstance().userId, wrappedKey);

                LinkInfoManager.getSetupLinkInfo().macAddress = outerFragment.connectedDevice().connectedDevice().getAddress();
                LinkInfoManager.getSetupLinkInfo().encryptionKey = encryptionKeyString;
                LinkInfoManager.getSetupLinkInfo().wrappedKey = wrappedKeyString;
                // lastSeen is a long-form US-locale date string with no time part.
                LinkInfoManager.getSetupLinkInfo().lastSeen = DateFormat.getDateInstance(DateFormat.FULL, Locale.US).format(new Date());
                LinkInfoManager.getSetupLinkInfo().isSynchronized = false;

                try
                {
                    // An IOException from connect is only printed. The transition still completes,
                    // and pin.verified's 45 s timeout then leads to the timeout state.
                    device.connect(UserInfo.getInstance().userId, encryptionKey, "unknown");

                }
                catch (IOException e)
                {

                    e.printStackTrace();
                }
            }
            return true;
        }
    }


    /**
     * Definition-level transitions. A start or reset with the device disconnected goes to
     * turning_on, and a reset with it connected goes to connected. A hardware disconnect goes to
     * try.reverse.connect, a hardware connect to linked, a Bluetooth socket connect to connected,
     * Bluetooth disabled to its own state, and a ServerErrorEvent to error.
     */
    @Transitions({
            @Transition(on = { StateMachine.StateMachineStart.class, StateMachine.StateMachineReset.class},
                    predicateClass = GenericPredicates.PredicateDeviceDisconnected.class, to = "plugin.state.turning_on"),
            @Transition(on = HardwareEvents.DeviceDisconnectedEvent.class, to = "plugin.state.try.reverse.connect"),
            @Transition(on = HardwareEvents.DeviceConnectedEvent.class, to = "plugin.state.linked"),
            @Transition(on = ProviderEvents.BluetoothDeviceConnectedEvent.class, to = "plugin.state.connected"),
            @Transition(on = StateMachine.StateMachineReset.class, predicateClass = GenericPredicates.PredicateDeviceConnected.class, to = "plugin.state.connected"),
            @Transition(on = ProviderEvents.BluetoothDisabledEvent.class, to = "plugin.state.bluetooth.disabled"),
            @Transition(on = ServerErrorEvent.class, to = "plugin.state.error"),

    })
    public static class LinkConnectingStateMachineDefinition implements StateMachineDefinition{

        // Set when DiscoveredState is entered through a discovery event, and read when that state
        // is re-entered to pair. It is static, so the value survives new state instances.
        static BluetoothDevice cached_state_discovered_device = null;
        // 120 s timeout. The retry counter is an instance field, and reuseOnReEnter asks for the
        // same instance to be used again on the self-transition that a finished discovery causes.
        @State(value = "plugin.state.undiscovered", timeout = 120000, reuseOnReEnter = true)
        @Transitions({
                @Transition(on = ProviderEvents.BluetoothDeviceDiscoveredEvent.class, to = "plugin.state.discovered"),
                @Transition(on = ProviderEvents.BluetoothDevicePairedEvent.class, to = "plugin.state.paired"),
                @Transition(on = FullScreenVideoEvent.class, to = "plugin.state.fullscreen.video"),

                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.timeout"),

                // we start discovery in the entry method, so also here we need to handle this event to circularly refresh the discovery
                @Transition(on = ProviderEvents.BluetoothDiscoveryFinished.class, to = "plugin.state.undiscovered")})
        public static class UndiscoveredState extends BaseState<String> {

            // Two finished discoveries end the search. After the first finish, onExit sets retries
            // to 1 and re-entry scans again. After the second, retries becomes 2 and a Timeout is
            // posted. The re-entry then returns early because 2 >= 2, and the Timeout moves the
            // machine to the timeout state.
            final int MAX_RETRIES = 2;

            int retries = 0;

            @Override
            public void onEnter(Event event) {
                ALog.logInfo("Retry count: "+ retries);
                if (retries >= MAX_RETRIES)
                {
                    ALog.logInfo("Not discovering because we already tried a few times.");
                    return;
                }
                bluetoothProvider.stopAcceptThread();



                ALog.logInfo("UndiscoveredState: from " + event.name());
                // Stamped at each discovery start. ConnectedState and LinkedState subtract it from
                // the current time to log connection times in milliseconds.
                AutomaticApplication.lastStopTime = System.currentTimeMillis();
                // A false result from startDiscovery is not acted on. The state then waits for a
                // discovered, paired, video, finished or timeout event.
                if (!bluetoothProvider.startDiscovery())
                {}
            }


            @Override
            public void onExit(final Event<?> transitionEvent, final StateObject<String> transitionFrom) {
                super.onExit(transitionEvent, transitionFrom);

                // count finished discoveries; give up after MAX_RETRIES
                if (transitionEvent instanceof ProviderEvents.BluetoothDiscoveryFinished) {
                    retries++;
                    if (retries >= MAX_RETRIES) {
                        ALog.logInfo("Error: Couldn't find a link in BT discovery");
                        // The Timeout carries this state's name and ends the search before the 120
                        // s timer does. Because onExit runs during the self-transition, the event
                        // arrives after re-entry, and onEnter has already skipped scanning.
                        EventBus.getSharedBus().post(new StateMachine.Timeout(name()));
                    }
                }
            }
        }


        // Listens for 10 s so the device can connect on its own. A pairing moves on to paired, and
        // the timeout falls back to discovery.
        @State(value = "plugin.state.try.reverse.connect", timeout = 10000)
        @Transitions({
                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.undiscovered"),
                @Transition(on = ProviderEvents.BluetoothDevicePairedEvent.class, to = "plugin.state.paired")
        })
        public static class TryReverseConnect extends BaseState<String> {

            @Override
            public void onEnter(Event event) {
                bluetoothProvider.startListening();
            }
        }

        // Set from the paired event. It is kept when onEnter only cancels a discovery, so the
        // BluetoothDiscoveryFinished self-transition that follows can still connect the device. It
        // is cleared after each connect attempt.
        private static AndroidBluetoothDevice pairingDevice = null;
        // A 60 s timeout here leads to the error state, not to timeout.
        @State(value = "plugin.state.paired", timeout = 60000)
        @Transitions({
                @Transition(on = ProviderEvents.BluetoothDiscoveryFinished.class, to = "plugin.state.paired"),
                @Transition(on = ProviderEvents.BluetoothDeviceConnectFailedEvent.class, to = "plugin.state.timeout"),
                @Transition(on = ProviderEvents.BluetoothDeviceConnectedEvent.class, to = "plugin.state.connected"),
                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.error")
        })
        public static class PairedState extends BaseState<String> {

            @Override
            public void onEnter(Event event) {
                ALog.logInfo("PairedState!" + event.name());
                if (event instanceof ProviderEvents.BluetoothDevicePairedEvent) {
                    pairingDevice = (AndroidBluetoothDevice) event.data();
                }
                // If a discovery was running, the connect waits for the BluetoothDiscoveryFinished
                // re-entry. That re-entry calls cancelDiscovery again and only connects when it
                // reports false.
                boolean isCancelledDiscovery = bluetoothProvider.cancelDiscovery();
                if (isCancelledDiscovery) {
                    ALog.logInfo("PairedState: called cancel discovery as already paired. Waiting for notification of stoppage.");
                } else {
                    if (pairingDevice != null) {
                        ALog.logInfo("PairedState! "+ pairingDevice.getName() + " "+ pairingDevice.getAddress() + " " + pairingDevice.isConnected());
                    }
                    // The connect is only attempted while the device is not yet connected. A
                    // RuntimeException is printed, and the state waits for a connected,
                    // connect-failed or timeout event.
                    if (pairingDevice != null && !pairingDevice.isConnected()) {
                        try {
                            bluetoothProvider.connectDevice(pairingDevice);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    } else {
                        assert(pairingDevice != null);
                        assert(pairingDevice.isConnected() == true);
                    }
                    // Cleared so that a later entry without a paired event does not reuse this
                    // device.
                    pairingDevice = null;
                }
            }
        }

        // 100 s timeout. The retry counter lives on the instance, so reuseOnReEnter keeps it
        // across the pair-failure self-transitions.
        @State(value = "plugin.state.discovered", reuseOnReEnter = true, timeout = 100000)
        @Transitions({
                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.timeout"),
                @Transition(on = ProviderEvents.BluetoothDeviceLookupFailed.class, to = "plugin.state.error"),
                @Transition(on = {ProviderEvents.BluetoothDiscoveryFinished.class, ProviderEvents.BluetoothDevicePairFailedEvent.class}, to = "plugin.state.discovered"),
                @Transition(on = ProviderEvents.BluetoothDevicePairedEvent.class, to = "plugin.state.paired"),
        })
        public static class DiscoveredState extends BaseState<String> {

            // Pairing ends after the fourth failure. Failures 1 to 3 take retries to 3, and each
            // re-entry pairs again. The fourth makes retries 4, which is more than 3, so a Timeout
            // is posted.
            final int MAX_RETRIES = 3;

            int retries = 0;

            @Override
            public void onEnter(Event event) {
                super.onEnter(event);

                ALog.logInfo("DiscoveredState! About to pair: " + event.name());
                // First entry: cancelling discovery raises a BluetoothDiscoveryFinished event, and
                // that event re-enters this state, where pairing starts with the cached device.
                if (event instanceof ProviderEvents.BluetoothDeviceDiscoveredEvent) {
                    bluetoothProvider.cancelDiscovery();
                    cached_state_discovered_device = (BluetoothDevice) event.data();

                } else if (event instanceof ProviderEvents.BluetoothDiscoveryFinished || event instanceof ProviderEvents.BluetoothDevicePairFailedEvent) {


                    // A device that is not yet bonded gets a pair request, and the state waits for
                    // paired or pair-failed. One that is already bonded skips pairing: a paired
                    // event is posted with the wrapped device, so PairedState receives it as
                    // pairingDevice.
                    if (!bluetoothProvider.isAlreadyPaired(cached_state_discovered_device)) {
                        bluetoothProvider.pairDevice(cached_state_discovered_device);
                    } else {
                        EventBus.getSharedBus().post(new ProviderEvents.BluetoothDevicePairedEvent(new AndroidBluetoothDevice(cached_state_discovered_device)));
                    }

                } else {
                    // any other event: forget the cached device
                    cached_state_discovered_device = null;
                }
            }

            @Override
            public void onExit(final Event<?> transitionEvent, final StateObject<String> transitionFrom) {
                super.onExit(transitionEvent, transitionFrom);

                if (transitionEvent instanceof ProviderEvents.BluetoothDevicePairFailedEvent) {
                    retries++;
                    if (retries > MAX_RETRIES) {
                        ALog.logInfo("Error: Couldn't pair with link");
                        // The Timeout moves the machine to the timeout state, and the exception is
                        // sent to Crashlytics as a non-fatal report.
                        EventBus.getSharedBus().post(new StateMachine.Timeout(name()));
                        Crashlytics.logException(new AutomaticBluetoothException("DEVICE_PAIR_FAILED to known device"));
                    }
                }
            }
        }


        // Declares no transitions of its own.
        @State(value = "plugin.state.fullscreen.video")
        public static class FullScreenVideoState extends BaseState<String> {}


        // 60 s timeout. A null SetupResponseEvent re-enters this state, which asks for the packet
        // again. A non-null one moves to encryption.received.
        @State(value = "plugin.state.connected", timeout = 60000, reuseOnReEnter = true)
        @Transitions({
                @Transition(on = ProviderEvents.BluetoothDeviceConnectFailedEvent.class, to = "plugin.state.timeout"),

                @Transition(on = SetupResponseEvent.class, predicate=@Expression(entity= Expression.Entity.EventData, operation = Expression.Operator.Equal, nullValue = true), to = "plugin.state.connected"),

                @Transition(on = SetupResponseEvent.class, predicate=@Expression(entity= Expression.Entity.EventData, operation = Expression.Operator.NotEqual, nullValue = true), to = "plugin.state.encryption.received"),

                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.timeout")
        })
        public static class ConnectedState extends BaseState<String>
        {
            // Kept across re-entries. A re-entry caused by a null setup response carries no
            // socket, so the socket from the earlier connected event is reused.
            DeviceSocket deviceSocket = null;
            @Override
            public void onEnter(final Event event)
            {
                ALog.logInfo("ConnectedState! "+ event.name());
                // Milliseconds since the last discovery started in UndiscoveredState.
                long connectionTime = System.currentTimeMillis() - AutomaticApplication.lastStopTime;
                LogManager.getInstance().logEvent(MutableMap.of("bluetooth_connection_time", connectionTime));

                if (event instanceof ProviderEvents.BluetoothDeviceConnectedEvent) {
                    deviceSocket = (DeviceSocket) event.data();
                }
                assert deviceSocket != null;
                ((PlugInParentFragment)machine().context()).setConnectedDevice(deviceSocket);

                // A packet is only requested over an open socket; otherwise the state waits for
                // its timeout or a connect failure.
                if (deviceSocket != null && deviceSocket.isConnected()) {
                    AutomaticDevice device = AndroidHardwareDevice.getOrCreateDevice(deviceSocket);
                    requestSetupPacket(device);
                }

            }

            // Both listeners hand their result straight to the machine instead of posting on the
            // bus. The first wraps the future's value in a SetupResponseEvent. The completion
            // listener sends one with null data, which the connected state's predicate turns into
            // a re-entry and another request.
            public void requestSetupPacket(AutomaticDevice device)
            {
                device.requestSetupPacket().addListener(new SilentFutureListener(){

                    @Override
                    public void completed(Future future) {
                        handleSetupResponse((SilentFuture) future);
                    }

                    public void handleSetupResponse(final SilentFuture<ProtocolMessageConfigs.SetupResponse> completed) {
                        machine().handleEvent(new SetupResponseEvent(completed.get()));
                    }

                }).addCompletionListener(new SilentFutureListener() {
                    @Override
                    public void completed(Future future) {
                        handleSetupFailure((SilentFuture) future);
                    }

                    public void handleSetupFailure(final SilentFuture<ProtocolMessageConfigs.SetupResponse> completed) {
                        machine().handleEvent(new SetupResponseEvent(null));
                    }
                });

            }
        }

        // Reached when a PinVerifiedEvent with null data arrives in encryption.received.
        @State(value = "plugin.state.pin.invalid")
        @Transitions({
                @Transition(on = RetryServerRegistrationEvent.class, to = "plugin.state.encryption.received"),
        })
        public static class PinUnverifiedState extends BaseState<String> {
        }

        // A PinVerifiedEvent with non-null data that arrives here still runs PerformPinVerified
        // and moves on to pin.verified.
        @State(value = "plugin.state.error")
        @Transitions({
                @Transition(on = PinVerifiedEvent.class, performer = PerformPinVerified.class,
                        predicate = @Expression(entity= Expression.Entity.EventData, operation = Expression.Operator.NotEqual, nullValue = true), to = "plugin.state.pin.verified")
        })
        public static class ErrorState extends BaseState<String> {
        }

        @State(value = "plugin.state.timeout")
        public static class TimeoutState extends BaseState<String> {
        }

        // Entered on a hardware connect event; logs the milliseconds since discovery started as
        // automatic_connection_time.
        @State(value = "plugin.state.linked")
        public static class LinkedState extends BaseState<String> {

            @Override
            public void onEnter(Event event) {
                ALog.logInfo("LinkedState!" + event.name());
                // time since discovery was started
                long connectionTime = System.currentTimeMillis() - AutomaticApplication.lastStopTime;
                LogManager.getInstance().logEvent(MutableMap.of("automatic_connection_time", connectionTime));
            }
        }

        @State(value = "plugin.state.pin.verified", timeout = 45000)
        @Transitions(@Transition(on = StateMachine.Timeout.class, to = "plugin.state.timeout"))
        public static class PinVerifiedState extends BaseState<String> {
        }


        // 90 s timeout. Two PinVerifiedEvent transitions are chosen by their predicate: non-null
        // data runs PerformPinVerified, and null data goes to pin.invalid. A null
        // SetupResponseEvent goes back to connected.
        @State(value = "plugin.state.encryption.received", timeout = 90000)
        @Transitions({
                @Transition(on = SetupResponseEvent.class, predicate = @Expression(entity = Expression.Entity.EventData,
                        operation = Expression.Operator.Equal,
                        nullValue = true), to = "plugin.state.connected"),

                @Transition(on = PinVerifiedEvent.class, performer = PerformPinVerified.class,
                        predicate = @Expression(entity = Expression.Entity.EventData,
                                operation = Expression.Operator.NotEqual,
                                nullValue = true),
                        to = "plugin.state.pin.verified"),

                @Transition(on = ServerErrorEvent.class, to = "plugin.state.error"),

                @Transition(on = PinVerifiedEvent.class, predicate = @Expression(entity = Expression.Entity.EventData,
                        operation = Expression.Operator.Equal,
                        nullValue = true), to = "plugin.state.pin.invalid"),

                @Transition(on = StateMachine.Timeout.class, to = "plugin.state.timeout")
        })
        public static class EncryptionReceivedState extends BaseState<String> {

            @Override
            public void onEnter(final Event event) {

                // Registration only runs on entry through a SetupResponseEvent.
                if (event instanceof SetupResponseEvent) {

                    final SetupResponseEvent videoEvent = (SetupResponseEvent)event;
                    final ProtocolMessageConfigs.SetupResponse response = videoEvent.data();

                    final RequestsInternal.RegisterHardwareData registerData = new RequestsInternal.RegisterHardwareData();
                    registerData.device_id = response.deviceId();
                    final String deviceId = registerData.device_id;

                    // The mark sits at position 0, and putLong writes the nonce big-endian into
                    // all 8 bytes. BigInteger(1, bytes) reads them as unsigned, so a nonce of -1
                    // becomes 18446744073709551615 rather than a negative value.
                    final ByteBuffer buffer = ByteBuffer.allocate(8);
                    buffer.mark();
                    buffer.putLong(response.deviceNonce().longValue());

                    registerData.device_nonce = new BigInteger(1, buffer.array());
                    registerData.encrypted_data = response.encryptedData();

                    // The PIN is read from the fragment's static field, so it has to be set before
                    // this state is entered.
                    registerData.pin = PlugInParentFragment.PIN;

                    // Returning to the mark lets the user nonce overwrite the same 8 bytes. The
                    // device nonce BigInteger is immutable, so this write does not change it.
                    buffer.reset();

                    buffer.putLong(response.userNonce().longValue());

                    registerData.user_nonce = new BigInteger(1, buffer.array());


                    // The request goes through RetryCallback with the short backoff. The inner
                    // Callback below receives the final success or failure.
                    AutomaticClientInternal.client().apiV3().setupRegister(registerData, new RetryCallback<>("setupRegister", registerData, RequestsInternal.RegisterHardwareData.class, RetryCallback.shortBackoff, new Callback<ResponsesInternal.HardwareResponse>()
                    {
                        @Override
                        public void success(final ResponsesInternal.HardwareResponse hardwareResponse, final Response response)
                        {
                            handleRegistrationResponse(hardwareResponse, response);
                        }

                        public void handleRegistrationResponse(final ResponsesInternal.HardwareResponse data, final Response response) {
                            // The response is posted on the shared bus, and non-null data drives
                            // the PerformPinVerified transition. After that, the device id and
                            // both keys are copied into the setup link info. Each missing value is
                            // logged as fatal instead of throwing.
                            EventBus.getSharedBus().post(new PinVerifiedEvent(data));

                            if( (registerData.device_id != null))
                                LinkInfoManager.getSetupLinkInfo().hardwareDeviceId = registerData.device_id;
                            else
                                ALog.logFatal("Fatal: DeviceId was null");

                            if( (data.encryption_key != null) )
                                LinkInfoManager.getSetupLinkInfo().encryptionKey = data.encryption_key;
                            else
                                ALog.logFatal("Fatal: Encryption key was null");

                            if( (data.wrapped_key != null) )
                                LinkInfoManager.getSetupLinkInfo().wrappedKey = data.wrapped_key;
                            else
                                ALog.logFatal("Fatal: Wrapped key was null");
                        }

                        @Override
                        public void failure(final RetrofitError retrofitError) {
                            // A 400 reply's body is read as raw bytes and decoded with the
                            // platform charset. The unsupported-generation marker posts
                            // GenerationNotSupportedError and disconnects the current device. Any
                            // other 400 posts a null PinVerifiedEvent, which leads to pin.invalid.
                            if(retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400)
                            {
                                String errorBody = new String(((TypedByteArray)retrofitError.getResponse().getBody()).getBytes());

                                if(errorBody.contains("err_generation_unsupported"))
                                {
                                    EventBus.getSharedBus().post(new Events.GenerationNotSupportedError());

                                    AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
                                    if (device != null)
                                    {
                                        device.disconnect();
                                    }
                                }
                                else
                                {
                                    EventBus.getSharedBus().post(new PinVerifiedEvent(null));
                                }
                            }
                            else {
                                // Other statuses become a ServerErrorEvent that leads to the error
                                // state. An error without a response posts nothing, so the state
                                // stays until its 90 s timeout.
                                if(retrofitError.getResponse() != null)
                                    EventBus.getSharedBus().post(new ServerErrorEvent(new Pair<>(retrofitError.getResponse().getStatus(), deviceId)));
                            }
                        }
                    }));
                }
            }
        }

        // Entered on a start or reset while the device is disconnected. It waits for
        // UserHasInstalledLinkAndIsReady before listening for the device.
        @State(value = "plugin.state.turning_on"
        )
        @Transitions({
                @Transition(on = UserHasInstalledLinkAndIsReady.class, to = "plugin.state.try.reverse.connect")
        })
        public static class BluetoothTurningOn extends BaseState<String> {

            @Override
            public void onEnter(Event event) {
            }

        }

        // Its constructor is package-private, so only code in this package can create and post it.
        public static class UserHasInstalledLinkAndIsReady extends BaseEvent<String>
        {
            UserHasInstalledLinkAndIsReady(String data)
            {
                super("USER_IS_READY", data);
            }
        }
    }
}
