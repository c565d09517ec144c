/*
 * Static factories that build request ProtocolPacket objects for the hardware protocol, each
 * picking a port from HardwareProtocol.PORTS, passing 0 as the second constructor argument and
 * supplying either no payload, a text command or a byte payload. Numeric payloads are packed with
 * ByteBuffer, so they are big-endian, and text fed through getBytes uses the platform default
 * charset. The nested class builds the firmware port's packets the same way. No state is kept
 * between calls, so every call returns a fresh packet.
 */
package com.peltanor.hardware.protocol;

import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ProtocolRequests {
    /**
     * AUTOMATIC sends an empty VERSION request, while OBD and GPS add a text target. Any other
     * enum constant returns null, which callers must handle, and a null updateType makes the
     * switch throw NullPointerException.
     */
    public static ProtocolPacket createVersionPacket(FirmwareUpdateType updateType) {
        ProtocolPacket requestPacket = null;
        switch(updateType) {
            case AUTOMATIC:
                requestPacket = new ProtocolPacket(HardwareProtocol.PORTS.VERSION, 0);
                break;
            case OBD:
                requestPacket = new ProtocolPacket(HardwareProtocol.PORTS.VERSION, 0, "obd");
                break;
            case GPS:
                requestPacket = new ProtocolPacket(HardwareProtocol.PORTS.VERSION, 0, "gps");
                break;
            default:
                requestPacket = null;
        }

        return requestPacket;
    }

    public static ProtocolPacket ignitionPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, "IGN");

    }

    public static ProtocolPacket setupPacket(long setupValue) {
        // Packs the value into an 8-byte big-endian payload, so 1 becomes seven zero bytes
        // followed by 0x01.
        return new ProtocolPacket(HardwareProtocol.PORTS.SETUP, 0, ByteBuffer.allocate(8).putLong(setupValue).array());
    }

    public static ProtocolPacket debugPacket(Long setupValue) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // A null setupValue fails here with NullPointerException when the Long is unboxed.
        buffer.putLong(setupValue); //length is long in this case so Long.BYTES would be 8 here.
        ProtocolPacket packet = new ProtocolPacket(HardwareProtocol.PORTS.DEBUG, 0, buffer.array());
        return packet;
    }

    public static ProtocolPacket configPacket(String configCommand, String configValue) {
        // With a value the payload reads "command:value", for example ("a", "1") gives "a:1". With
        // a null value only the command text is sent.
        if(configValue != null) {
            return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, configCommand + ":" + configValue);
        } else {
            return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, configCommand);
        }
    }

    public static ProtocolPacket configDataPacket(byte[] configData) {

        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, configData);
    }

    public static ProtocolPacket obdPacket(String command) {
        return new ProtocolPacket(HardwareProtocol.PORTS.OBD, 0, command);
    }

    public static ProtocolPacket addKeyPacket(Number clientId, byte[] addKeyData) {
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        // OutputStream.write(byte[]) declares IOException, so the catch is needed to compile. If
        // it ran, the packet would carry whatever bytes were already written.
        try {
            keyBytes.write("ADDKEY:".getBytes());
            keyBytes.write(addKeyData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The payload is the ASCII prefix "ADDKEY:" followed directly by the raw key bytes, with
        // no length field between them.
        ProtocolPacket addKeyPacket = new ProtocolPacket(HardwareProtocol.PORTS.AUT_SERVER, 0, keyBytes.toByteArray());
        addKeyPacket.setClientId(clientId);
        return addKeyPacket;
    }

    public static ProtocolPacket logPacket(Long maxLines) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // A null maxLines fails here with NullPointerException when the Long is unboxed.
        buffer.putLong(maxLines); //length is long in this case so Long.BYTES would be 8 here.
        ProtocolPacket packet = new ProtocolPacket(HardwareProtocol.PORTS.LOG, 0, buffer.array());
        return packet;
    }

    @Deprecated
    public static ProtocolPacket obdPidsPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, "obd_pids");
    }

    /**
     * Get a list of OBD PIDs that the adapter supports in ASCII string format
     */
    public static ProtocolPacket obdPidAsciiPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, "obd_pid_ascii");
    }

    public static ProtocolPacket clearLogPacket() {
        // An 8-byte zero long plus the 5 bytes of "CLEAR" fill 13 of the 14 bytes, so the last
        // byte stays zero.
        ByteBuffer buffer = ByteBuffer.allocate(14);
        buffer.putLong(0);
        buffer.put("CLEAR".getBytes());
        return new ProtocolPacket(HardwareProtocol.PORTS.LOG, 0, buffer.array());
    }

    public static ProtocolPacket featureListPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.FEATURE_LIST, 0);
    }

    public static ProtocolPacket milPacket() {
        ProtocolPacket packet = new ProtocolPacket(HardwareProtocol.PORTS.MIL, 0);
        // MIL requests get a 20,000 ms timeout and 10 retries instead of the defaults, and
        // milResetPacket below uses the same settings.
        packet.timeoutMillis = 20 * 1000l;
        packet.setRetries(10);
        return packet;
    }

    public static ProtocolPacket milResetPacket() {
        ProtocolPacket clearMilPacket = new ProtocolPacket(HardwareProtocol.PORTS.MIL, 0, "reset");
        clearMilPacket.timeoutMillis = 20 * 1000l;
        clearMilPacket.setRetries(10);
        return clearMilPacket;
    }


    public static ProtocolPacket readRtcPacket() {
        ProtocolPacket packet =  new ProtocolPacket(HardwareProtocol.PORTS.RTC, 0, "READ".getBytes());
        return packet;
    }

    public static ProtocolPacket rtcTimePacket() {
        // Converts epoch milliseconds to whole seconds, so 1,500,000,000,123 ms becomes
        // 1,500,000,000 s.
        long salutation = System.currentTimeMillis() / 1000l;
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The seconds are narrowed to a 32-bit int and written big-endian as the 4-byte payload.
        buffer.putInt((int)salutation);
        ProtocolPacket packet = new ProtocolPacket(HardwareProtocol.PORTS.RTC, 0, buffer.array());
        return packet;
    }

    public static ProtocolPacket gpsLocationPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, "gps_location");
    }

    public static ProtocolPacket readyToReceivePacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, "ready_to_receive");
    }

    public static ProtocolPacket driveTlvMaskPacket(Long mask) {
        // The mask is printed as eight or more uppercase hex digits, so 255 gives
        // "driveTLVMask:0x000000FF".
        String maskStr = String.format("driveTLVMask:0x%08X", mask);
        return new ProtocolPacket(HardwareProtocol.PORTS.CONFIG, 0, maskStr.getBytes());
    }

    public static ProtocolPacket accelPacket() {
        return new ProtocolPacket(HardwareProtocol.PORTS.ACCEL, 0);
    }

    public static ProtocolPacket gpsPacket(Long maxLines) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(maxLines); //length is long in this case so Long.BYTES would be 8 here.
        ProtocolPacket packet = new ProtocolPacket(HardwareProtocol.PORTS.GPS, 0, buffer.array());
        return packet;
    }


    public static class FirmwareUpdateRequests {

        public static ProtocolPacket startPacket(int firmwareSizeInBytes, int blocksToSend, int blockSizeInBytes, byte[] checksum) {
            // The size is the 5 bytes of "START", four 4-byte ints and the checksum, so a 16-byte
            // checksum gives 37 bytes and the buffer is filled exactly.
            ByteBuffer buffer = ByteBuffer.allocate(checksum.length + 16 + "START".length());
            buffer.put("START".getBytes());
            // Field order is size, block size, the constant 256, checksum, then block count. The
            // checksum length is not written, so the receiver must already know it.
            buffer.putInt(firmwareSizeInBytes);
            buffer.putInt(blockSizeInBytes);
            buffer.putInt(256);
            buffer.put(checksum);
            buffer.putInt(blocksToSend);
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, buffer.array());
        }

        public static ProtocolPacket writePacket(int fileIndex, int remainingBytes, byte[] chunkBytes) {
            // The payload is the 5-byte "WRITE" tag, a 4-byte big-endian remainingBytes count and
            // then the chunk. A 100-byte chunk gives 109 bytes.
            ByteBuffer buffer = ByteBuffer.allocate("WRITE".length() + 4 + chunkBytes.length);
            buffer.put("WRITE".getBytes());
            buffer.putInt(remainingBytes);
            buffer.put(chunkBytes);
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, buffer.array());
        }

        public static ProtocolPacket infoPacket() {
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, "INFO");
        }

        public static ProtocolPacket cinfoPacket() {
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, "CINFO");
        }

        public static ProtocolPacket clearPacket() {
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, "CLEAR");
        }

        public static ProtocolPacket verifyPacket() {
            return new ProtocolPacket(HardwareProtocol.PORTS.FIRMWARE, 0, "VERFY");
        }
    }

}
