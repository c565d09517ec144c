/*
 * Drives one in-vehicle adapter through HardwareProtocol: each request method builds a packet with
 * ProtocolRequests, sends it with a ProtocolPacketReceiver callback, and completes a
 * SettableFuture through the delegate once the reply, or a null packet for a failed exchange,
 * arrives. After transport setup, connectComplete runs a fixed chain: clock check, device id,
 * firmware version, feature list, drive-record layout, OBD firmware version, and then the
 * connected notice and a debug poll every three minutes. Packets that arrive unasked are routed by
 * port in handlePacket and turned into delegate events. Instance fields cache what earlier replies
 * revealed (firmware versions, features, VIN, capabilities, the drive-record layout), and later
 * methods branch on that state.
 */
package com.peltanor.hardware;

import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.protocol.HardwareDevice;
import com.peltanor.hardware.protocol.HardwareProtocol;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.hardware.protocol.ProtocolRequests;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.hardware.protocol.porthandlers.ConfigPortHandler;
import com.peltanor.hardware.protocol.porthandlers.MILPortHandler;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.platform.Event;
import com.peltanor.platform.EventListener;
import com.peltanor.platform.message.ProtocolMessageConfig;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.Pair;
import com.peltanor.util.SettableFuture;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Equality and hashing go by deviceId once it is known, so two instances that read the same device
 * id compare equal; subclasses only supply the socket through the constructor.
 */
public abstract class AbstractAutomaticDevice extends HardwareDevice {
    private static final String TAG = AbstractAutomaticDevice.class.getSimpleName();
    /**
     * Receives every future completion, stored value and event; connectComplete and the reply
     * callbacks call it without a null check, so it must be set before connecting.
     */
    private AutomaticDevice.DeviceDelegate delegate;
    /**
     * One bit per drive TLV tag, bit n standing for the n-th tag added by addDriveTLVTag; sent to
     * the adapter as the drive TLV mask.
     */
    private long driveDataTagMask;

    /**
     * Field layout of a drive record, in insertion order; processDriveData builds driveDataConfig
     * from it on its first call.
     */
    private LinkedHashMap<String, ProtocolMessageConfig.ProtocolMessageTypes> driveDataDefinition;
    /**
     * Handle of the fixed-rate debug poll scheduled in notifyDelegateOnDeviceConnected.
     */
    private ScheduledFuture<?> debugFuture;
    /**
     * Receives the capability lists read from the vehicle, and its isSupported check decides
     * whether sendOBDCommand sends anything at all.
     */
    private OBDCommand commandHelper;

    /**
     * Store key holding the device time of the last debug record, in milliseconds;
     * readDeviceDebugData asks the adapter for debug data from that time on.
     */
    public static final String DEVICE_DEBUG_TIME = "device.debug.time";
    /**
     * Prefix of the store key for the raw feature string, joined directly with the firmware
     * version, so each firmware version keeps its own cached features.
     */
    private static final String DEVICE_FEATURES = "device.features";
    /**
     * Store key of the timestamp of the newest drive record, used as the start point of the next
     * drive-data request.
     */
    private static final String LAST_DRIVE_DATA_TIME = "drive.data.timestamp";
    /**
     * Store key for the adapter tick counter seen in the clock reply at connect time.
     */
    public static final String DEVICE_CONNECTED_TICKS = "device_connected_ticks";

    /**
     * Tick rate passed to the ignition parser in checkIgnition; handlePacket passes
     * ticksPerSecond(), which returns TICKS_PER_SECOND, and both are 10.
     */
    private int ticksPerSecond = 10;
    private String deviceId;
    private String firmwareVersion;
    private String obdFirmwareVersion;
    private String gpsFirmwareVersion;
    private String currentVehicleProtocol;
    private List<ProtocolMessageConfigs.VehicleOBDCapabilities> vehicleCapabilities;
    /**
     * Starts empty, so until features are read every contains check is false: supportsAutoLog()
     * gives false and getLinkType() gives LINK1.
     */
    private EnumSet<DeviceFeatures> deviceFeatures = EnumSet.noneOf(DeviceFeatures.class);
    private String deviceVin;
    private LinkedHashMap<String, ProtocolMessageConfig.ProtocolMessageTypes> gpsDataDefinition;
    /**
     * Built once from the drive definition and reused; its value mapper is replaced for each
     * packet because the header time and ticks differ each time.
     */
    private ProtocolMessageConfig<Map<String, Object>> driveDataConfig;
    private ProtocolMessageConfig<Map<String, Object>> gpsDataConfig;
    private String vin;
    /**
     * Single-thread scheduler for the debug poll; onDisconnect shuts it down and puts a fresh one
     * in its place for the next connection.
     */
    private ScheduledExecutorService executor;
    private Set<EventListener<? extends Event>> listeners;
    /**
     * Accelerometer ticks run at 100 per second (10 ms each), while drive, GPS and drive-event
     * ticks use TICKS_PER_SECOND, 10 per second (100 ms each).
     */
    private static final long ACCEL_TICKS_PER_SECOND = 100L;
    private static final long TICKS_PER_SECOND = 10L;

    /**
     * Hardware generation, chosen by getLinkType from the feature set.
     */
    public enum LinkType {
        LINK1(1),
        LINK2(2),
        LINK3(3);

        private final int code;

        private LinkType(int code) {
            this.code = code;
        }
    }

    /**
     * Protocol state comes from the superclass; features, versions and ids stay unset until
     * connectComplete fills them.
     */
    protected AbstractAutomaticDevice(DeviceSocket socket) {
        super(socket);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.commandHelper = new OBDCommand();
        this.listeners = new HashSet<>();
    }

    @Override
    public void setDelegate(AutomaticDevice.DeviceDelegate delegate) {
        this.delegate = delegate;
    }

    public AutomaticDevice.DeviceDelegate getDelegate() {
        return delegate;
    }

    public <D> void addListener(EventListener<? extends Event<D>> l) {
        listeners.add(l);
    }

    @Override
    public FutureResponse<HardwareEvents.IgnitionEvent> checkIgnition() {
        return this.checkIgnition(false);
    }

