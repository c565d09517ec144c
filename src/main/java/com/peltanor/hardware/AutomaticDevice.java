/*
 * Defines what a connected vehicle device offers. Callers read its identity, firmware and vehicle
 * state directly, and send queries whose answers arrive later through ListenableFuture or
 * FutureResponse values. A DeviceDelegate registered with setDelegate is the device's callback
 * target for connection changes, events, received data, key-value storage and completing futures.
 * The nested value types carry results: ConfigValue for raw configuration bytes, TroubleCodeInfo
 * and TroubleCode for trouble code reads, and ConnectResponse for connection answers.
 */
package com.peltanor.hardware;

import com.peltanor.platform.Event;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.SettableFuture;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * An interface for device functionality.
 */
public interface AutomaticDevice {
    /**
     * Holds a raw byte value together with its text form, decoded once in the constructor with the
     * platform default charset; the array is stored as passed, so changing it afterwards leaves
     * getText() returning the old decoding.
     */
    public static class ConfigValue {
        private final byte[] raw;
        private final String text;

        public ConfigValue(byte[] raw) {
            this.raw = raw;
            this.text = new String(raw);
        }

        public String getText() {
            return text;
        }

        public byte[] getRaw() {
            return raw;
        }
    }

    /**
     * Result of a trouble code read, also the payload of HardwareEvents.TroubleCodesReadEvent; the
     * codes list is kept as passed, not copied.
     */
    public static class TroubleCodeInfo {
        private boolean complete;
        private String vin;
        private List<TroubleCode> codes;
        private String protocol;
        private String message;

        public TroubleCodeInfo(List<TroubleCode> codes, boolean complete, String vin, String message, String protocol) {
            setComplete(complete);
            setVin(vin);
            setCodes(codes);
            setMessage(message);
            setProtocol(protocol);
        }

        public boolean isComplete() {
            return complete;
        }

        /**
         * Private, so complete is fixed at construction while every other field has a public
         * setter.
         */
        private void setComplete(boolean complete) {
            this.complete = complete;
        }

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public List<TroubleCode> getCodes() {
            return codes;
        }

        public void setCodes(List<TroubleCode> codes) {
            this.codes = codes;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }
    }

    public static interface TroubleCode {
        String code();

        long startDate();

        long endDate();
    }

    /**
     * With the one-argument constructor ready keeps Java's default of false, so new
     * ConnectResponse(true) means accepted but not ready.
     */
    public static class ConnectResponse {
        public boolean accepted;
        public boolean ready;

        public ConnectResponse(boolean accepted) {
            this.accepted = accepted;
        }

        public ConnectResponse(boolean accepted, boolean ready) {
            this.accepted = accepted;
            this.ready = ready;
        }
    }

    /**
     * Receives callbacks from a device; the parameters of onConnectFailed match the fields of
     * HardwareEvents.DeviceConnectFailedEvent. In getValue the caller picks V, so reading a key
     * back as a different type than was stored fails only where the value is used, not at the
     * call.
     */
    public interface DeviceDelegate {
        void onConnected(AutomaticDevice device);

        void onDisconnected(AutomaticDevice device);

        void onEvent(Event<?> event);

        void onConnectFailed(AutomaticDevice device, String macAddress, boolean isNack);

        void onDataReceived(Map<String, Object> data);

        <V> V getValue(String key);

        <V> void storeValue(String key, V value);

        <V> void completeFuture(SettableFuture<V> future, V item, boolean cancel);
    }

    void setDelegate(DeviceDelegate delegate);


    String firmwareVersion();

    String obdFirmwareVersion();

    String gpsFirmwareVersion();

    String currentVehicleProtocol();

    List<ProtocolMessageConfigs.VehicleOBDCapabilities> currentVehicleCapabilities();


    boolean isConnected();

    /**
     * Disconnect from this device.
     */
    void disconnect();

    String deviceId();

    boolean supportsAutoLog();


    ListenableFuture<TroubleCodeInfo> readTroubleCodes();

    FutureResponse<String> readVIN(boolean shouldUsePreviousResponse);

    FutureResponse<HardwareEvents.IgnitionEvent> checkIgnition(boolean shouldUsePreviousResponse);

    FutureResponse<HardwareEvents.IgnitionEvent> checkIgnition();

    FutureResponse<String> readVehicleProtocol();

    FutureResponse<List<ProtocolMessageConfigs.VehicleOBDCapabilities>> readVehicleCapabilities();

    ListenableFuture<String> readPreference(final String key);

    ListenableFuture<List<Map<String, Object>>> readDriveData();

    ListenableFuture<List<Map<String, Object>>> readGpsData();


    ListenableFuture<Boolean> readMILStatus();

    ListenableFuture<Boolean> resetMIL();

    /**
     * Declares IOException, so a failure to start connecting can be thrown straight to the caller
     * as well as reported through the returned future.
     */
    ListenableFuture<AutomaticDevice> connect(final Number userID, final byte[] apiKey, final String deviceId) throws java.io.IOException;

    ListenableFuture<ProtocolMessageConfigs.SetupResponse> requestSetupPacket();

    ListenableFuture<Boolean> setPreference(byte[] preferenceSet);

    ListenableFuture<Boolean> setPreference(String name, String value);

    ListenableFuture<Map<String, Object>> readLastRealtimeGpsPoint();

    ListenableFuture<Boolean> addUser(Number userID, byte[] key);

    boolean isLink3();

    EnumSet<DeviceFeatures> deviceFeatures();

    String vehicleVin();

    String macAddress();

    ListenableFuture<String> sendCommandToConfigPort(String command);
}
