/*
 * Stand-in for the OBD-II Bluetooth adapter the app pairs with (a device, so a plain stand-in
 * that lets the app's own code run). It answers the app's protocol from the state it holds:
 * identity (device id, setup PIN, MAC, name, device secret), the users' keys it is given on
 * ADDKEY, firmware version and feature list, the car's VIN and OBD protocol, ignition on/off,
 * trouble codes and the MIL lamp (cleared by a MIL reset), a drive log it fills while the ignition
 * is on (LOG records), accelerometer samples, battery voltage, preferences the app sets (tones,
 * speed warning...), and it sends the pushes a real adapter sends (IGN:on / IGN:off, MIL, the crash
 * packet on EAS, drive events, GPS fixes).
 *
 * It also takes firmware updates on the FIRMWARE port, as the app's FirmwareUpdateImpl sends them
 * (ProtocolRequests.FirmwareUpdateRequests): INFO answers the image being written (shared info:
 * little-endian version code, chunk count, chunk size, then one flag bit a chunk, 1 = not yet
 * written) or nothing when none is; START begins an image (version code, chunk count, chunk size,
 * the image's signature, block count); WRITE stores a chunk at its offset; CLEAR drops the image.
 * Once every chunk is written the adapter checks the image's signature (SHA1withRSA) with the
 * firmware key it holds (setFirmwareKey; without one it takes no image) and, when it matches, runs
 * the image: its firmware version (AUT, OBD or GPS, from the version code's top two bits) becomes
 * the image's.
 *
 * Its outside: serve(fromApp, toApp) is the adapter's end of one Bluetooth RFCOMM connection
 * (fromApp = what the app writes to its socket, toApp = what the app reads from it); the setters
 * are the car and the world around it; describe() is what the pairing server must know of it
 * (the backend stand-in's /setup/register). Framing and crypto: AdapterFrames; key material:
 * AdapterKeys. Nothing here depends on Robolectric: the test side hooks serve() to the streams of
 * the BluetoothSocket the app connects (src/test/java/adapter/AdapterHost.java).
 */
package adapter;