    @Override
    public FutureResponse<HardwareEvents.IgnitionEvent> checkIgnition(final boolean isSilent) {
        final EventArgSettableFuture<HardwareEvents.IgnitionEvent> future = new EventArgSettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.ignitionPacket();
        if (protocol == null) {
            this.onDisconnect();
            this.postCancelledResponse(future);
        } else {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else if (packet.getPayload() != null) {
                        HardwareEvents.IgnitionEvent event = ConfigPortHandler.parseIgnitionEvent(packet, ticksPerSecond);
                        if (event != null) {
                            event.setIsSilent(isSilent);
                        }
                        postResponse(future, event);
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<ProtocolMessageConfigs.SetupResponse> requestSetupPacket() {
        final SettableFuture<ProtocolMessageConfigs.SetupResponse> future = new SettableFuture<>();
        if (!super.setupTransport()) {
            future.cancel(true);
        } else {
            // A fresh random nonce goes into the setup request, and the same value is written into
            // the first decoded response, so the caller receives it with the device's answer.
            final Long userNonce = protocol.randomLong();
            ProtocolPacket packet = ProtocolRequests.setupPacket(userNonce);
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else if (packet.getPayload() != null) {
                        List<ProtocolMessageConfigs.SetupResponse> list = new ProtocolMessageConfig<>(ProtocolMessageConfigs.SetupResponse.class).decode(packet.getPayload());
                        // Only the first decoded SetupResponse is used; an empty or null decode
                        // completes the future with null.
                        if (list != null && list.size() > 0) {
                            list.get(0).userNonce = userNonce;
                            postResponse(future, list.get(0));
                        } else {
                            postResponse(future, null);
                        }
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<Boolean> addUser(final Number nonce, final byte[] challengeResponse) {
        final SettableFuture<Boolean> future = new SettableFuture<>();
        if (!super.setupTransport()) {
            future.cancel(true);
        } else {
            ProtocolPacket packet = ProtocolRequests.addKeyPacket(nonce, challengeResponse);
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        postResponse(future, packet.isAckPacket());
                    }
                }
            });
        }

        return future;
    }

    @Override
    public FutureResponse<String> readVIN(boolean includeVinFromConfig) {
        final SettableEventfulFuture<HardwareEvents.DeviceVinReadEvent, String> future =
                new SettableEventfulFuture<HardwareEvents.DeviceVinReadEvent, String>(
                        HardwareEvents.DeviceVinReadEvent.class, String.class);
        if (protocol == null) {
            AutomaticLogManager.logWithMessage(4, "AbstractAutomaticDevice", "Error: protocol was null when reading VIN");
            postCancelledResponse(future);
        } else if (includeVinFromConfig) {
            ProtocolPacket packet = ProtocolRequests.configPacket("VIN", null);
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                        if (value != null) {
                            // The config value is taken as-is apart from lowercasing; unlike the
                            // vin_string route there is no trim or length check.
                            vin = value.second().getText().toLowerCase();
                            postResponse(future, vin);
                        } else {
                            postResponse(future, null);
                        }
                    }
                }
            });
        } else if (deviceFeatures != null && deviceFeatures.contains(
                DeviceFeatures.VIN_STRING)) {
            ProtocolPacket packet = ProtocolRequests.configPacket("vin_string", null);
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: VIN_STRING config response is null");
                        postCancelledResponse(future);
                    } else {
                        Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                        if (value != null) {
                            String vin = value.second().getText().trim();
                            // Only a 17-character value after trimming is accepted and lowercased;
                            // for example a 16-character reply is logged and completes the future
                            // with null.
                            if (vin.length() == 17) {
                                AbstractAutomaticDevice.this.vin = vin.toLowerCase();
                                postResponse(future, AbstractAutomaticDevice.this.vin);
                            } else {
                                AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: VIN_STRING config response is: " + vin);
                                postResponse(future, null);
                            }
                        } else {
                            AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: parsed VIN_STRING config response is null");
                            postResponse(future, null);
                        }
                    }
                }
            });
        } else {
            // sendOBDCommand hands back an already-completed false future when the command is
            // unsupported or there is no protocol, and no reply ever reaches the receiver.
            Future<Boolean> promise = this.sendOBDCommand("0902", new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        String str = new String(packet.getPayload());
                        postResponse(future, OBDCommand.parseVin(str));
                    }

                }
            });
            // Covers the case just described: a future that is already done and false completes
            // this one with null so the caller is not left waiting. Interrupt and execution
            // failures are dropped and leave the future pending.
            if (promise.isDone()) {
                try {
                    if (!promise.get())
                        postResponse(future, null);
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
        }

        return future;
    }

    @Override
    public FutureResponse<String> readVehicleProtocol() {
        final SettableEventfulFuture<HardwareEvents.VehicleProtocolReadEvent, String> future =
                new SettableEventfulFuture<>(HardwareEvents.VehicleProtocolReadEvent.class, String.class);
        ProtocolPacket packet = ProtocolRequests.configPacket("obd_protocol", null);
        protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null) {
                    AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: OBD_PROTOCOL config response is null");
                    postCancelledResponse(future);
                } else {
                    Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                    if (value != null) {
                        String out = value.second().getText().trim();
                        // A reply containing "OK", "Unknown_Command" or "Unrecognized_Command" is
                        // taken as the adapter not answering the config query, and the question is
                        // repeated as the OBD command "ATDP", whose raw payload becomes the
                        // result.
                        if (out.contains("OK")
                                || out.contains("Unknown_Command")
                                || out.contains("Unrecognized_Command")) {
                            AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: OBD_PROTOCOL config response is: " + out);
                            sendOBDCommand("ATDP", new HardwareProtocol.ProtocolPacketReceiver() {
                                @Override
                                public void handlePacket(ProtocolPacket packet) {
                                    if (packet == null) {
                                        AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: OBD_PROTOCOL obd response is null");
                                        postCancelledResponse(future);
                                    } else {
                                        currentVehicleProtocol = new String(packet.getPayload());
                                        postResponse(future, currentVehicleProtocol);
                                    }
                                }
                            });
                        } else {
                            // The untrimmed text is stored here, while the check above used the
                            // trimmed copy.
                            currentVehicleProtocol = value.second().getText();
                            postResponse(future, currentVehicleProtocol);
                        }
                    } else {
                        AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: parsed OBD_PROTOCOL config response is null");
                        postResponse(future, null);
                    }
                }
            }
        });


        return future;
    }


    @Override
    public FutureResponse<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> readVehicleCapabilities() {
        ProtocolPacket packet = ProtocolRequests.obdPidAsciiPacket();

        final SettableEventfulFuture<HardwareEvents.VehicleCapabilitiesReadEvent, List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future =
                new SettableEventfulFuture<>(HardwareEvents.VehicleCapabilitiesReadEvent.class, (Class<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>) (Class<?>) List.class);
        protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null) {
                    postCancelledResponse(future);
                } else if (packet.getPayload() != null) {
                    List<ProtocolMessageConfigs.VehicleOBDCapabilities> caps = null;
                    try {
                        // A parse failure sends the older capability request, and its result
                        // completes this future.
                        caps = ConfigPortHandler.parseObdCapabilities(packet);
                    } catch (Exception e) {
                        AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: cannot parse OBD capabilities. " + e);
                        ((ListenableFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>) readVehicleCapabilitiesV1())
                                .addListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                                    @Override
                                    public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future1) {
                                        postResponse(future, future1.get());
                                    }
                                })
                                .addCompletionListener(new SilentFutureListener<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>() {
                                    @Override
                                    public void completed(SilentFuture<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future1) {
                                        postCancelledResponse(future);
                                    }
                                });
                        return;
                    }
                    // Registering comes before posting, so by the time listeners run,
                    // sendOBDCommand already accepts the commands these capabilities allow.
                    commandHelper.registerCapabilities(caps);
                    vehicleCapabilities = caps;
                    postResponse(future, caps);
                }
            }
        });


        return future;
    }

    @Deprecated
    public FutureResponse<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> readVehicleCapabilitiesV1() {
        ProtocolPacket packet = ProtocolRequests.obdPidsPacket();

        final SettableEventfulFuture<HardwareEvents.VehicleCapabilitiesReadEvent, List<ProtocolMessageConfigs.VehicleOBDCapabilities>> future =
                new SettableEventfulFuture<>(HardwareEvents.VehicleCapabilitiesReadEvent.class, (Class<List<ProtocolMessageConfigs.VehicleOBDCapabilities>>) (Class<?>) List.class);
        protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null) {
                    postCancelledResponse(future);
                } else if (packet.getPayload() != null) {
                    Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                    byte[] payload;
                    // The reply is either a config value named "obd_pids", whose raw bytes hold
                    // the records, or a bare payload that is decoded as a whole.
                    if (value != null && value.first().equals("obd_pids")) {
                        payload = value.second().getRaw();
                    } else {
                        payload = packet.getPayload();
                    }
                    List<ProtocolMessageConfigs.VehicleOBDCapabilitiesOld> capsOld = new ProtocolMessageConfig<>(ProtocolMessageConfigs.VehicleOBDCapabilitiesOld.class).decode(payload);
                    List<ProtocolMessageConfigs.VehicleOBDCapabilities> caps = new ArrayList<>();
                    for (ProtocolMessageConfigs.VehicleOBDCapabilitiesOld cap : capsOld) {
                        caps.add(cap.convert());
                    }
                    HashMap<Integer, Set<Integer>> set = new HashMap<>();
                    for (ProtocolMessageConfigs.VehicleOBDCapabilities old : caps) {
                        Set<Integer> pids = set.get(old.mode());
                        if (pids == null) {
                            set.put(old.mode(), old.pids());
                        } else {
                            pids.addAll(old.pids());
                        }
                        set.put(old.mode(), pids);
                    }
                    commandHelper.registerCapabilities(caps);
                    vehicleCapabilities = caps;
                    postResponse(future, caps);
                }
            }
        });


        return future;
    }

    /**
     * Returns the cached firmwareVersion when one is set, without a round trip. This method does
     * not write the field itself; the connect chain stores the result it returns.
     */
    public ListenableFuture<String> readFirmwareVersion() {
        final ProtocolPacket packet = ProtocolRequests.createVersionPacket(FirmwareUpdateType.AUTOMATIC);

        final SettableFuture<String> future = new SettableFuture<>();
        if (firmwareVersion != null) {
            postResponse(future, firmwareVersion);
        } else {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        postResponse(future, new String(packet.getPayload()));
                    }
                }
            });
        }

        return future;
    }

    /**
     * Uses the cached GPS version if present. Otherwise it reads the version, keeps it, and stores
     * it under deviceId + "_" + the GPS update type. With no protocol the future is cancelled.
     */
    public ListenableFuture<String> readGpsFirmwareVersion() {
        final ProtocolPacket packet = ProtocolRequests.createVersionPacket(FirmwareUpdateType.GPS);
        final SettableFuture<String> future = new SettableFuture<>();
        if (gpsFirmwareVersion != null) {
            postResponse(future, gpsFirmwareVersion);
        } else if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        gpsFirmwareVersion = new String(packet.getPayload());
                        delegate.storeValue(deviceId + "_" + FirmwareUpdateType.GPS.toString(), gpsFirmwareVersion);
                        postResponse(future, gpsFirmwareVersion);
                    }
                }
            });
        } else {
            postCancelledResponse(future);
        }

        return future;
    }

    /**
     * On LINK1 with a firmware version below "1.0.0" it asks through the OBD command "ATI".
     * Otherwise it uses the OBD version packet, with obdFirmwareVersion as a cache. The comparison
     * is String.compareTo, which is lexicographic: "0.9.5" is below, and "10.0.0" is above because
     * '0' sorts after '.'.
     */
    private ListenableFuture<String> readObdFimwareVersion() {
        final SettableFuture<String> future = new SettableFuture<>();
        if (this.getLinkType() == LinkType.LINK1 && firmwareVersion.compareTo("1.0.0") < 0) {
            sendOBDCommand("ATI", new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null || packet.getLength() == 0) {
                        postCancelledResponse(future);
                    } else {
                        String str = new String(packet.getPayload());
                        // Captures the text between whitespace plus 'v' and the next whitespace;
                        // for example "XYZ v2.1 ready" yields "2.1".
                        parseAndPostObdVersion(str, future, "\\sv(.*?)\\s");
                    }
                }
            });
        } else {
            final ProtocolPacket packet = ProtocolRequests.createVersionPacket(FirmwareUpdateType.OBD);
            if (obdFirmwareVersion != null) {
                postResponse(future, obdFirmwareVersion);
            } else {
                protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                    @Override
                    public void handlePacket(ProtocolPacket packet) {
                        if (packet == null || packet.getLength() == 0) {
                            postCancelledResponse(future);
                        } else {
                            String str = new String(packet.getPayload());
                            // Captures everything after the first 'v'; for example "v3.4.1" yields
                            // "3.4.1". An empty or null reply cancels.
                            parseAndPostObdVersion(str, future, "v(.*)");
                        }
                    }
                });
            }
        }

        return future;
    }

    /**
     * On a match, group 1 becomes obdFirmwareVersion, is stored under deviceId + "_" + the OBD
     * update type, and completes the future. No match cancels the future, and the field keeps its
     * old value.
     */
    private void parseAndPostObdVersion(String input, SettableFuture<String> future, String regex) {
        Matcher m = Pattern.compile(regex).matcher(input);
        if (m.find()) {
            obdFirmwareVersion = m.group(1);
            // A value containing "ad" is only logged; it is still stored and returned.
            if (obdFirmwareVersion.contains("ad")) {
                AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: bad obd version string. " + obdFirmwareVersion);
            }
            delegate.storeValue(deviceId + "_" + FirmwareUpdateType.OBD.toString(), obdFirmwareVersion);
            postResponse(future, obdFirmwareVersion);
        } else {
            postCancelledResponse(future);
        }
    }

    /**
     * Drive payloads start with an 8-byte header, the adapter clock in seconds as a big-endian int
     * and then its tick counter, followed by records laid out as in driveDataDefinition. The
     * mapper converts fields as they decode. A payload shorter than 8 bytes, or with no records
     * after the header, yields an empty list.
     */
    protected List<Map<String, Object>> processDriveData(ProtocolPacket packet) {
        // The config is built once, from whatever driveDataDefinition holds at this first call, so
        // the connect chain must have set the definition by then; later changes to the definition
        // do not reach this config.
        if (this.driveDataConfig == null) {
            driveDataConfig = new ProtocolMessageConfig<>(driveDataDefinition);
        }

        List<Map<String, Object>> out;
        if (packet.getPayload() == null || packet.getPayload().length < 8) {
            AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: drive data is empty"
                    + (packet.getPayload() != null ? new String(packet.getPayload()) : ""));
            out = new ArrayList<>();
        } else {
            ByteBuffer b = ByteBuffer.wrap(packet.getPayload());
            // Header seconds become milliseconds, so rtc is the adapter clock at send time in ms.
            final long rtc = 1000L * b.getInt();
            final long ticks = b.getInt();
            driveDataConfig.setMapper(new ProtocolMessageConfig.ValueMapper() {
                @Override
                public Object map(String key, Object value) {
                    if (key.equals("ts")) {
                        long startTimeMs;
                        // A record's ts is a tick count. Its age is (header ticks - record ticks)
                        // at 10 ticks per second. Example: rtc 5,000,000 ms, header ticks 1200,
                        // record ts 1000 gives delta 200, msAgo 20,000, so ts = 4,980,000. When
                        // the age exceeds rtc, the raw tick value is kept.
                        long delta = ticks - (Integer) value;
                        long msAgo = 1000L * delta / TICKS_PER_SECOND;
                        if (msAgo > rtc) {
                            startTimeMs = (Integer) value;
                        } else {
                            startTimeMs = rtc - msAgo;
                        }
                        return startTimeMs;
                    } else if (key.equals("ignition_on") || key.equals("ignition_off")) {
                        // Ignition stamps are in seconds. One more than 30 days in the past is
                        // replaced by the current time in seconds. A stamp in the future
                        // gives a negative diff and passes through.
                        Long stamp = (long) (Integer) value;
                        // The stamp is widened to long before multiplying by 1000, so seconds
                        // values near the int limit do not overflow.
                        Long diff = System.currentTimeMillis() - stamp * 1000L;
                        if (diff > TimeUnit.DAYS.toMillis(30)) {
                            AutomaticLogManager.logWithMessage(3, "DriveData", "Warning: Timestamp from adapter was more than 30 days off: " + stamp + ", using currentTimeMillis() instead");
                            return (int) (System.currentTimeMillis() / 1000L);
                        }
                        return value;
                    } else if (key.startsWith("accel_")) {
                        // Accelerations use 16 unsigned bits in thousandths of a g offset by 32:
                        // raw 33000 maps to 1.0 and raw 0 maps to -32.0, so the range runs from
                        // -32.0 to 33.535.
                        int hack = ((Number) value).intValue() & 0xFFFF;
                        return hack / 1000.0 - 32.0;
                    } else if (key.equals("engine_on_time")) {
                        // Masking with 0xFFFF reads the short as unsigned, so a decoded -1 becomes
                        // 65535.
                        return ((Number) value).shortValue() & 0xFFFF;
                    } else if (key.equals("fuel_level") || key.equals("eng_load")) {
                        // Masked to an unsigned byte, 0 to 255; for example a decoded -56 becomes
                        // 200.
                        return ((Number) value).byteValue() & 0xFF;
                    } else {
                        return value;
                    }
                }
            });
            // getLength() rather than the array length decides whether records follow the header;
            // decoding starts at offset 8.
            if (packet.getLength() > 8) {
                out = driveDataConfig.decode(packet.getPayload(), 8);
                if (out != null && out.size() > 0) {
                    // The last decoded record is treated as the newest, and its ts drives the
                    // stored resume point.
                    Map<String, Object> firstPoint = out.get(out.size() - 1);
                    if (firstPoint.containsKey("ts")) {
                        Long diff = Math.abs(System.currentTimeMillis() - (Long) firstPoint.get("ts"));
                        // A newest ts within 30 days of the phone clock, in either direction,
                        // becomes the next start point. Otherwise the current time is stored
                        // instead, and clearDriveData asks the adapter to drop its log unless
                        // auto-log is supported.
                        if (diff < TimeUnit.DAYS.toMillis(30)) {
                            delegate.storeValue(LAST_DRIVE_DATA_TIME, firstPoint.get("ts"));
                        } else {
                            delegate.storeValue(LAST_DRIVE_DATA_TIME, System.currentTimeMillis());
                            clearDriveData();
                        }
                    }
                } else {
                    AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: cannot decode drive data. " + new String(packet.getPayload()));
                }
            } else {
                AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Error: drive data is empty" + new String(packet.getPayload()));
                out = new ArrayList<>();
            }
        }
        return out;
    }

    @Override
    public ListenableFuture<List<Map<String, Object>>> readDriveData() {
        Number ts = (Number) delegate.getValue(LAST_DRIVE_DATA_TIME);
        // With no stored mark the request starts at 1, which asks for the whole log.
        if (ts == null)
            ts = 1L;

        ProtocolPacket packet = ProtocolRequests.logPacket(ts.longValue());
        final SettableEventfulFuture<HardwareEvents.DriveDataReadEvent, List<Map<String, Object>>> future =
                new SettableEventfulFuture<>(HardwareEvents.DriveDataReadEvent.class,
                        (Class<List<Map<String, Object>>>) (Class<?>) List.class);
        if (protocol != null) {
            AutomaticLogManager.logWithMessage(3, "AbstractAutomaticDevice", "Requesting DRIVE_READ from timestamp: " + ts.longValue());
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        // Skips the delegate call when the future was already cancelled.
                        if (!future.isCancelled()) {
                            postCancelledResponse(future);
                        }
                    } else {
                        postResponse(future, processDriveData(packet));
                    }
                }
            });
        }

        return future;
    }

    /**
     * Uses the same 8-byte header and tick-to-time rule as processDriveData. The record layout is
     * fixed here in decode order, and the config is built once and then reused with a fresh mapper
     * per packet.
     */
    protected List<Map<String, Object>> processGpsData(ProtocolPacket packet) {
        if (gpsDataDefinition == null) {
            gpsDataDefinition = new MutableMap.builder<String, ProtocolMessageConfig.ProtocolMessageTypes>()
                    .put("ts", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                    .put("gps_time", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                    .put("lat", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                    .put("lon", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                    .put("hacc", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                    .put("num_sats", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                    .put("altitude", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                    .put("course", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                    .put("velocity", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                    .build();
        }

        if (gpsDataConfig == null) {
            gpsDataConfig = new ProtocolMessageConfig<>(gpsDataDefinition);
        }

        List<Map<String, Object>> out;
        if (packet.getPayload() == null || packet.getPayload().length < 8) {
            out = new ArrayList<>();
        } else {
            ByteBuffer b = ByteBuffer.wrap(packet.getPayload());
            final long rtc = 1000L * b.getInt();
            final long ticks = b.getInt();
            gpsDataConfig.setMapper(new ProtocolMessageConfig.ValueMapper() {
                @Override
                public Object map(String key, Object value) {
                    Object res;
                    if (key.equals("ts")) {
                        // Same conversion as drive data at 10 ticks per second, but when the age
                        // exceeds rtc the raw tick value is returned as a long.
                        long delta = ticks - (Integer) value;
                        long msAgo = 1000L * delta / TICKS_PER_SECOND;
                        if (msAgo > rtc) {
                            res = ((Integer) value).longValue();
                        } else {
                            res = rtc - msAgo;
                        }
                    } else if (key.equals("lat")) {
                        // Latitude is stored in millionths of a degree offset by 90: raw
                        // 135,000,000 gives 45.0.
                        res = ((Number) value).intValue() * 1.0F / 1E06 - 90.0;
                    } else if (key.equals("lon")) {
                        // Longitude is offset by 180: raw 300,000,000 gives 120.0.
                        res = ((Number) value).intValue() * 1.0F / 1E06 - 180.0;
                    } else if (key.equals("hacc")) {
                        // Accuracy byte read unsigned in tenths and then multiplied by 4: raw 25
                        // gives 2.5 and a result of 10.0.
                        float origHacc = (0xFF & ((Number) value).byteValue()) * 1.0F / 10;
                        if (!Float.isNaN(origHacc)) {
                            res = 4 * origHacc;
                            if (origHacc < 0) {
                                AutomaticLogManager.logWithMessage(4, "AbstractAutomaticDevice", "HACC from GPS is negative!");
                            }
                        } else {
                            AutomaticLogManager.logWithMessage(4, "AbstractAutomaticDevice", "HACC from GPS returned NAN!  Setting acc. to 5.");
                            res = 5.0F;
                        }
                    } else {
                        res = value;
                    }

                    return res;
                }
            });
            if (packet.getLength() > 8) {
                out = gpsDataConfig.decode(packet.getPayload(), 8);
            } else {
                out = new ArrayList<>();
            }
        }

        return out;
    }

    @Override
    public ListenableFuture<List<Map<String, Object>>> readGpsData() {
        Long ts = 1L;
        ProtocolPacket packet = ProtocolRequests.gpsPacket(ts);
        final SettableEventfulFuture<HardwareEvents.GpsDataReadEvent, List<Map<String, Object>>> future =
                new SettableEventfulFuture<>(HardwareEvents.GpsDataReadEvent.class,
                        (Class<List<Map<String, Object>>>) (Class<?>) List.class);
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet == null) {
                        if (!future.isCancelled()) {
                            postCancelledResponse(future);
                        }
                    } else {
                        postResponse(future, processGpsData(packet));
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<Map<String, Object>> readLastRealtimeGpsPoint() {
        ProtocolPacket packet = ProtocolRequests.gpsLocationPacket();
        final SettableFuture<Map<String, Object>> future = new SettableFuture<>();
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null) {
                        Map<String, Object> map = ConfigPortHandler.parseGpsResponse(packet);
                        future.setResult(map);
                        postResponse(future, null);
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<String> readPreference(String preference) {
        ProtocolPacket packet = ProtocolRequests.configPacket(preference, (String) null);
        final SettableFuture<String> future = new SettableFuture<>();
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null) {
                        Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                        if (value != null) {
                            postResponse(future, value.second().getText());
                        } else {
                            postResponse(future, null);
                        }
                    } else {
                        // Cancels through the delegate with a null value.
                        delegate.completeFuture(future, null, true);
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<Boolean> setPreference(String preference, String value) {
        ProtocolPacket packet = ProtocolRequests.configPacket(preference, value);
        return setPreference(packet);
    }

    @Override
    public ListenableFuture<Boolean> setPreference(byte[] data) {
        ProtocolPacket packet = ProtocolRequests.configDataPacket(data);
        return setPreference(packet);
    }

    /**
     * True when the adapter acks or answers with any payload. Otherwise the delegate completes
     * with false and the cancel flag set. With no protocol nothing is sent.
     */
    private ListenableFuture<Boolean> setPreference(ProtocolPacket packet) {
        final SettableFuture<Boolean> future = new SettableFuture<>();
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null && (packet.isAckPacket() || packet.getLength() > 0)) {
                        postResponse(future, true);
                    } else {
                        delegate.completeFuture(future, false, true);
                    }
                }
            });
        }

        return future;
    }

    /**
     * With no protocol it returns an already-completed false future and the callback is never
     * called; otherwise it returns the protocol's send future.
     */
    public Future<Boolean> sendPacket(ProtocolPacket input, HardwareProtocol.ProtocolPacketReceiver callback) throws IOException {
        Future<Boolean> promise = null;
        if (protocol == null) {
            SettableFuture<Boolean> future = new SettableFuture<>();
            future.setResult(false);
            promise = future;
        } else {
            promise = protocol.sendPacket(input, callback);
        }

        return promise;
    }

    @Override
    public ListenableFuture<Boolean> readMILStatus() {
        final SettableFuture<Boolean> future = new SettableFuture<>();
        sendOBDCommand("0101", new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null || packet.getLength() == 0) {
                    if (packet == null) {
                        postCancelledResponse(future);
                    } else {
                        postResponse(future, false);
                    }
                } else {
                    String milPacket = new String(packet.getPayload());
                    Logger.getLogger("Device").log(Level.INFO, milPacket);
                    boolean milOn = MILPortHandler.isMilOn(milPacket);
                    postResponse(future, milOn);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<AutomaticDevice.TroubleCodeInfo> readTroubleCodes() {
        final SettableFuture<AutomaticDevice.TroubleCodeInfo> future = new SettableFuture<>();
        if (protocol == null) {
            postCancelledResponse(future);
        } else {
            protocol.sendPacket(ProtocolRequests.milPacket(), new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null) {
                        handleMILPortPacket(packet)
                                .addListener(new SilentFutureListener<AutomaticDevice.TroubleCodeInfo>() {
                                    @Override
                                    public void completed(SilentFuture<AutomaticDevice.TroubleCodeInfo> future1) {
                                        postResponse(future, future1.get());
                                    }
                                })
                                .addCompletionListener(new SilentFutureListener<AutomaticDevice.TroubleCodeInfo>() {
                                    @Override
                                    public void completed(SilentFuture<AutomaticDevice.TroubleCodeInfo> future1) {
                                        postCancelledResponse(future);
                                    }
                                });
                    } else {
                        postCancelledResponse(future);
                    }
                }
            });
        }

        return future;
    }

    @Override
    public ListenableFuture<Boolean> resetMIL() {
        final SettableFuture<Boolean> future = new SettableFuture<>();
        HardwareProtocol.ProtocolPacketReceiver receiver = new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null || packet.getLength() == 0) {
                    postCancelledResponse(future);
                } else {
                    String str = new String(packet.getPayload());
                    postResponse(future, OBDCommand.parseResponse("04", str).first());
                }
            }
        };
        // The dedicated reset packet is sent without a protocol null check, unlike the OBD
        // fallback, which reports false when there is none.
        if (deviceFeatures != null && deviceFeatures.contains(DeviceFeatures.MIL_RESET)) {
            protocol.sendPacket(ProtocolRequests.milResetPacket(), receiver);
        } else {
            // Fall back to the OBD command when MIL_RESET is unsupported
            sendOBDCommand("04", receiver);
        }

        return future;
    }

    @Override
    public ListenableFuture<String> sendCommandToConfigPort(String command) {
        final SettableFuture<String> future = new SettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.configPacket(command, null);
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null && packet.getLength() > 0) {
                        try {
                            String decoded = new String(packet.getPayload());
                            future.setResult(decoded.trim());
                            return;
                        } catch (Exception ex) {
                        }
                    }

                    future.cancel(true);
                }
            });
        }

        return future;
    }

    @Override
    public String deviceId() {
        if (deviceId != null && deviceId.length() <= 20) {
            deviceId = null;
            Logger.getAnonymousLogger().log(Level.WARNING, "tried to use a deviceId.length() <= 20, set to null");
        }

        return deviceId;
    }

    @Override
    protected void connectComplete(final SettableFuture<AutomaticDevice> future) {
        protocol.sendPacket(ProtocolRequests.readRtcPacket(), new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                // Only a non-ack reply of at least 4 bytes is read; its first int is the adapter
                // clock in seconds.
                if (packet != null && !packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_ACK_PACKET) && packet.getLength() >= 4) {
                    ByteBuffer buf = ByteBuffer.wrap(packet.getPayload());
                    long rtc = 1000L * buf.getInt();
                    delegate.onDataReceived(MutableMap.of("device_time", rtc));
                    // If the adapter clock is more than 5000 ms from the phone clock, for example
                    // 7 s behind, a time-set packet is sent without waiting for an answer.
                    if (Math.abs(rtc - System.currentTimeMillis()) > 5000L) {
                        protocol.send(ProtocolRequests.rtcTimePacket());
                    }

                    delegate.storeValue(DEVICE_CONNECTED_TICKS, packet.getTicks());
                }
            }
        });
        // The device id is cached per Bluetooth address under "devForMac" + address, so a known
        // adapter skips the DEVID read.
        deviceId = (String) delegate.getValue("devForMac" + this.socket().connectedDevice().getAddress());
        if (deviceId == null) {
            // A new adapter reads DEVID, stores it for its address, and then always reads features
            // from the device, because the feature cache is keyed by firmware version and that
            // version is not known yet.
            readPreference("DEVID").addListener(new SilentFutureListener<String>() {
                @Override
                public void completed(SilentFuture<String> future1) {
                    deviceId = future1.get() != null ? future1.get().trim() : null;
                    delegate.storeValue("devForMac" + socket().connectedDevice().getAddress(), deviceId);
                    readFirmwareVersion().addListener(new SilentFutureListener<String>() {
                        @Override
                        public void completed(SilentFuture<String> future1) {
                            firmwareVersion = future1.get();
                            delegate.storeValue(deviceId + "_" + FirmwareUpdateType.AUTOMATIC.toString(), firmwareVersion);
                            readDeviceFeatures(future);
                        }
                    });
                }
            });
        } else {
            readFirmwareVersion().addListener(new SilentFutureListener<String>() {
                @Override
                public void completed(SilentFuture<String> future1) {
                    firmwareVersion = future1.get();
                    delegate.storeValue(deviceId + "_" + FirmwareUpdateType.AUTOMATIC.toString(), firmwareVersion);
                    // Features cached for this firmware version skip the feature request; for
                    // example version "2.3.0" looks up "device.features2.3.0".
                    String deviceFeaturesVal = (String) delegate.getValue(DEVICE_FEATURES + firmwareVersion);
                    if (deviceFeaturesVal != null) {
                        parseAndSetDeviceFeatures(deviceFeaturesVal);
                        setTlvMaskIfPresent(future);
                    } else {
                        readDeviceFeatures(future);
                    }
                }
            });
        }
    }

    @Override
    protected void connectFailed(SettableFuture<AutomaticDevice> future, String message, boolean isCancellation) {
        delegate.onConnectFailed(this, message, isCancellation);
    }

    /**
     * Completes with the decoded accelerometer records, or cancels with null when no reply
     * arrives; the protocol is used without a null check.
     */
    public ListenableFuture<List<ProtocolMessageConfigs.AccelPortData>> readAccelerometerData() {
        final SettableFuture<List<ProtocolMessageConfigs.AccelPortData>> future = new SettableFuture<>();
        this.protocol.sendPacket(ProtocolRequests.accelPacket(), new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet != null) {
                    delegate.completeFuture(future, handleAccelerometerPacket(packet), false);
                } else {
                    delegate.completeFuture(future, null, true);
                }
            }
        });

        return future;
    }

    /**
     * Returns the fixed constant of 10 ticks per second, not the ticksPerSecond field.
     */
    public long ticksPerSecond() {
        return TICKS_PER_SECOND;
    }

    @Override
    public String currentVehicleProtocol() {
        return currentVehicleProtocol;
    }

    @Override
    public List<ProtocolMessageConfigs.VehicleOBDCapabilities> currentVehicleCapabilities() {
        return this.vehicleCapabilities;
    }

    @Override
    public String firmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String obdFirmwareVersion() {
        return obdFirmwareVersion;
    }

    @Override
    public String gpsFirmwareVersion() {
        return gpsFirmwareVersion;
    }

    @Override
    public EnumSet<DeviceFeatures> deviceFeatures() {
        return deviceFeatures;
    }

    /**
     * Writes the VIN config value. The local vin field takes the requested value as soon as the
     * callback runs, whatever the reply holds.
     */
    public void setDeviceVin(final String vin) {
        protocol.sendPacket(ProtocolRequests.configPacket("VIN", vin), new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket input) {
                AbstractAutomaticDevice.this.vin = vin;
            }
        });
    }

    @Override
    public String vehicleVin() {
        if (vin != null && vin.length() != 17)
            Logger.getAnonymousLogger().log(Level.WARNING, "tried to use a vin.length() != 17");
        return vin;
    }

    @Override
    public String macAddress() {
        String address = "";
        if (socket() != null && socket().connectedDevice() != null) {
            address = socket().connectedDevice().getAddress();
        }
        return address;
    }

    /**
     * The feature reply is a list of names separated by NUL characters. Each name is trimmed and
     * uppercased, then looked up in DeviceFeatures, and names that do not match are dropped.
     * Example: "gps\0auto_log\0" gives {GPS, AUTO_LOG}. The new set replaces the old one.
     */
    private void parseAndSetDeviceFeatures(String deviceFeaturesVal) {
        HashSet<DeviceFeatures> supportedFeatures = new HashSet<>();
        for (String featureRaw : deviceFeaturesVal.split("\\x00")) {
            if (featureRaw.trim().length() > 0) {
                try {
                    DeviceFeatures feature = DeviceFeatures.valueOf(featureRaw.trim().toUpperCase());
                    supportedFeatures.add(feature);
                } catch (Exception e) {
                }
            }
        }
        // EnumSet.copyOf cannot infer the enum type from an empty collection
        deviceFeatures = supportedFeatures.isEmpty()
                ? EnumSet.noneOf(DeviceFeatures.class)
                : EnumSet.copyOf(supportedFeatures);
    }

    /**
     * Stores the raw feature string under DEVICE_FEATURES + firmwareVersion for the next connect.
     * Whether or not the reply holds features, it moves on to setTlvMaskIfPresent. With no
     * protocol the send is skipped and the chain stops here.
     */
    private void readDeviceFeatures(final SettableFuture<AutomaticDevice> future) {
        ProtocolPacket packet = ProtocolRequests.featureListPacket();
        if (protocol != null) {
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket packet) {
                    if (packet != null && packet.getLength() > 0) {
                        int len = packet.getLength();
                        byte[] features = packet.getPayload();
                        if (len > 0) {
                            String deviceFeaturesVal = new String(features);
                            parseAndSetDeviceFeatures(deviceFeaturesVal);
                            delegate.storeValue(DEVICE_FEATURES + firmwareVersion, deviceFeaturesVal);
                        }
                    }
                    setTlvMaskIfPresent(future);
                }
            });
        }
    }

    /**
     * With TLV_MASK it builds the full TLV layout and sends its mask, moving on once any reply
     * arrives. Without it, the fixed 14-field layout is used and no packet is sent. Either way,
     * driveDataDefinition is set before the OBD version step.
     */
    private void setTlvMaskIfPresent(final SettableFuture<AutomaticDevice> future) {
        if (deviceFeatures.contains(DeviceFeatures.TLV_MASK) && protocol != null) {
            ProtocolPacket packet = ProtocolRequests.driveTlvMaskPacket(setupDriveTLVTags());
            protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
                @Override
                public void handlePacket(ProtocolPacket input) {
                    readObdFirmwareVersion(future);
                }
            });
        } else {
            setupNonTLVDriveDefinition();
            readObdFirmwareVersion(future);
        }
    }

    /**
     * The bit index is the map size before the put, so bits follow insertion order. A repeated
     * name would replace its entry without growing the map, and the next tag would reuse the same
     * bit.
     */
    private void addDriveTLVTag(String name, ProtocolMessageConfig.ProtocolMessageTypes type) {
        driveDataTagMask |= (1L << (driveDataDefinition.size()));
        driveDataDefinition.put(name, type);
    }

    /**
     * Rebuilds the layout from scratch and returns the mask of its 28 tags, bits 0 to 27, which is
     * 0x0FFFFFFF or 268,435,455. The order here must match the adapter's TLV tag numbering, since
     * bit n refers to the n-th tag.
     */
    long setupDriveTLVTags() {
        driveDataDefinition = new LinkedHashMap<>();
        driveDataTagMask = 0;
        addDriveTLVTag("ts", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER);
        addDriveTLVTag("rpm", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("velocity", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("maf", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("map", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("iat", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("fuel_level", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("accel_x", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("accel_y", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("accel_z", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("ignition_on", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER);
        addDriveTLVTag("ignition_off", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER);
        addDriveTLVTag("engine_on_time", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("eng_load", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("fuel_type", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("obd_standard", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("vin", ProtocolMessageConfig.ProtocolMessageTypes.STRING);
        addDriveTLVTag("odometer_raw", ProtocolMessageConfig.ProtocolMessageTypes.STRING);
        addDriveTLVTag("voltage", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);
        addDriveTLVTag("link_temp", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("eng_coolant_temp", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("stft_b1", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("ltft_b1", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("shft_b2", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("ltft_b2", ProtocolMessageConfig.ProtocolMessageTypes.BYTE);
        addDriveTLVTag("odometer", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER);
        addDriveTLVTag("cranking_voltage", ProtocolMessageConfig.ProtocolMessageTypes.SHORT_ARRAY);
        addDriveTLVTag("fuel_status", ProtocolMessageConfig.ProtocolMessageTypes.SHORT);

        return driveDataTagMask;
    }

    /**
     * Layout for adapters without TLV masks: the first 14 fields of the TLV list, in the same
     * order.
     */
    private void setupNonTLVDriveDefinition() {
        driveDataDefinition = new MutableMap.builder<String, ProtocolMessageConfig.ProtocolMessageTypes>()
                .put("ts", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                .put("rpm", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("velocity", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                .put("maf", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("map", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                .put("iat", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                .put("fuel_level", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                .put("accel_x", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("accel_y", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("accel_z", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("ignition_on", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                .put("ignition_off", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                .put("engine_on_time", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                .put("eng_load", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                .build();
    }

    /**
     * Success and failure of the OBD version read both go on to the connected notice, so a failed
     * version read does not fail the connection.
     */
    private void readObdFirmwareVersion(final SettableFuture<AutomaticDevice> future) {
        this.readObdFimwareVersion().addListener(new SilentFutureListener<String>() {
            @Override
            public void completed(SilentFuture<String> future1) {
                notifyDelegateOnDeviceConnected(future);
            }
        }).addCompletionListener(new SilentFutureListener<String>() {
            @Override
            public void completed(SilentFuture<String> future1) {
                // Connection succeeded, but there was an error reading firmware
                notifyDelegateOnDeviceConnected(future);
            }
        });
    }

    /**
     * A one-way request for debug records newer than the stored debug time, starting from 1 when
     * none is stored; replies come back on the DEBUG port and move that time forward.
     */
    private void readDeviceDebugData() {
        Number ts = (Number) delegate.getValue(DEVICE_DEBUG_TIME);
        if (ts == null)
            ts = 1L;
        if (protocol != null) {
            protocol.send(ProtocolRequests.debugPacket(ts.longValue()));
        }
    }

    /**
     * Completes the connect future before telling the delegate, then requests debug data once. It
     * starts the auto-log upload when AUTO_LOG is supported and, with a protocol present, polls
     * debug data every 3 minutes after an initial 3-minute delay, until onDisconnect replaces the
     * executor.
     */
    private void notifyDelegateOnDeviceConnected(SettableFuture<AutomaticDevice> future) {
        delegate.completeFuture(future, this, false);
        delegate.onConnected(this);

        readDeviceDebugData();

        if (supportsAutoLog()) {
            initiateAutoLogUpload();
        }

        if (protocol != null) {
            debugFuture = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    readDeviceDebugData();
                }
            }, 3, 3, TimeUnit.MINUTES);
        }
    }

    /**
     * Returns a future that is false and already completed, with nothing sent, when commandHelper
     * does not support the command or there is no protocol. Callers such as readVIN check that
     * future, because their receiver never runs in those cases.
     */
    private Future<Boolean> sendOBDCommand(String command, HardwareProtocol.ProtocolPacketReceiver receiver) {
        Future<Boolean> future;
        if (!commandHelper.isSupported(command)) {
            SettableFuture<Boolean> promise = new SettableFuture<>();
            promise.setResult(false);
            future = promise;
        } else {
            // Commands are terminated with a carriage return if they lack one: "0101" is sent as
            // "0101\r".
            if (!command.endsWith("\r")) {
                command += "\r";
            }

            if (protocol != null) {
                ProtocolPacket packet = ProtocolRequests.obdPacket(command);
                future = protocol.sendPacket(packet, receiver);
            } else {
                SettableFuture<Boolean> promise = new SettableFuture<>();
                promise.setResult(false);
                future = promise;
            }
        }

        return future;
    }

    /**
     * Codes come from the MIL port packet, and the MIL-on flag comes from a follow-up OBD status
     * query. Both are combined with the hex payload and the raw OBD text into one TroubleCodeInfo.
     * A missing or empty OBD reply cancels.
     */
    private ListenableFuture<AutomaticDevice.TroubleCodeInfo> handleMILPortPacket(final ProtocolPacket milPacket) {
        final SettableFuture<AutomaticDevice.TroubleCodeInfo> future = new SettableFuture<>();
        // An empty MIL packet gives an empty code list rather than calling the parser.
        final List codes = milPacket.getLength() > 0 ? MILPortHandler.parseTroubleCodes(milPacket) : new ArrayList<>();

        sendOBDCommand("0101", new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet == null || packet.getLength() == 0) {
                    postCancelledResponse(future);
                } else {
                    String str = new String(packet.getPayload());
                    boolean milOn = MILPortHandler.isMilOn(str);
                    String hex = "";
                    if (milPacket.getLength() > 0) {
                        hex = bytesToHex(milPacket.getPayload());
                    }
                    // A payload whose hex equals this exact value is reported with empty hex
                    // strings, the same as an empty payload.
                    if (hex.equalsIgnoreCase("01000000000000000000")) {
                        hex = "";
                    }
                    postResponse(future, new AutomaticDevice.TroubleCodeInfo(codes, milOn, hex, hex, str));
                }
            }
        });

        return future;
    }

    /**
     * Sends the clear-log request only when AUTO_LOG is not supported; the request is one-way.
     */
    public ListenableFuture<Boolean> clearDriveData() {
        SettableFuture<Boolean> f = new SettableFuture<>();
        if (!supportsAutoLog()) {
            ProtocolPacket p = ProtocolRequests.clearLogPacket();
            protocol.send(p);
        }
        return f;
    }

    /**
     * Parses the "VEH_VOLTAGE" config text as a float, for example "12.6" to 12.6f. An empty
     * reply, unparsable text or a missing value cancels the future.
     */
    public ListenableFuture<Float> readVehicleVoltage() {
        final SettableFuture<Float> future = new SettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.configPacket("VEH_VOLTAGE", null);
        protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet != null && packet.getLength() > 0) {
                    try {
                        Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                        if (value != null) {
                            future.setResult(Float.parseFloat(value.second().getText()));
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                future.cancel(true);
            }
        });

        return future;
    }

    /**
     * Returns the trimmed reply to the "factory" config query, or cancels on an empty or missing
     * reply.
     */
    public ListenableFuture<String> queryFactoryFirmware() {
        final SettableFuture<String> future = new SettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.configPacket("factory", null);
        protocol.sendPacket(packet, new HardwareProtocol.ProtocolPacketReceiver() {
            @Override
            public void handlePacket(ProtocolPacket packet) {
                if (packet != null && packet.getLength() > 0) {
                    try {
                        String decoded = new String(packet.getPayload());
                        future.setResult(decoded.trim());
                        return;
                    } catch (Exception ex) {
                    }
                }

                future.cancel(true);
            }
        });

        return future;
    }

    /**
     * Sends the "freset" config command one-way, without waiting for a reply.
     */
    public ListenableFuture<Boolean> sendFactoryResetCommand() {
        SettableFuture<Boolean> future = new SettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.configPacket("freset", null);
        protocol.send(packet);
        return future;
    }

    @Override
    public boolean supportsAutoLog() {
        return deviceFeatures.contains(DeviceFeatures.AUTO_LOG);
    }

    /**
     * Tells the adapter it may push logs; the returned future is set to false only when there is
     * no protocol.
     */
    public ListenableFuture<Boolean> initiateAutoLogUpload() {
        SettableFuture<Boolean> f = new SettableFuture<>();
        ProtocolPacket packet = ProtocolRequests.readyToReceivePacket();
        if (protocol != null) {
            protocol.send(packet);
        } else {
            f.setResult(false);
        }
        return f;
    }


    /**
     * Same header layout as drive data, with ticks at 100 per second: header ticks 500, record ts
     * 450 and rtc 10,000 ms give an age of 500 ms and a ts of 9,500. A payload under 8 bytes
     * yields an empty list.
     */
    private List<ProtocolMessageConfigs.AccelPortData> handleAccelerometerPacket(ProtocolPacket packet) {
        List<ProtocolMessageConfigs.AccelPortData> data = new ArrayList<>();
        ProtocolMessageConfig<ProtocolMessageConfigs.AccelPortData> legacyCfg = new ProtocolMessageConfig<ProtocolMessageConfigs.AccelPortData>(ProtocolMessageConfigs.AccelPortData.class);
        if (packet.getPayload() != null && packet.getPayload().length >= 8) {
            ByteBuffer b = ByteBuffer.wrap(packet.getPayload());
            final long rtc = 1000L * b.getInt();
            final long ticks = b.getInt();
            legacyCfg.setMapper(new ProtocolMessageConfig.ValueMapper() {
                @Override
                public Object map(String key, Object value) {
                    if (key.equals("ts")) {
                        long delta = ticks - ((Number) value).longValue();
                        long msAgo = 1000L * delta / ACCEL_TICKS_PER_SECOND;
                        if (msAgo > rtc) {
                            return ((Integer) value).longValue();
                        } else {
                            return rtc - msAgo;
                        }
                    } else {
                        // Each non-ts field uses the same encoding as drive accelerations,
                        // unsigned thousandths offset by 32, returned here as a float: raw 32500
                        // gives 0.5.
                        int hack = (0xFFFF & ((Number) value).intValue());
                        return (hack / 1000.0F - 32);
                    }
                }
            });

            data = legacyCfg.decode(packet.getPayload(), 8);
            // Records are decoded only when the payload holds data beyond the 8-byte header. The
            // callers post the accel read event.
            if (packet.getLength() > 8) {
                data = legacyCfg.decode(packet.getPayload(), 8);
            }
        }

        return data;
    }


    /**
     * Every cancellation goes through the delegate with a null value and the cancel flag set.
     */
    private <V> void postCancelledResponse(SettableFuture<V> future) {
        delegate.completeFuture(future, null, true);
    }

    /**
     * Every normal completion goes through the delegate, so it decides how and where futures
     * complete.
     */
    private <V> void postResponse(SettableFuture<V> future, V result) {
        delegate.completeFuture(future, result, false);
    }

    @Override
    public String toString() {
        return "{ device_id:" + deviceId + ", firmware_version:" + firmwareVersion + "}";
    }

    /**
     * Matches equals: instances with the same device id hash alike, and without an id the hash is
     * 0.
     */
    @Override
    public int hashCode() {
        if (this.deviceId != null) {
            return this.deviceId.hashCode();
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AutomaticDevice && this.deviceId != null && ((AutomaticDevice) obj).deviceId() != null) {
            return this.deviceId.equals(((AutomaticDevice) obj).deviceId());
        }

        return super.equals(obj);
    }

    @Override
    public final void handleIOError(IOException e) {
        super.disconnect();
    }

    @Override
    public final void onDisconnect() {
        executor.shutdownNow();
        executor = Executors.newSingleThreadScheduledExecutor();

        if (delegate != null) {
            delegate.onDisconnected(this);
        }
    }

    @Override
    public void handlePacket(final ProtocolPacket packet) {
        switch (packet.getPort()) {
            case CONFIG:
                Pair<String, AutomaticDevice.ConfigValue> value = ConfigPortHandler.parseConfigValue(packet);
                if (value != null) {
                    // Only the "IGN" and "VOLT_ON" config names raise events; other names are
                    // ignored. The names are compared without regard to case.
                    if (value.first().equalsIgnoreCase("IGN")) {
                        delegate.onEvent(ConfigPortHandler.parseIgnitionEvent(packet, this.ticksPerSecond()));
                    } else if (value.first().equalsIgnoreCase("VOLT_ON")) {
                        delegate.onEvent(new HardwareEvents.VehicleMightBeOnEvent(new HashMap<String, Object>()));
                    }
                }
                break;
            // Pushed drive data goes through the same processing as readDriveData, so it also
            // moves the stored resume timestamp.
            case LOG:
                delegate.onEvent(new HardwareEvents.DriveDataReadEvent(
                        processDriveData(packet)
                ));
                break;
            case MIL:
                delegate.onEvent(new HardwareEvents.MilPushEvent());
                break;
            // A crash notice raises its event right away and then fetches accelerometer data,
            // raising a second event when that read completes.
            case EAS:
                delegate.onEvent(new HardwareEvents.CrashDetectedEvent(packet.getPayload()));
                readAccelerometerData().addListener(new SilentFutureListener<List<ProtocolMessageConfigs.AccelPortData>>() {
                    @Override
                    public void completed(SilentFuture<List<ProtocolMessageConfigs.AccelPortData>> f) {
                        delegate.onEvent(new HardwareEvents.AccelDataRead(f.get()));
                    }
                });
                break;
            case ACCEL:
                delegate.onEvent(new HardwareEvents.AccelDataRead(
                        handleAccelerometerPacket(packet)
                ));
                break;
            case DEBUG: {
                // Needs the 8-byte header and a payload at least as long as the declared length;
                // for example a declared length of 12 gives 4 debug bytes.
                if (packet.getLength() >= 8 && packet.getPayload() != null
                        && packet.getPayload().length >= packet.getLength()) {
                    ByteBuffer b = ByteBuffer.wrap(packet.getPayload());
                    long debug_time = 1000L * b.getInt();
                    int ticks = b.getInt();
                    byte[] debug_bytes = new byte[packet.getLength() - 8];
                    b.get(debug_bytes);
                    for (int i = 0; i < debug_bytes.length; i++) {
                        // A byte at or above 0x80 becomes a char at or above 128 when cast, fails
                        // the ASCII check, and is replaced by a space before JSON escaping.
                        if (!CharUtils.isAscii((char) debug_bytes[i])) {
                            debug_bytes[i] = (byte) ' ';
                        }
                    }
                    String debug = StringEscapeUtils.escapeJson(new String(debug_bytes));
                    delegate.onEvent(new HardwareEvents.DebugDataEvent(MutableMap.of("device_time", debug_time, "device_ticks", ticks, "debug_data", debug)));
                    // Storing the device time here moves the start point of the next
                    // readDeviceDebugData request.
                    delegate.storeValue(DEVICE_DEBUG_TIME, debug_time);
                }
                break;
            }
            // Drive events carry their own ts in ticks, converted against the packet's ticks and
            // timestamp at 10 ticks per second. Only the first decoded event is raised.
            case DRIVE_EVENT: {
                if (packet.getLength() > 0) {
                    ProtocolMessageConfig<ProtocolMessageConfigs.DriveEventData> cfg = new ProtocolMessageConfig<>(ProtocolMessageConfigs.DriveEventData.class);
                    cfg.setMapper(new ProtocolMessageConfig.ValueMapper() {
                        @Override
                        public Object map(String key, Object value) {
                            if (key.equals("ts")) {
                                // Example: packet ticks 900, event ts 800 and packet timestamp
                                // 60,000 give an age of 10,000 ms and a ts of 50,000; when the age
                                // exceeds the timestamp, the raw ts is kept.
                                long ts = (Long) value;
                                long delta = packet.getTicks() - ts;
                                long msAgo = 1000L * delta / TICKS_PER_SECOND;
                                if (msAgo > packet.getTimestamp()) {
                                    return ts;
                                } else {
                                    return packet.getTimestamp() - msAgo;
                                }
                            } else if (key.equals("g")) {
                                // The g value is in thousandths: 1500 becomes 1.5f.
                                return ((Short) value).floatValue() / 1000F;
                            } else {
                                return value;
                            }
                        }
                    });
                    List<ProtocolMessageConfigs.DriveEventData> events = cfg.decode(packet.getPayload());
                    if (events != null && events.size() > 0) {
                        delegate.onEvent(HardwareEvents.DriveEvent.newEvent(events.get(0)));
                    }
                }
                break;
            }
            case GPS:
                // Pushed GPS data raises an event only when records follow the header and decoding
                // yields at least one point.
                if (packet.getLength() > 8) {
                    List<Map<String, Object>> gpsData = processGpsData(packet);
                    if (gpsData != null && !gpsData.isEmpty()) {
                        delegate.onEvent(new HardwareEvents.GpsDataReadEvent(gpsData));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lowercase, two digits per byte, with no separators: {0x01, (byte) 0xAB} gives "01ab".
     */
    String bytesToHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            int v = b & 0xFF;
            out.append(String.format("%02x", v));
        }

        return out.toString();
    }

    /**
     * A future that can also hand its value back as an event; the event and value classes are kept
     * so getEvent can build the event by reflection.
     */
    private static class SettableEventfulFuture<E extends Event, T> extends SettableFuture<T> implements FutureResponse<T> {
        private E event;
        private Class<E> eventClass;
        private Class<T> valueClass;

        public SettableEventfulFuture(Class<E> event, Class<T> value) {
            this.eventClass = event;
            this.valueClass = value;
        }

        /**
         * Returns null until the future is done. Afterwards it builds the event once, through
         * eventClass's public constructor taking valueClass, passes get() to it, and caches the
         * result; a reflection failure is printed and null is returned.
         */
        @Override
        public E getEvent() {
            E ev = null;
            if (this.isDone() && eventClass != null) {
                try {
                    if (this.event == null) {
                        // For list results valueClass is the raw List.class, so the event class
                        // needs a public constructor whose parameter is exactly List.
                        Constructor<E> cons = eventClass.getConstructor(valueClass);
                        if(cons == null) {
                            cons = eventClass.getConstructor();
                        }
                        if(cons != null) {
                            this.event = cons.newInstance(get());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ev = this.event;
            }

            return ev;
        }
    }

    /**
     * For requests whose result is itself the event, such as ignition, getEvent returns the value
     * once the future is done.
     */
    private static class EventArgSettableFuture<E extends Event> extends SettableFuture<E> implements FutureResponse<E> {
        public EventArgSettableFuture() {
        }

        @Override
        public E getEvent() {
            return this.isDone() ? get() : null;
        }
    }

    /**
     * Decided only by the absence of the GPS feature, independently of getLinkType.
     */
    public boolean isLink1() {
        return !this.deviceFeatures.contains(DeviceFeatures.GPS);
    }

    public boolean isLink2() {
        return this.deviceFeatures.contains(DeviceFeatures.LINK2);
    }

    @Override
    public boolean isLink3() {
        return this.deviceFeatures.contains(DeviceFeatures.LINK3);
    }

    /**
     * LINK3 wins over LINK2, and any other feature set gives LINK1: {GPS, LINK2} gives LINK2, and
     * an empty set gives LINK1.
     */
    public LinkType getLinkType() {
        return this.isLink3() ? LinkType.LINK3 : (this.isLink2() ? LinkType.LINK2 : LinkType.LINK1);
    }
}
