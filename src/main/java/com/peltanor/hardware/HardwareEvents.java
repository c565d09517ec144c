/*
 * Defines the events a device raises, each a BaseEvent built from a fixed name string and a
 * payload. HardwareEvents adds an annotated reference to the source device. VehicleEvent adds an
 * annotated VIN and a silent flag for events about the vehicle. DriveEvent.newEvent picks a
 * subclass from the drive event type, and the drive and GPS read events render their payload's
 * timestamps as JSON or strings.
 */
package com.peltanor.hardware;

import com.peltanor.platform.BaseEvent;
import com.peltanor.util.logger.AutomaticLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareEvents<E> extends BaseEvent<E> {
    /**
     * No constructor or setter in this class assigns this field, so device() returns null unless
     * something sets it from outside the class code.
     */
    @Annotations.AutomaticDevice
    private com.peltanor.hardware.AutomaticDevice device;

    public HardwareEvents(String name, E obj) {
        super(name, obj);
    }

    public com.peltanor.hardware.AutomaticDevice device() {
        return device;
    }


    public static class DeviceDisconnectedEvent extends HardwareEvents<com.peltanor.hardware.AutomaticDevice> {
        public String deviceId;
        public String firmwareVersion;

        /**
         * Copies the ID and firmware version at construction, so they stay available after the
         * device object changes; a null device leaves both fields null.
         */
        public DeviceDisconnectedEvent(com.peltanor.hardware.AutomaticDevice device) {
            super("DEVICE_DISCONNECTED", device);
            if (device != null) {
                this.deviceId = device.deviceId();
                this.firmwareVersion = device.firmwareVersion();
            }
        }
    }


    public static class DeviceConnectedEvent extends HardwareEvents<com.peltanor.hardware.AutomaticDevice> {
        private long ticks;

        public DeviceConnectedEvent(com.peltanor.hardware.AutomaticDevice object, long ticks) {
            super("DEVICE_CONNECTED", object);
            this.ticks = ticks;
        }

        public long ticks() {
            return ticks;
        }
    }


    public static class DebugDataEvent extends VehicleEvent<Map<String, Object>> {
        public DebugDataEvent(Map<String, Object> data) {
            super("device_debug_data", data);
        }
    }


    public static class DeviceConnectFailedEvent extends HardwareEvents<com.peltanor.hardware.AutomaticDevice> {
        /**
         * The constructor always overwrites this default, so a null macAddress argument yields
         * null, not unknown.
         */
        public String macAddress = "unknown";
        public boolean isNack;

        public DeviceConnectFailedEvent(com.peltanor.hardware.AutomaticDevice device, String macAddress, boolean nak) {
            super("DEVICE_CONNECT_FAILED", device);
            this.macAddress = macAddress;
            this.isNack = nak;
        }
    }


    public static class DriveEvent extends VehicleEvent<ProtocolMessageConfigs.DriveEventData> {
        public DriveEvent(ProtocolMessageConfigs.DriveEventData data) {
            super("drive_event", data);
        }

        /**
         * Returns HardBrakeEvent, HardAccelerationEvent or SpeedingEvent for those three types and
         * a plain DriveEvent for any other; data must not be null because type() is called on it.
         * The result is cast unchecked to the caller's T, so assigning a Speeding result to a
         * HardBrakeEvent variable fails with ClassCastException at the call site.
         */
        public static<T extends DriveEvent> T newEvent(ProtocolMessageConfigs.DriveEventData data){
            if(data.type() == ProtocolMessageConfigs.DriveEventData.DriveEventType.HardBrake){
                return (T) new HardwareEvents.HardBrakeEvent(data);
            }
            else if(data.type() == ProtocolMessageConfigs.DriveEventData.DriveEventType.HardAccel){
                return (T) new HardwareEvents.HardAccelerationEvent(data);
            }
            else if(data.type() == ProtocolMessageConfigs.DriveEventData.DriveEventType.Speeding){
                return (T) new HardwareEvents.SpeedingEvent(data);
            }

            return (T) new DriveEvent(data);
        }
    }

    /**
     * This subclass and the two below pass through DriveEvent's constructor, so all carry the name
     * drive_event and can only be told apart with instanceof.
     */
    public static class HardBrakeEvent extends DriveEvent{
        public HardBrakeEvent(ProtocolMessageConfigs.DriveEventData data) {
            super(data);
        }
    }

    public static class HardAccelerationEvent extends DriveEvent{
        public HardAccelerationEvent(ProtocolMessageConfigs.DriveEventData data) {
            super(data);
        }
    }

    public static class SpeedingEvent extends DriveEvent{
        public SpeedingEvent(ProtocolMessageConfigs.DriveEventData data) {
            super(data);
        }
    }


    public static class TroubleCodesReadEvent extends VehicleEvent<com.peltanor.hardware.AutomaticDevice.TroubleCodeInfo> {
        public TroubleCodesReadEvent(com.peltanor.hardware.AutomaticDevice.TroubleCodeInfo data) {
            super("trouble_codes_read", data);
        }

        /**
         * Wraps the arguments in a new TroubleCodeInfo, in the order codes, complete, vin,
         * message, protocol.
         */
        public TroubleCodesReadEvent(List<com.peltanor.hardware.AutomaticDevice.TroubleCode> list, boolean complete, String vin, String message, String protocol) {
            this(new com.peltanor.hardware.AutomaticDevice.TroubleCodeInfo(list, complete, vin, message, protocol));
        }
    }


    /**
     * The payload is a boxed Long timestamp, which may be null, while ticks is a separate
     * primitive long stored beside it.
     */
    public static class IgnitionEvent extends VehicleEvent<Long> {
        private long ticks;

        public IgnitionEvent(String name, Long timestamp, long ticks) {
            super(name, timestamp);
            this.ticks = ticks;
        }

        public long ticks() {
            return ticks;
        }
    }


    public static class DeviceIgnitionOnEvent extends IgnitionEvent {
        public DeviceIgnitionOnEvent(Long timestamp, long ticks) {
            super("DEVICE_IGN_ON", timestamp, ticks);
        }

        private DeviceIgnitionOnEvent() {
            super("DEVICE_IGN_ON", null, 0);
        }
    }


    public static class DeviceIgnitionOffEvent extends IgnitionEvent {
        public DeviceIgnitionOffEvent(Long timestamp, long ticks) {
            super("DEVICE_IGN_OFF", timestamp, ticks);
        }
    }


    public static class VehicleCapabilitiesReadEvent extends VehicleEvent<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> {
        public VehicleCapabilitiesReadEvent(List<ProtocolMessageConfigs.VehicleOBDCapabilities> data) {
            super("VEHICLE_CAPABILITIES_READ", data);
        }
    }


    public static class VehicleProtocolReadEvent extends VehicleEvent<String> {
        public VehicleProtocolReadEvent(String data) {
            super("VEHICLE_PROTOCOL", data);
        }
    }


    public static class DeviceVinReadEvent extends VehicleEvent<String> {
        public DeviceVinReadEvent(String data) {
            super("VIN_NUMBER_READ", data);
        }
    }



    public static class DriveDataReadEvent extends VehicleEvent<List<Map<String, Object>>> {
        public DriveDataReadEvent(List<Map<String, Object>> data) {
            super("DRIVE_READ", data);
        }

        /**
         * Builds JSON of the form {"ev_name": name, "ev_data": [ts, ...]} from every payload entry
         * that has a ts key; entries without one are left out, a ts that is not a Long throws
         * ClassCastException, and a null payload yields null. For payload [{ts=5}, {x=1}] the
         * array is [5].
         */
        @Override
        public String toString(){
            try {
                List<Long> keys = new ArrayList<>();
                if(data() == null){
                    return null;
                }
                for (Map map :
                    data()) {
                    if(map.containsKey("ts")){
                        keys.add((Long)map.get("ts"));
                    }
                }
                return new JSONObject().put("ev_name", name()).put("ev_data", new JSONArray(keys)).toString();
            } catch (JSONException e) {
                // rethrow never returns; it throws e itself, unwrapped and undeclared, and the
                // throw in front only tells the compiler this branch ends.
                throw rethrow(e);
            }
        }

        /**
         * Returns the timestamps of the Drive Data
         *
         * @return The timestamps of the data
         */
        public List<String> getTimestamps() {
            // Uses String.valueOf rather than a cast, so ts values of any type are accepted and a
            // null ts becomes "null"; for [{ts=5}, {x=1}] the result is ["5"].
            List<String> timestamps= new ArrayList<>();
            if(data() == null){
                return null;
            }
            for (Map<String, Object> gpsPoint :
                    data()) {
                if(gpsPoint.containsKey("ts")){
                    timestamps.add(String.valueOf(gpsPoint.get("ts")));
                }
            }
            return timestamps;
        }

        // rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so no check is inserted and the original
            // exception propagates unchanged.
            throw (T) thrown;
        }
    }


    public static class GpsDataReadEvent extends VehicleEvent<List<Map<String, Object>>> {
        public GpsDataReadEvent(List<Map<String, Object>> data) {
            super("GPS_READ", data);
        }

        /**
         * Same rendering as DriveDataReadEvent.toString(), under the GPS_READ name.
         */
        @Override
        public String toString(){
            try {
                List<Long> keys = new ArrayList<>();
                if(data() == null){
                    return null;
                }

                for (Map map :
                        data()) {
                    if(map.containsKey("ts")){
                        keys.add((Long)map.get("ts"));
                    }
                }

                return new JSONObject().put("ev_name", name()).put("ev_data", new JSONArray(keys)).toString();
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        /**
         * Returns the timestamps of the GPS Data
         *
         * @return The timestamps of the data
         */
        public List<String> getTimestamps() {
            // Same rules as DriveDataReadEvent.getTimestamps(): string conversion of each ts
            // value, null for a null payload.
            List<String> timestamps= new ArrayList<>();
            if(data() == null){
                return null;
            }

            for (Map<String, Object> gpsPoint :
                    data()) {
                if(gpsPoint.containsKey("ts")){
                    timestamps.add(String.valueOf(gpsPoint.get("ts")));
                }
            }

            return timestamps;
        }

        // rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


    /**
     * Published under the name VEHICLE_VOLTAGE_CHANGED, so listeners matching by name must use
     * that string rather than the class name.
     */
    public static class VehicleMightBeOnEvent extends VehicleEvent<Map<String, Object>> {
        public VehicleMightBeOnEvent(Map<String, Object> data) {
            super("VEHICLE_VOLTAGE_CHANGED", data);
        }
    }


    public static class MilPushEvent extends HardwareEvents<String> {
        public MilPushEvent() {
            super("MIL_PUSH", "");
        }
    }

    public static class CrashDetectedEvent extends HardwareEvents<byte[]> {
        public CrashDetectedEvent(byte[] data) {
            super("CRASH_DETECTED", data);
        }
    }

    public static class AccelDataRead extends HardwareEvents<List<ProtocolMessageConfigs.AccelPortData>> {
        public AccelDataRead(List<ProtocolMessageConfigs.AccelPortData> data) {
            super("ACCEL_DATA_READ", data);
        }
    }

    public static class RemoteTimeoutEvent extends HardwareEvents.VehicleEvent<Integer> {

        public RemoteTimeoutEvent(Integer obj){
            super("REMOTE_TIMEOUT", obj);
        }
    }

    /**
     * Base for events about the vehicle; the VIN is set through setVin, and isSilent starts false
     * until setIsSilent changes it.
     */
    public static abstract class VehicleEvent<E> extends HardwareEvents<E> {
        @Annotations.VehicleVin
        private String vin;
        private boolean isSilent;

        public VehicleEvent(String name, E data) {
            super(name, data);
        }

        private VehicleEvent() {
            super(null, null);
        }

        /**
         * Returns the VIN of this event, logging a warning when it is not 17 characters long.
         */
        public final String vehicleVin() {
            // A null VIN skips the length check, and a VIN of the wrong length is still returned
            // after the warning. The warning goes out twice, once through AutomaticLogManager with
            // a new exception for a stack trace and once through java.util.logging at WARNING
            // level; for a 16-character VIN both messages are logged and the 16 characters come
            // back.
            if (vin != null) {
                if (vin.length() != 17) {
                    final RuntimeException e = new RuntimeException("Tried to use an invalid VIN");
                    AutomaticLogManager.logWithException(4, "Tried to use an invalid VIN", e);
                    Logger.getAnonymousLogger().log(Level.WARNING, "tried to use a vin.length() != 17");
                }
            }
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public boolean isSilent() {
            return isSilent;
        }

        public void setIsSilent(boolean isSilent) {
            this.isSilent = isSilent;
        }
    }
}