import com.peltanor.hardware.protocol.HardwareProtocol.PORTS;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.platform.Varint;
import com.peltanor.platform.message.ProtocolMessageConfig;
import com.peltanor.platform.message.ProtocolMessageConfig.ProtocolMessageTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObdAdapter {

    private static final Logger LOG = Logger.getLogger("ObdAdapter");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final long MILLIS_PER_TICK = 100L;   // drive, ignition and log ticks: 10 per second
    private static final long MILLIS_PER_ACCEL_TICK = 10L; // accelerometer ticks: 100 per second
    private static final int MAX_LOG_RECORDS_PER_READ = 300;
    private static final int MAX_LOG = 100000;
    private static final int MAX_ACCEL = 200;
    private static final int MAX_RECEIVED = 1000;

    /** Drive log record layout of adapters without TLV_MASK (bit i = field i). */
    private static final LinkedHashMap<String, ProtocolMessageTypes> DRIVE_RECORD = new LinkedHashMap<>();
    /** Accelerometer record layout (ACCEL port). */
    private static final LinkedHashMap<String, ProtocolMessageTypes> ACCEL_RECORD = new LinkedHashMap<>();
    /** Drive event record layout (DRIVE_EVENT port). */
    private static final LinkedHashMap<String, ProtocolMessageTypes> DRIVE_EVENT_RECORD = new LinkedHashMap<>();
    /** GPS point record layout (GPS port). */
    private static final LinkedHashMap<String, ProtocolMessageTypes> GPS_RECORD = new LinkedHashMap<>();

    static {
        DRIVE_RECORD.put("ts", ProtocolMessageTypes.INTEGER);
        DRIVE_RECORD.put("rpm", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("velocity", ProtocolMessageTypes.BYTE);
        DRIVE_RECORD.put("maf", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("map", ProtocolMessageTypes.BYTE);
        DRIVE_RECORD.put("iat", ProtocolMessageTypes.BYTE);
        DRIVE_RECORD.put("fuel_level", ProtocolMessageTypes.BYTE);
        DRIVE_RECORD.put("accel_x", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("accel_y", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("accel_z", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("ignition_on", ProtocolMessageTypes.INTEGER);
        DRIVE_RECORD.put("ignition_off", ProtocolMessageTypes.INTEGER);
        DRIVE_RECORD.put("engine_on_time", ProtocolMessageTypes.SHORT);
        DRIVE_RECORD.put("eng_load", ProtocolMessageTypes.BYTE);
        ACCEL_RECORD.put("ts", ProtocolMessageTypes.INTEGER);
        ACCEL_RECORD.put("accel_x", ProtocolMessageTypes.SHORT);
        ACCEL_RECORD.put("accel_y", ProtocolMessageTypes.SHORT);
        ACCEL_RECORD.put("accel_z", ProtocolMessageTypes.SHORT);
        DRIVE_EVENT_RECORD.put("ts", ProtocolMessageTypes.LONG);
        DRIVE_EVENT_RECORD.put("start_velocity", ProtocolMessageTypes.BYTE);
        DRIVE_EVENT_RECORD.put("end_velocity", ProtocolMessageTypes.BYTE);
        DRIVE_EVENT_RECORD.put("g", ProtocolMessageTypes.SHORT);
        DRIVE_EVENT_RECORD.put("type", ProtocolMessageTypes.BYTE);
        DRIVE_EVENT_RECORD.put("cruise_speed", ProtocolMessageTypes.BYTE);
        DRIVE_EVENT_RECORD.put("speeding_speed", ProtocolMessageTypes.BYTE);
        GPS_RECORD.put("ts", ProtocolMessageTypes.INTEGER);
        GPS_RECORD.put("gps_time", ProtocolMessageTypes.INTEGER);
        GPS_RECORD.put("lat", ProtocolMessageTypes.INTEGER);
        GPS_RECORD.put("lon", ProtocolMessageTypes.INTEGER);
        GPS_RECORD.put("hacc", ProtocolMessageTypes.BYTE);
        GPS_RECORD.put("num_sats", ProtocolMessageTypes.BYTE);
    }

    /** Drive event types, in the order of the app's DriveEventData.DriveEventType. */
    public static final int HARD_BRAKE = 0, HARD_ACCEL = 1, CRUISE_STARTED = 2, CRUISE_ENDED = 3,
            CRUISE_ALERT = 4, SPEEDING = 5, IDLING = 6;

    /** What the pairing server must know of this adapter (the backend stand-in's addAdapter). */
    public static final class Description {
        public final String deviceId;
        public final String pin;
        public final String macAddress;
        public final String name;
        /** The 16-byte secret shared with the server: see AdapterKeys. */
        public final byte[] deviceSecret;

        Description(String deviceId, String pin, String macAddress, String name, byte[] deviceSecret) {
            this.deviceId = deviceId;
            this.pin = pin;
            this.macAddress = macAddress;
            this.name = name;
            this.deviceSecret = deviceSecret.clone();
        }

        @Override
        public String toString() {
            return "{device_id:" + deviceId + ", pin:" + pin + ", mac:" + macAddress + ", name:" + name + "}";
        }
    }

    private static final class TroubleCode {
        final int code;
        final long startSecs;
        long endSecs;

        TroubleCode(int code, long startSecs) {
            this.code = code;
            this.startSecs = startSecs;
        }
    }

    private static final class Sample {
        int ticks;
        short rpm;
        byte velocity;
        byte iat;
        byte fuelLevel;
        short engineOnTime;
        byte engineLoad;
        Integer ignitionOn;
        Integer ignitionOff;
    }

    private static final class AccelSample {
        final int accelTicks;
        final float x, y, z;

        AccelSample(int accelTicks, float x, float y, float z) {
            this.accelTicks = accelTicks;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // identity
    private final String deviceId;
    private final String pin;
    private final String macAddress;
    private final String name;
    private final byte[] deviceSecret;

    // what the adapter stores
    private final Map<Integer, byte[]> userKeys = new LinkedHashMap<>();
    private final Map<String, byte[]> preferences = new LinkedHashMap<>();
    private String assignedVin;
    private long driveTlvMask;
    private final List<Sample> driveLog = new ArrayList<>();
    private final List<AccelSample> accelLog = new ArrayList<>();
    private final List<TroubleCode> troubleCodes = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    /** The GPS port record of the last fix; null before the first. */
    private byte[] gpsFix;
    /** The last fix as the CONFIG read gps_location tells it (lat:lon:hacc, hex), and its RTC second. */
    private String gpsLocation;
    private long gpsFixSecs;

    // the adapter itself
    private String firmwareVersion = "1.2.0";
    private String obdFirmwareVersion = "v1.50";
    private String gpsFirmwareVersion = "v1.0.0";
    private final Set<String> features = new LinkedHashSet<>(Arrays.asList("VIN_STRING", "MIL_RESET"));
    /** The key firmware images must be signed with; null: no image is taken. */
    private PublicKey firmwareKey;
    // the firmware image being written (FIRMWARE port), null when none
    private byte[] image;
    private boolean[] imageChunks;
    private int imageVersionCode;
    private int imageChunkSize;
    private byte[] imageSignature;
    /** When the adapter was powered, on a whole second (tick 0). */
    private final long bootMillis = System.currentTimeMillis() / 1000L * 1000L;
    /** The adapter clock: its RTC time at tick 0, kept on whole ticks. */
    private long rtcAtBootMillis = bootMillis - bootMillis % MILLIS_PER_TICK;
    private boolean encryptReplies = true;

    // the car
    private String vin = "1HGCM82633A004352";
    private String obdProtocol = "ISO 15765-4 CAN";
    private String pidAscii = "1=BE3EB813+80000001,9=40000000";
    private boolean ignition;
    private int ignitionOnTick;
    private int ignitionOffTick;
    private boolean milOn;
    private float voltage = 12.6f;
    private int speedKmh = 40;
    private int rpm = 1800;
    private int fuelLevelPercent = 60;
    private int engineLoadPercent = 35;
    private int coolantC = 90;
    private int intakeAirC = 25;
    private long sampleIntervalMillis = 1000L;

    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(daemon("adapter-sampler"));
    private ScheduledFuture<?> sampler;
    private Link link;
    private int nextConnId = 1;

    /** An adapter with a fresh device secret. pin: 6 characters; macAddress: "00:11:22:AA:BB:CC". */
    public ObdAdapter(String deviceId, String pin, String macAddress, String name) {
        this(deviceId, pin, macAddress, name, AdapterKeys.newKey());
    }

    public ObdAdapter(String deviceId, String pin, String macAddress, String name, byte[] deviceSecret) {
        if (deviceId == null || deviceId.length() <= 20) {
            throw new IllegalArgumentException("the app takes device ids of more than 20 characters");
        }
        if (pin == null || pin.length() != 6) {
            throw new IllegalArgumentException("the setup PIN has 6 characters");
        }
        if (deviceSecret == null || deviceSecret.length != 16) {
            throw new IllegalArgumentException("the device secret is an AES-128 key");
        }
        this.deviceId = deviceId;
        this.pin = pin.toUpperCase(Locale.US);
        this.macAddress = macAddress.toUpperCase(Locale.US);
        this.name = name;
        this.deviceSecret = deviceSecret.clone();
    }

    /**
     * An adapter as it comes out of the box: its Bluetooth name starts with the first two
     * characters of its PIN, as the app's discovery expects.
     */
    public ObdAdapter() {
        this("7a3d91c04be25f10a6c8d2e4", "K7M4QZ", "00:1B:DC:07:4B:27", "K7-Automatic");
    }

    public Description describe() {
        return new Description(deviceId, pin, macAddress, name, deviceSecret);
    }

    public String deviceId() {
        return deviceId;
    }

    public String pin() {
        return pin;
    }

    public String macAddress() {
        return macAddress;
    }

    public String name() {
        return name;
    }

    // ---------------------------------------------------------------------------------------------
    // The outside: one Bluetooth connection at a time
    // ---------------------------------------------------------------------------------------------

    /**
     * Serves one RFCOMM connection: reads the app's packets from fromApp and writes the replies and
     * pushes to toApp, each on its own long-lived thread. A connection already served is dropped
     * first (as when the phone opens a new socket).
     */
    public synchronized Link serve(InputStream fromApp, OutputStream toApp) {
        if (link != null) {
            link.close();
        }
        link = new Link(fromApp, toApp);
        link.start();
        return link;
    }

    /** Drops the current connection: the app then sees its socket's streams break. */
    public synchronized void disconnect() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /** True while a connection is served and the app has completed CONNECT on it. */
    public synchronized boolean isConnected() {
        return link != null && link.open && link.key != null;
    }

    /** Stops the sampler and drops the connection. */
    public synchronized void shutdown() {
        disconnect();
        clock.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------------
    // State: setters (the car, the world) and getters (what the app did to the adapter)
    // ---------------------------------------------------------------------------------------------

    /** Key on / engine started (true) or off (false); pushes IGN:on / IGN:off when connected. */
    public synchronized void setIgnition(boolean on) {
        if (on == ignition) {
            return;
        }
        ignition = on;
        int now = ticks();
        if (on) {
            ignitionOnTick = now;
            sample(true, false);
            sampler = clock.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    synchronized (ObdAdapter.this) {
                        if (ignition) {
                            sample(false, false);
                        }
                    }
                }
            }, sampleIntervalMillis, sampleIntervalMillis, TimeUnit.MILLISECONDS);
            push(PORTS.CONFIG, AdapterFrames.TICKS, concat(ascii("IGN:on"), varint(ignitionOnTick)));
        } else {
            if (sampler != null) {
                sampler.cancel(false);
                sampler = null;
            }
            ignitionOffTick = now;
            sample(false, true);
            push(PORTS.CONFIG, AdapterFrames.TICKS, concat(ascii("IGN:off"), varint(ignitionOffTick)));
        }
    }

    public synchronized boolean ignition() {
        return ignition;
    }

    /**
     * Sets the stored trouble codes ("P0301", "C1234", "B0001", "U0100"); the MIL lamp goes on with
     * any code and off without. New codes are pushed on the MIL port when connected.
     */
    public synchronized void setTroubleCodes(String... codes) {
        long nowSecs = rtcMillis() / 1000L;
        List<TroubleCode> next = new ArrayList<>();
        boolean added = false;
        for (String text : codes) {
            int code = parseTroubleCode(text);
            TroubleCode kept = null;
            for (TroubleCode old : troubleCodes) {
                if (old.code == code) {
                    kept = old;
                }
            }
            if (kept == null) {
                kept = new TroubleCode(code, nowSecs);
                added = true;
            }
            next.add(kept);
        }
        troubleCodes.clear();
        troubleCodes.addAll(next);
        milOn = !troubleCodes.isEmpty();
        if (added) {
            push(PORTS.MIL, 0, troubleCodeBytes());
        }
    }

    /** The stored codes as text, e.g. "P0301". */
    public synchronized List<String> troubleCodes() {
        List<String> out = new ArrayList<>();
        for (TroubleCode c : troubleCodes) {
            out.add(troubleCodeText(c.code));
        }
        return out;
    }

    public synchronized boolean milOn() {
        return milOn;
    }

    public synchronized void setVin(String vin) {
        this.vin = vin;
    }

    public synchronized String vin() {
        return vin;
    }

    /** The VIN the app stored on the adapter (CONFIG "VIN:<vin>"), null until it does. */
    public synchronized String assignedVin() {
        return assignedVin;
    }

    /** The firmware version the adapter runs (VERSION), e.g. "1.2.0". */
    public synchronized String firmwareVersion() {
        return firmwareVersion;
    }

    /** The key the adapter checks firmware images' signatures with (the vendor's public key). */
    public synchronized void setFirmwareKey(PublicKey key) {
        this.firmwareKey = key;
    }

    /** Feature names as the app knows them (DeviceFeatures), e.g. "VIN_STRING", "MIL_RESET". */
    public synchronized void setFeatures(String... names) {
        features.clear();
        features.addAll(Arrays.asList(names));
    }

    /** The car's supported PIDs as the adapter reports them, e.g. "1=BE3EB813+80000001,9=40000000". */
    public synchronized void setSupportedPids(String pidAscii) {
        this.pidAscii = pidAscii;
    }

    /** The car's speed (km/h) while the engine runs (default 40). */
    public synchronized void setSpeed(int kmh) {
        this.speedKmh = kmh;
    }

    /** How often a drive record is logged while the ignition is on (default 1 s). */
    public synchronized void setSampleInterval(long millis) {
        this.sampleIntervalMillis = millis;
    }

    /** User ids the adapter holds keys for (ADDKEY). */
    public synchronized Set<Integer> userIds() {
        return new LinkedHashSet<>(userKeys.keySet());
    }

    public synchronized byte[] userKey(long userId) {
        byte[] key = userKeys.get((int) userId);
        return key == null ? null : key.clone();
    }

    /** A preference the app set on the CONFIG port ("speed_warn", "IGN", ...), as text. */
    public synchronized String preference(String key) {
        byte[] value = preferences.get(key);
        return value == null ? null : new String(value, LATIN1);
    }

    /** What the app sent, one line a packet: "PORT payload" (text, or hex for binary payloads). */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** A crash: fills the accelerometer buffer with the impact and pushes the EAS crash packet. */
    public synchronized void crash(float peakG) {
        int now = accelTicks();
        for (int i = 0; i < 20; i++) {
            float g = i < 5 ? -peakG * (i + 1) / 5f : i < 10 ? -peakG * (10 - i) / 5f : 0f;
            addAccel(new AccelSample(now - (20 - i) * 2, g, 0f, 1f));
        }
        byte[] payload = ByteBuffer.allocate(10).putInt((int) (rtcMillis() / 1000L)).putInt(ticks())
                .putShort((short) Math.round(peakG * 1000)).array();
        push(PORTS.EAS, AdapterFrames.TICKS, payload);
    }

    /** A drive event push (HARD_BRAKE, HARD_ACCEL, SPEEDING, ...). */
    public synchronized void driveEvent(int type, float g, int startKmh, int endKmh) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("ts", (long) ticks());
        record.put("start_velocity", (byte) startKmh);
        record.put("end_velocity", (byte) endKmh);
        record.put("g", (short) Math.round(g * 1000));
        record.put("type", (byte) type);
        if (type == SPEEDING) {
            record.put("speeding_speed", (byte) speedKmh);
        }
        push(PORTS.DRIVE_EVENT, AdapterFrames.TICKS, record(DRIVE_EVENT_RECORD, record));
    }

    /**
     * The adapter's GPS gets a fix (degrees; horizontal accuracy in metres, up to 100): pushed on
     * the GPS port, and the answer to the app's GPS reads from then on.
     */
    public synchronized void gpsFix(double lat, double lon, float accuracyMeters) {
        Map<String, Object> record = new LinkedHashMap<>();
        int latRaw = (int) Math.round((lat + 90.0) * 1e6);                // microdegrees, offset by 90
        int lonRaw = (int) Math.round((lon + 180.0) * 1e6);               // microdegrees, offset by 180
        gpsFixSecs = rtcMillis() / 1000L;
        record.put("ts", ticks());
        record.put("gps_time", (int) gpsFixSecs);
        record.put("lat", latRaw);
        record.put("lon", lonRaw);
        record.put("hacc", (byte) Math.round(accuracyMeters * 10f / 4f)); // tenths, a quarter of the radius
        record.put("num_sats", (byte) 8);
        gpsFix = record(GPS_RECORD, record);
        gpsLocation = String.format("%08X:%08X:%X", latRaw, lonRaw, Math.round(accuracyMeters)); // hacc in metres
        push(PORTS.GPS, AdapterFrames.TICKS, concat(timeHeader(), gpsFix));
    }

    // ---------------------------------------------------------------------------------------------
    // One connection
    // ---------------------------------------------------------------------------------------------

    /** The adapter's end of one RFCOMM connection, and its CONNECT session. */
    public final class Link implements AdapterFrames.Keys {
        private final InputStream in;
        private final OutputStream out;
        private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        private Thread reader;
        private Thread writer;
        private volatile boolean open = true;
        // the CONNECT session
        private byte[] key;
        private long appNonce;
        private long connectionId;
        private int connId;

        Link(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void start() {
            reader = daemon("adapter-reader").newThread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            });
            writer = daemon("adapter-writer").newThread(new Runnable() {
                @Override
                public void run() {
                    writeLoop();
                }
            });
            writer.start();
            reader.start();
        }

        /** Ends both threads; the app's reads and writes on this connection then fail. */
        public void close() {
            open = false;
            reader.interrupt();
            writer.interrupt();
        }

        public boolean isOpen() {
            return open;
        }

        @Override
        public byte[] keyFor(ProtocolPacket header) {
            synchronized (ObdAdapter.this) {
                if (header.getPort() == PORTS.CONNECT && header.getFlags().contains(ProtocolPacket.FLAGS.HEADER_CLIENT_ID_PRESENT)) {
                    return userKeys.get(header.getClientId());
                }
                return key;
            }
        }

        @Override
        public long appNonce() {
            return appNonce;
        }

        private void readLoop() {
            DataInputStream data = new DataInputStream(in instanceof PipedInputStream ? new PolledPipe((PipedInputStream) in) : in);
            while (open) {
                try {
                    ProtocolPacket packet = AdapterFrames.read(data, this);
                    synchronized (ObdAdapter.this) {
                        if (open) {
                            handle(this, packet);
                        }
                    }
                } catch (AdapterFrames.RejectedPacket e) {
                    LOG.log(Level.INFO, "adapter: dropped " + e.getMessage());
                    synchronized (ObdAdapter.this) {
                        if (open && e.packet.getPort() == PORTS.CONNECT) {
                            refuse(this, e.packet);
                        }
                    }
                } catch (InterruptedIOException e) {
                    break;
                } catch (IOException e) {
                    if (open) {
                        LOG.log(Level.INFO, "adapter: connection ended: " + e.getMessage());
                    }
                    break;
                } catch (RuntimeException e) {
                    // a malformed header or request: dropped, as the adapter's firmware would
                    LOG.log(Level.INFO, "adapter: bad packet: " + e);
                }
            }
            open = false;
            writer.interrupt();
        }

        private void writeLoop() {
            try {
                while (open) {
                    byte[] bytes = outbox.take();
                    if (bytes.length == 0) {
                        // a refused CONNECT: the app only sees it after 10 s of silence
                        Thread.sleep(11000L);
                        continue;
                    }
                    out.write(bytes);
                    out.flush();
                }
            } catch (InterruptedException e) {
                // closed
            } catch (IOException e) {
                LOG.log(Level.INFO, "adapter: write failed: " + e.getMessage());
            }
            open = false;
            reader.interrupt();
        }

        /** A reply to request: same port and sequence number. */
        void reply(ProtocolPacket request, int flags, int ticks, byte[] payload) {
            send(request.getPort(), flags | AdapterFrames.SEQ, request.getSeqNum(), ticks, payload);
        }

        void send(PORTS port, int flags, int seq, int ticks, byte[] payload) {
            if (AdapterFrames.isPending(port) && key == null) {
                return;
            }
            if (AdapterFrames.isPending(port) && encryptReplies && port != PORTS.CONNECT) {
                flags |= AdapterFrames.ENCRYPTED;
            }
            outbox.add(AdapterFrames.write(port, connId, flags, seq, ticks, payload, key, connectionId));
        }
    }

    /**
     * Reads a pipe without waiting for its writer's flush: the app writes its packets to the
     * socket stream without flushing, and a piped reader only wakes on a flush or after a second.
     */
    private static final class PolledPipe extends InputStream {
        private final PipedInputStream pipe;

        PolledPipe(PipedInputStream pipe) {
            this.pipe = pipe;
        }

        private void await() throws IOException {
            try {
                while (pipe.available() == 0) {
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read() throws IOException {
            await();
            return pipe.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            await();
            return pipe.read(b, off, Math.min(len, pipe.available()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The protocol (called with the adapter's lock held)
    // ---------------------------------------------------------------------------------------------

    private void handle(Link link, ProtocolPacket packet) {
        note(packet);
        if (packet.isAckPacket()) {
            return; // the app acknowledging a push
        }
        byte[] payload = packet.getPayload() == null ? new byte[0] : packet.getPayload();
        String text = new String(payload, LATIN1);
        switch (packet.getPort()) {
            case SETUP:
                setup(link, packet, payload);
                break;
            case AUT_SERVER:
                addKey(link, packet, payload);
                break;
            case CONNECT:
                connect(link, packet, payload);
                break;
            case RTC:
                if (text.equals("READ")) {
                    link.reply(packet, AdapterFrames.TICKS, ticks(), ByteBuffer.allocate(4).putInt((int) (rtcMillis() / 1000L)).array());
                } else if (payload.length == 4) {
                    setRtc(ByteBuffer.wrap(payload).getInt() & 0xFFFFFFFFL);
                    link.reply(packet, AdapterFrames.ACK, 0, null);
                } else {
                    link.reply(packet, AdapterFrames.ACK, 0, null);
                }
                break;
            case CONFIG:
                config(link, packet, payload, text);
                break;
            case VERSION:
                String version = text.equals("obd") ? obdFirmwareVersion : text.equals("gps") ? gpsFirmwareVersion : firmwareVersion;
                link.reply(packet, 0, 0, ascii(version));
                break;
            case FEATURE_LIST:
                StringBuilder list = new StringBuilder();
                for (String feature : features) {
                    list.append(feature).append('\0');
                }
                link.reply(packet, 0, 0, ascii(list.toString()));
                break;
            case OBD:
                link.reply(packet, 0, 0, ascii(obd(text)));
                break;
            case MIL:
                if (text.startsWith("reset")) {
                    clearTroubleCodes();
                    link.reply(packet, 0, 0, ascii("44\r"));
                } else {
                    byte[] codes = troubleCodeBytes();
                    link.reply(packet, 0, 0, codes.length > 0 ? codes : null);
                }
                break;
            case LOG:
                if (payload.length > 8 && text.substring(8).startsWith("CLEAR")) {
                    driveLog.clear();
                    link.reply(packet, AdapterFrames.ACK, 0, null);
                } else {
                    long since = payload.length >= 8 ? ByteBuffer.wrap(payload).getLong() : 0L;
                    link.reply(packet, 0, 0, driveData(since));
                }
                break;
            case ACCEL:
                link.reply(packet, 0, 0, accelData());
                break;
            case FIRMWARE:
                firmware(link, packet, payload, text);
                break;
            case GPS:
                if (gpsFix != null) {
                    link.reply(packet, 0, 0, concat(timeHeader(), gpsFix));
                } else {
                    link.reply(packet, AdapterFrames.ACK, 0, null);
                }
                break;
            case DEBUG:
                String debug = "fw=" + firmwareVersion + " ign=" + (ignition ? "on" : "off") + " volt=" + voltage
                        + " dtc=" + troubleCodes.size();
                link.reply(packet, 0, 0, concat(timeHeader(), ascii(debug)));
                break;
            default:
                // KEEP_ALIVE, BUZZER, ...: acknowledged
                link.reply(packet, AdapterFrames.ACK, 0, null);
                break;
        }
    }

    /** FIRMWARE: INFO, START, WRITE and CLEAR of a firmware image (see the top). */
    private void firmware(Link link, ProtocolPacket packet, byte[] payload, String text) {
        if (text.equals("INFO")) {
            link.reply(packet, 0, 0, firmwareInfo());
        } else if (text.startsWith("START") && payload.length >= 21) {
            ByteBuffer start = ByteBuffer.wrap(payload, 5, payload.length - 5);
            int versionCode = start.getInt();
            int chunks = start.getInt();
            int chunkSize = start.getInt();
            image = null;
            if (chunks > 0 && chunkSize > 0 && (long) chunks * chunkSize <= 4L * 1024 * 1024) {
                imageVersionCode = versionCode;
                imageChunkSize = chunkSize;
                image = new byte[chunks * chunkSize];
                imageChunks = new boolean[chunks];
                imageSignature = Arrays.copyOfRange(payload, 17, payload.length - 4);
            }
            link.reply(packet, 0, 0, firmwareInfo());
        } else if (text.startsWith("WRITE") && image != null && payload.length > 9) {
            int offset = ByteBuffer.wrap(payload, 5, 4).getInt();
            int index = offset / imageChunkSize;
            if (offset >= 0 && offset % imageChunkSize == 0 && index < imageChunks.length) {
                System.arraycopy(payload, 9, image, offset, Math.min(imageChunkSize, payload.length - 9));
                imageChunks[index] = true;
            }
            link.reply(packet, AdapterFrames.ACK, 0, null);
            for (boolean written : imageChunks) {
                if (!written) {
                    return;
                }
            }
            installImage();
        } else {
            if (text.startsWith("CLEAR")) {
                image = null;
            }
            link.reply(packet, AdapterFrames.ACK, 0, null);
            if (text.startsWith("VERFY")) {
                disconnect();                               // it restarts on the firmware it runs
            }
        }
    }

    /** The shared info of the image being written; empty when there is none. */
    private byte[] firmwareInfo() {
        if (image == null) {
            return new byte[0];
        }
        int flagBytes = (imageChunks.length + 7) / 8;
        ByteBuffer info = ByteBuffer.allocate(12 + flagBytes).order(ByteOrder.LITTLE_ENDIAN);
        info.putInt(imageVersionCode).putInt(imageChunks.length).putInt(imageChunkSize);
        for (int i = 0; i < flagBytes; i++) {
            int flags = 0xFF;
            for (int bit = 0; bit < 8 && i * 8 + bit < imageChunks.length; bit++) {
                if (imageChunks[i * 8 + bit]) {
                    flags &= ~(1 << bit);
                }
            }
            info.put((byte) flags);
        }
        return info.array();
    }

    /** A complete image: runs it when its signature matches the firmware key, drops it otherwise. */
    private void installImage() {
        boolean signed = false;
        if (firmwareKey != null) {
            try {
                Signature check = Signature.getInstance("SHA1withRSA");
                check.initVerify(firmwareKey);
                check.update(image);
                signed = check.verify(imageSignature);
            } catch (GeneralSecurityException e) {
                signed = false;
            }
        }
        int code = imageVersionCode;
        image = null;
        if (!signed) {
            LOG.log(Level.INFO, "adapter: firmware image refused (signature)");
            return;
        }
        String version = ((code >> 20) & 0x3FF) + "." + ((code >> 12) & 0xFF) + "." + (code & 0xFFF);
        int type = code >>> 30;   // the app's FirmwareUpdateType order: GPS, AUTOMATIC, OBD
        if (type == 1) {
            firmwareVersion = version;
        } else if (type == 2) {
            obdFirmwareVersion = "v" + version;
        } else if (type == 0) {
            gpsFirmwareVersion = "v" + version;
        }
        LOG.log(Level.INFO, "adapter: firmware image installed, type " + type + " version " + version);
    }

    /** SETUP: the device id, proof of the PIN for the server, and the device nonce. */
    private void setup(Link link, ProtocolPacket packet, byte[] payload) {
        long userNonce = payload.length >= 8 ? ByteBuffer.wrap(payload).getLong() : 0L;
        long deviceNonce = random.nextLong();
        byte[] sealed = AdapterKeys.sealSetupData(deviceSecret, deviceNonce, userNonce, pin);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Varint.writeUnsignedVarInt(0x07, out);           // device_id, encrypted_data, device_nonce
            out.write(ascii(deviceId));
            out.write(0);
            Varint.writeUnsignedVarInt(sealed.length, out);
            out.write(sealed);
            Varint.writeUnsignedVarLong(deviceNonce, out);
            Varint.writeUnsignedVarInt(0, out);              // end of records
            link.reply(packet, 0, 0, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AUT_SERVER "ADDKEY:" + wrapped key, for the user in the header's client id. */
    private void addKey(Link link, ProtocolPacket packet, byte[] payload) {
        byte[] prefix = ascii("ADDKEY:");
        if (payload.length > prefix.length && Arrays.equals(Arrays.copyOf(payload, prefix.length), prefix)
                && packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_CLIENT_ID_PRESENT)) {
            byte[] key = AdapterKeys.unwrapKey(deviceSecret, Arrays.copyOfRange(payload, prefix.length, payload.length));
            if (key != null) {
                userKeys.put(packet.getClientId(), key);
                LOG.log(Level.INFO, "adapter: key stored for user " + packet.getClientId());
                link.reply(packet, AdapterFrames.ACK, 0, null);
                return;
            }
        }
        LOG.log(Level.INFO, "adapter: ADDKEY refused");
        link.reply(packet, 0, 0, ascii("ADDKEY:ERR"));
    }

    /** CONNECT: opens a session for the user whose key signed it. */
    private void connect(Link link, ProtocolPacket packet, byte[] payload) {
        byte[] key = userKeys.get(packet.getClientId());
        ByteBuffer body = ByteBuffer.wrap(payload);
        if (key == null || payload.length < 16 || body.getLong(8) != 0L) {
            refuse(link, packet);
            return;
        }
        link.key = key;
        link.appNonce = body.getLong(0);
        link.connectionId = random.nextLong();
        link.connId = nextConnId;
        nextConnId = nextConnId % 127 + 1;
        LOG.log(Level.INFO, "adapter: CONNECT from user " + packet.getClientId());
        byte[] reply = ByteBuffer.allocate(16).putLong(link.connectionId).putLong(link.appNonce).array();
        link.reply(packet, AdapterFrames.ENCRYPTED, 0, reply);
    }

    /**
     * A refused CONNECT: no payload and no MAC (one byte where the MAC would start, so the app's
     * parser reaches it), then 10 s of silence, after which the app takes it as refused.
     */
    private void refuse(Link current, ProtocolPacket packet) {
        LOG.log(Level.INFO, "adapter: CONNECT refused for user " + packet.getClientId());
        current.key = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(0xA0);
            out.write(0x1C);
            out.write(PORTS.CONNECT.ordinal());
            out.write(0);
            Varint.writeUnsignedVarInt(AdapterFrames.SEQ, out);
            Varint.writeUnsignedVarInt(0, out);
            Varint.writeUnsignedVarInt(packet.getSeqNum(), out);
            out.write(0);
            current.outbox.add(bytes.toByteArray());
            current.outbox.add(new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void config(Link link, ProtocolPacket packet, byte[] payload, String text) {
        int colon = text.indexOf(':');
        String key = colon < 0 ? text.trim() : text.substring(0, colon);
        byte[] value = colon < 0 ? null : Arrays.copyOfRange(payload, colon + 1, payload.length);
        if (value == null) {
            String answer = configRead(key);
            if (answer == null) {
                byte[] stored = preferences.get(key);
                link.reply(packet, 0, 0, concat(ascii(key + ":"), stored != null ? stored : ascii("Unknown_Command")));
            } else if (key.equals("IGN")) {
                int tick = ignition ? ignitionOnTick : ignitionOffTick;
                link.reply(packet, AdapterFrames.TICKS, ticks(), concat(ascii("IGN:" + answer), varint(tick)));
            } else {
                link.reply(packet, 0, 0, ascii(key + ":" + answer));
            }
            return;
        }
        String valueText = new String(value, LATIN1);
        if (key.equals("VIN")) {
            assignedVin = valueText.trim();
        } else if (key.equals("driveTLVMask")) {
            driveTlvMask = Long.decode(valueText.trim());
        } else if (key.equals("freset")) {
            userKeys.clear();
            preferences.clear();
            assignedVin = null;
        } else {
            preferences.put(key, value);
        }
        link.reply(packet, 0, 0, payload);
    }

    /** CONFIG values the adapter knows itself; null for anything else. */
    private String configRead(String key) {
        if (key.equals("IGN")) {
            return ignition ? "on" : "off";
        } else if (key.equals("DEVID")) {
            return deviceId;
        } else if (key.equals("VIN")) {
            return assignedVin != null ? assignedVin : vin;
        } else if (key.equals("vin_string")) {
            return vin;
        } else if (key.equals("obd_protocol")) {
            return obdProtocol;
        } else if (key.equals("obd_pid_ascii")) {
            return pidAscii;
        } else if (key.equals("VEH_VOLTAGE")) {
            return String.format(Locale.US, "%.1f", voltage);
        } else if (key.equals("factory")) {
            return firmwareVersion;
        } else if (key.equals("gps_location")) {
            if (gpsLocation == null) {
                return "FFFFFFFF"; // no GPS fix yet
            }
            long nowSecs = rtcMillis() / 1000L;  // then seconds since the fix, and the fix's RTC second (hex)
            return gpsLocation + ":" + (nowSecs - gpsFixSecs) + ":" + Long.toHexString(gpsFixSecs).toUpperCase(Locale.US);
        } else if (key.equals("ready_to_receive")) {
            return "OK";
        }
        return null;
    }

    /** The car's ECU, answering ELM327-style ASCII OBD requests. */
    private String obd(String request) {
        String command = request.replace("\r", "").replace("\n", "").replace(" ", "").toUpperCase(Locale.US);
        if (command.startsWith("AT")) {
            if (command.equals("ATI")) {
                return "ELM327 " + obdFirmwareVersion + " \r";
            } else if (command.equals("ATDP")) {
                return obdProtocol + "\r";
            } else if (command.equals("ATRV")) {
                return String.format(Locale.US, "%.1fV\r", voltage);
            }
            return "OK\r";
        }
        if (command.length() < 2) {
            return "?\r";
        }
        String mode = command.substring(0, 2);
        String pid = command.length() >= 4 ? command.substring(2, 4) : "";
        boolean running = ignition;
        if (mode.equals("01")) {
            int p = Integer.parseInt(pid.isEmpty() ? "0" : pid, 16);
            if (p % 0x20 == 0) {
                String group = pidGroup(1, p / 0x20);
                return group == null ? "NO DATA\r" : "41 " + pid + " " + spaced(group) + "\r";
            }
            if (!pidSupported(1, p)) {
                return "NO DATA\r";
            }
            switch (p) {
                case 0x01:
                    int a = (milOn ? 0x80 : 0) | Math.min(troubleCodes.size(), 0x7F);
                    return String.format("41 01 %02X 07 65 00\r", a);
                case 0x04:
                    return String.format("41 04 %02X\r", running ? engineLoadPercent * 255 / 100 : 0);
                case 0x05:
                    return String.format("41 05 %02X\r", (coolantC + 40) & 0xFF);
                case 0x0C:
                    int quarterRpm = running ? rpm * 4 : 0;
                    return String.format("41 0C %02X %02X\r", (quarterRpm >> 8) & 0xFF, quarterRpm & 0xFF);
                case 0x0D:
                    return String.format("41 0D %02X\r", running ? speedKmh & 0xFF : 0);
                case 0x0F:
                    return String.format("41 0F %02X\r", (intakeAirC + 40) & 0xFF);
                case 0x2F:
                    return String.format("41 2F %02X\r", fuelLevelPercent * 255 / 100);
                case 0x42:
                    int millivolts = Math.round(voltage * 1000);
                    return String.format("41 42 %02X %02X\r", (millivolts >> 8) & 0xFF, millivolts & 0xFF);
                default:
                    return "NO DATA\r";
            }
        } else if (mode.equals("03")) {
            StringBuilder out = new StringBuilder(String.format("43 %02X", troubleCodes.size()));
            for (TroubleCode c : troubleCodes) {
                out.append(String.format(" %02X %02X", (c.code >> 8) & 0xFF, c.code & 0xFF));
            }
            return out.append("\r").toString();
        } else if (mode.equals("04")) {
            clearTroubleCodes();
            return "44\r";
        } else if (mode.equals("09")) {
            if (pid.equals("00")) {
                String group = pidGroup(9, 0);
                return group == null ? "NO DATA\r" : "49 00 " + spaced(group) + "\r";
            } else if (pid.equals("02") && pidSupported(9, 2)) {
                StringBuilder out = new StringBuilder("49 02 01");
                for (char c : vin.toCharArray()) {
                    out.append(String.format(" %02X", (int) c));
                }
                return out.append("\r").toString();
            }
            return "NO DATA\r";
        }
        return "NO DATA\r";
    }

    /** The 8 hex digits for PIDs group*32+1..group*32+32 of mode, or null when not reported. */
    private String pidGroup(int mode, int group) {
        for (String line : pidAscii.split(",")) {
            String[] parts = line.split("=");
            if (parts.length == 2 && Integer.parseInt(parts[0].trim()) == mode) {
                String[] groups = parts[1].split("\\+");
                return group < groups.length ? groups[group].trim() : null;
            }
        }
        return null;
    }

    private boolean pidSupported(int mode, int pid) {
        String group = pidGroup(mode, (pid - 1) / 32);
        if (group == null) {
            return false;
        }
        long bits = Long.parseLong(group, 16);
        int bit = 31 - (pid - 1) % 32;
        return ((bits >> bit) & 1L) == 1L;
    }

    private static String spaced(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return out.toString();
    }

    private void clearTroubleCodes() {
        troubleCodes.clear();
        milOn = false;
        LOG.log(Level.INFO, "adapter: trouble codes cleared");
    }

    /** N records of [u16 code][u32 start s][u32 end s], end 0 while the fault is open. */
    private byte[] troubleCodeBytes() {
        ByteBuffer out = ByteBuffer.allocate(10 * troubleCodes.size());
        for (TroubleCode c : troubleCodes) {
            out.putShort((short) c.code).putInt((int) c.startSecs).putInt((int) c.endSecs);
        }
        return out.array();
    }

    static int parseTroubleCode(String text) {
        String t = text.trim().toUpperCase(Locale.US);
        if (t.length() != 5 || "PCBU".indexOf(t.charAt(0)) < 0) {
            throw new IllegalArgumentException("trouble code like P0301: " + text);
        }
        int system = "PCBU".indexOf(t.charAt(0));
        int first = Character.digit(t.charAt(1), 10);
        int rest = Integer.parseInt(t.substring(2), 16);
        if (first < 0 || first > 3) {
            throw new IllegalArgumentException("trouble code like P0301: " + text);
        }
        return (system << 14) | (first << 12) | rest;
    }

    static String troubleCodeText(int code) {
        return "PCBU".charAt((code >>> 14) & 3) + String.format("%d%X%02X", (code >>> 12) & 3, (code >>> 8) & 0xF, code & 0xFF);
    }

    // ---------------------------------------------------------------------------------------------
    // Drive log, accelerometer, clock
    // ---------------------------------------------------------------------------------------------

    /** Logs one drive record now (called with the lock held). */
    private void sample(boolean ignitionOnRecord, boolean ignitionOffRecord) {
        Sample s = new Sample();
        s.ticks = ticks();
        s.rpm = (short) (ignition || ignitionOffRecord ? rpm : 0);
        s.velocity = (byte) (ignition ? speedKmh : 0);
        s.iat = (byte) intakeAirC;
        s.fuelLevel = (byte) (fuelLevelPercent * 255 / 100);
        s.engineLoad = (byte) (engineLoadPercent * 255 / 100);
        s.engineOnTime = (short) ((s.ticks - ignitionOnTick) * MILLIS_PER_TICK / 1000L);
        if (ignitionOnRecord) {
            s.ignitionOn = (int) (rtcMillis() / 1000L);
        }
        if (ignitionOffRecord) {
            s.ignitionOff = (int) (rtcMillis() / 1000L);
        }
        driveLog.add(s);
        if (driveLog.size() > MAX_LOG) {
            driveLog.remove(0);
        }
        addAccel(new AccelSample(accelTicks(), 0f, 0f, 1f));
    }

    private void addAccel(AccelSample sample) {
        accelLog.add(sample);
        while (accelLog.size() > MAX_ACCEL) {
            accelLog.remove(0);
        }
    }

    /**
     * LOG reply: RTC seconds and the tick count at that second, then the records logged after
     * "since" (ms, as the app computes record times from that header).
     */
    private byte[] driveData(long since) {
        List<byte[]> records = new ArrayList<>();
        int count = 0;
        for (Sample s : driveLog) {
            if (rtcAtBootMillis + s.ticks * MILLIS_PER_TICK <= since) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ts", s.ticks);
            r.put("rpm", s.rpm);
            r.put("velocity", s.velocity);
            r.put("iat", s.iat);
            r.put("fuel_level", s.fuelLevel);
            if (s.ignitionOn != null) {
                r.put("ignition_on", s.ignitionOn);
            }
            if (s.ignitionOff != null) {
                r.put("ignition_off", s.ignitionOff);
            }
            r.put("engine_on_time", s.engineOnTime);
            r.put("eng_load", s.engineLoad);
            records.add(record(DRIVE_RECORD, r));
            if (++count == MAX_LOG_RECORDS_PER_READ) {
                break;
            }
        }
        return concat(timeHeader(), concat(records.toArray(new byte[records.size()][])));
    }

    /** ACCEL reply: RTC seconds and the 100 Hz tick count at that second, then the buffered samples. */
    private byte[] accelData() {
        long rtcSecs = rtcMillis() / 1000L;
        int headerTicks = (int) ((rtcSecs * 1000L - rtcAtBootMillis) / MILLIS_PER_ACCEL_TICK);
        List<byte[]> records = new ArrayList<>();
        for (AccelSample a : accelLog) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ts", a.accelTicks);
            r.put("accel_x", accelRaw(a.x));
            r.put("accel_y", accelRaw(a.y));
            r.put("accel_z", accelRaw(a.z));
            records.add(record(ACCEL_RECORD, r));
        }
        byte[] header = ByteBuffer.allocate(8).putInt((int) rtcSecs).putInt(headerTicks).array();
        return concat(header, concat(records.toArray(new byte[records.size()][])));
    }

    /** g as the adapter reports it: unsigned thousandths, offset by 32 g. */
    private static short accelRaw(float g) {
        return (short) (Math.round((g + 32f) * 1000f) & 0xFFFF);
    }

    /** One record: the bitmask of the fields present, then their values in layout order. */
    private static byte[] record(LinkedHashMap<String, ProtocolMessageTypes> layout, Map<String, Object> values) {
        Map<String, Object> ordered = new LinkedHashMap<>();
        int mask = 0;
        int bit = 0;
        for (String field : layout.keySet()) {
            if (values.containsKey(field)) {
                mask |= 1 << bit;
                ordered.put(field, values.get(field));
            }
            bit++;
        }
        ProtocolMessageConfig<Map<String, Object>> config = new ProtocolMessageConfig<>(layout);
        return concat(varint(mask), config.encode(Collections.singletonList(ordered)));
    }

    /** RTC seconds (4 B) and the tick count at the start of that second (4 B). */
    private byte[] timeHeader() {
        long rtcSecs = rtcMillis() / 1000L;
        int headerTicks = (int) ((rtcSecs * 1000L - rtcAtBootMillis) / MILLIS_PER_TICK);
        return ByteBuffer.allocate(8).putInt((int) rtcSecs).putInt(headerTicks).array();
    }

    /** Ticks (10 per second) since the adapter was powered. */
    private int ticks() {
        return (int) ((System.currentTimeMillis() - bootMillis) / MILLIS_PER_TICK);
    }

    private int accelTicks() {
        return (int) ((System.currentTimeMillis() - bootMillis) / MILLIS_PER_ACCEL_TICK);
    }

    /** The adapter's RTC. */
    private long rtcMillis() {
        return rtcAtBootMillis + (System.currentTimeMillis() - bootMillis);
    }

    private void setRtc(long epochSeconds) {
        long at = epochSeconds * 1000L - (System.currentTimeMillis() - bootMillis);
        rtcAtBootMillis = at - at % MILLIS_PER_TICK;
    }

    // ---------------------------------------------------------------------------------------------
    // Pushes and helpers
    // ---------------------------------------------------------------------------------------------

    /** An unsolicited packet to the app; dropped when no session is open (as over the air). */
    private void push(PORTS port, int flags, byte[] payload) {
        if (link != null && link.open && link.key != null) {
            link.send(port, flags, 0, ticks(), payload);
        }
    }

    private void note(ProtocolPacket packet) {
        byte[] payload = packet.getPayload();
        String shown = "";
        if (payload != null) {
            boolean text = true;
            for (byte b : payload) {
                text &= (b >= 0x20 && b < 0x7F) || b == '\r' || b == '\n';
            }
            shown = text ? new String(payload, LATIN1).trim() : AdapterKeys.hex(payload);
        }
        String line = packet.getPort() + (packet.isAckPacket() ? " ACK" : "") + (shown.isEmpty() ? "" : " " + shown);
        received.add(line);
        if (received.size() > MAX_RECEIVED) {
            received.remove(0);
        }
        LOG.log(Level.FINE, "adapter: RX " + line);
    }

    static byte[] ascii(String text) {
        return text.getBytes(LATIN1);
    }

    static byte[] varint(long value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Varint.writeUnsignedVarLong(value, new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
