/*
 * Turns the text payloads of protocol packets into values: an ignition on or off event with a
 * back-dated time, a GPS fix map, the supported OBD PIDs for each mode, and a key paired with raw
 * config bytes. Each public method reads the payload as text split at colons. Only the ignition
 * and config parsers go back to the raw bytes after the key. The methods are static and share no
 * state, so they can be called in any order.
 */
package com.peltanor.hardware.protocol.porthandlers;

import android.util.Log;

import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.platform.Varint;
import com.peltanor.util.Hex;
import com.peltanor.util.Pair;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigPortHandler {

    /**
     * Returns null unless the text before the first colon is IGN in any case, so a payload with no
     * colon (empty key) also gives null. timerFrequency is ticks per second and must be nonzero,
     * since it divides the tick difference.
     */
    public static HardwareEvents.IgnitionEvent parseIgnitionEvent(ProtocolPacket packet, long timerFrequency) {
        String fullPayload = new String(packet.getPayload());
        int separator = fullPayload.indexOf(":");
        String ignitionKey = fullPayload.substring(0, separator != -1 ? separator : 0);
        String ignitionValue = fullPayload.substring(separator != -1 ? separator + 1 : 0);

        ignitionValue = ignitionValue.toLowerCase();
        ignitionKey = ignitionKey.toLowerCase();

        long eventTime;

        if (ignitionKey == null || ignitionKey.length() == 0 || !ignitionKey.equalsIgnoreCase("IGN")) {
            return null;
        }

        if (ignitionValue != null && ignitionValue.startsWith("on")) {
            // 6 skips IGN, the colon and on, so the varint of the last tick starts right after on.
            // At most 5 bytes are copied, and any bytes not filled stay zero.
            int offset = ("IGN".length() + "on".length() + 1);
            byte[] timeBytes = new byte[5];
            System.arraycopy(packet.getPayload(), offset, timeBytes, 0, Math.min(timeBytes.length, packet.getLength() - offset));

            try {
                long timeOfLastTick = Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(timeBytes)));
                long ticksBetween = packet.getTicks() - timeOfLastTick;
                // Integer division drops partial seconds before scaling. With packet ticks 5000,
                // last tick 2000 and frequency 1000, 3000 ticks give 3 s, so 3000 ms is subtracted
                // from the packet timestamp; 3500 ticks would also give 3000 ms.
                long millisBetween = (ticksBetween / timerFrequency) * 1000L;
                eventTime = packet.getTimestamp() - millisBetween;

                return new HardwareEvents.DeviceIgnitionOnEvent(eventTime, timeOfLastTick);
            } catch (IOException e) {
                // After a read failure, control falls through to the final return null instead of
                // producing an event.
                e.printStackTrace();
            }
        } else {
            // Any value not starting with on counts as off; 7 skips IGN, the colon and off.
            int offset = ("IGN".length() + "off".length() + 1);
            byte[] timeBytes = new byte[5];
            long timeOfLastTick = 0L;
            eventTime = System.currentTimeMillis();

            if (packet.getLength() > offset) {
                System.arraycopy(packet.getPayload(), offset, timeBytes, 0, Math.min(timeBytes.length, packet.getLength() - offset));
                try {
                    timeOfLastTick = Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(timeBytes)));
                    long ticksBetween = (packet.getTicks() - timeOfLastTick);
                    long millisBetween = (ticksBetween / timerFrequency) * 1000L;
                    eventTime = packet.getTimestamp() - millisBetween;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A tick that is missing, unreadable or zero falls back to the packet's own tick
            // count, and eventTime keeps whatever it was set to above.
            if (timeOfLastTick == 0) {
                timeOfLastTick = packet.getTicks();
            }
            return new HardwareEvents.DeviceIgnitionOffEvent(eventTime, timeOfLastTick);
        }
        return null;
    }

    /**
     * Expects fields after the first colon in this order: hex latitude, hex longitude, hex
     * accuracy, decimal seconds since update, hex epoch seconds. An all-F latitude returns an
     * empty map. Parse errors are caught, so the map may hold only the keys put in before the
     * failure.
     */
    public static Map<String, Object> parseGpsResponse(ProtocolPacket packet) {
        String response = new String(packet.getPayload());
        Map<String, Object> gpsResponse = new HashMap<>();

        try {
            String[] stringParts = response.split(":");
            if (stringParts[1].equalsIgnoreCase("FFFFFFFF")) {
                AutomaticLogManager.logWithMessage(Log.DEBUG, "GPS", "Warning: GPS Response was invalid: " + response);
                return gpsResponse;
            }

            Integer lat = Long.decode("0X" + stringParts[1]).intValue();
            Integer lon = Long.decode("0X" + stringParts[2]).intValue();
            // Coordinates are millionths of a degree, offset to stay positive: a decoded 127000000
            // gives latitude 37.0, and 58000000 gives longitude -122.0.
            Double latPoint = lat / 1000000d - 90;
            Double lonPoint = lon / 1000000d - 180;
            gpsResponse.put("lat", latPoint);
            gpsResponse.put("lon", lonPoint);
            gpsResponse.put("hacc", Long.decode("0X" + stringParts[3]).floatValue());
            gpsResponse.put("seconds_since_update", Integer.valueOf(stringParts[4].trim()));
            gpsResponse.put("ts", Long.decode("0X" + stringParts[5].trim()) * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AutomaticLogManager.logWithMessage(Log.DEBUG, "GPS Response: ", response);
        return gpsResponse;
    }

    /**
     * Reads comma-separated mode=bitmap entries from the text between the first and second colons.
     * Each bitmap is made of 8-digit hex words joined by plus signs, and the mode is read as
     * decimal. Not_ready gives an empty list.
     */
    public static List<ProtocolMessageConfigs.VehicleOBDCapabilities> parseObdCapabilities(ProtocolPacket packet) {
        String response = new String(packet.getPayload());
        List<ProtocolMessageConfigs.VehicleOBDCapabilities> capabilities = new ArrayList<>();

        String pids = response.split(":")[1];
        if (pids.equalsIgnoreCase("Not_ready")) {
            AutomaticLogManager.logWithMessage(Log.DEBUG, "PID", "Error: Received Not_ready from adapter.");
            return capabilities;
        }
        String[] pidLines = pids.split(",");
        for (String line : pidLines) {
            ProtocolMessageConfigs.VehicleOBDCapabilities vehicleOBDCapabilities = new ProtocolMessageConfigs.VehicleOBDCapabilities();
            Integer mode = Integer.parseInt(line.split("=")[0]);
            String[] pidArrays = line.split("=")[1].split("\\+");
            vehicleOBDCapabilities.setMode(mode);
            // PIDs count from 1, and each word covers 32 of them: the first word maps to PIDs 1 to
            // 32, the second to 33 to 64.
            int currentOffset = 1;
            for (String pidArray : pidArrays) {
                List<Integer> pidList = parsePidList(currentOffset, pidArray);
                vehicleOBDCapabilities.addPids(pidList);
                currentOffset += 8 * 4;
            }
            capabilities.add(vehicleOBDCapabilities);
        }

        AutomaticLogManager.logWithMessage(Log.DEBUG, "GPS Response: ", response);
        return capabilities;
    }

    /**
     * Each character of the bit string looked up for a hex digit takes the next PID number, and a
     * 1 adds it. A wrong length or an unknown digit logs and returns the PIDs gathered so far.
     */
    private static List<Integer> parsePidList(int offset, String avaliablePIDs) {
        List<Integer> pidList = new ArrayList<>();
        if (avaliablePIDs.length() != 8) {
            AutomaticLogManager.logWithMessage(Log.INFO, "PID Parser", "Fatal: link did not send a valid ascii pid array! Got:" + avaliablePIDs);
            return pidList;
        }
        int pid = offset;
        for (char c : avaliablePIDs.toCharArray()) {
            String nibbleBitString = Hex.BITS_BY_NIBBLE.get(String.valueOf(c).toLowerCase());
            if (nibbleBitString == null) {
                AutomaticLogManager.logWithMessage(Log.INFO, "PID Parser", "Fatal: link did not send a valid ascii pid array! Got:" + avaliablePIDs);
                return pidList;
            }
            char[] bits = nibbleBitString.toCharArray();
            for (char bit : bits) {
                if (bit == '1') {
                    if (!isPidBlockStart(pid)) {
                        pidList.add(pid);
                    }
                }
                pid++;
            }
        }
        return pidList;
    }

    /**
     * In OBD-II supported-PID bitmaps, PIDs 32, 64, 96 and so on flag the next block of 32, so
     * they are not reported as data PIDs.
     */
    private static boolean isPidBlockStart(int pid) {
        return pid % 32 == 0;
    }

    /**
     * Returns null for an empty payload or one with no colon. Otherwise the text before the first
     * colon is the key and the raw bytes after it are the value, so binary data is kept as sent.
     * For example, the 7-byte payload vin:ABC gives key vin and 3 bytes.
     */
    public static Pair<String, AutomaticDevice.ConfigValue> parseConfigValue(ProtocolPacket packet) {
        Pair<String, AutomaticDevice.ConfigValue> newConfigValue = null;
        if (packet.getLength() != 0) {
            String fullPayload = new String(packet.getPayload());
            int separator = fullPayload.indexOf(":");
            if (separator == -1) {
                Logger.getLogger( ConfigPortHandler.class.getSimpleName()).log(Level.INFO, "Bad Config Data " + fullPayload);
            } else {
                String key = fullPayload.substring(0, separator != -1 ? separator : 0);
                byte[] dataBytes = new byte[packet.getLength() - key.length() - 1];
                System.arraycopy(packet.getPayload(), separator + 1, dataBytes, 0, packet.getLength() - separator - 1);
                newConfigValue = new Pair<>(key, new AutomaticDevice.ConfigValue(dataBytes));
            }
        }
        return newConfigValue;
    }
}
