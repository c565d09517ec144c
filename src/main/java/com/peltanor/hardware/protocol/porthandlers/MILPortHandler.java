/*
 * Decodes binary diagnostic trouble code records from a packet, and decides from a mode 01 PID 01
 * reply whether the MIL is on. Trouble codes arrive as fixed 10-byte records and become
 * DTCTroubleCode objects. The MIL check first relies on OBDCommand's parsing and frame extraction,
 * and otherwise falls back to reading the third hex token of each text line.
 */
package com.peltanor.hardware.protocol.porthandlers;

import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.OBDCommand;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MILPortHandler {

    private static class DTCTroubleCode implements AutomaticDevice.TroubleCode {
        private String codeText;
        private long startMillis;
        private long endMillis;

        /**
         * Builds the five-character code from 16 bits: the top 2 bits choose P, C, B or U, the
         * next 2 give a digit, then come one hex digit and two hex digits. 0x0301 gives P0301, and
         * 0xC123 gives U0123. Times in seconds are stored as milliseconds.
         */
        public DTCTroubleCode(int codeInt, long startTimeSecs, long endTimeSecs) {
            String start = "";
            switch ((codeInt >>> 14) & 0x03) {
                case 0:
                    start = "P";
                    break;
                case 1:
                    start = "C";
                    break;
                case 2:
                    start = "B";
                    break;
                case 3:
                    start = "U";
                    break;
            }
            start += String.format("%d", (codeInt >>> 12) & 0x03);
            start += String.format("%X", (codeInt >>> 8) & 0x0F);
            start += String.format("%02X", codeInt & 0xFF);
            codeText = start;

            startMillis = startTimeSecs * 1000;
            endMillis = endTimeSecs * 1000;
        }

        @Override
        public String code() {
            return codeText;
        }

        @Override
        public long startDate() {
            return startMillis;
        }

        @Override
        public long endDate() {
            return endMillis;
        }
    }

    public static List<AutomaticDevice.TroubleCode> parseTroubleCodes(ProtocolPacket packet) {
        List<AutomaticDevice.TroubleCode> troubleCodes = new ArrayList<>();
        // Each record is 10 big-endian bytes: a 2-byte code, then 4-byte start and end times in
        // seconds, each masked to unsigned. A payload of fewer than 10 bytes gives an empty list.
        if (packet.getLength() >= 10) {
            ByteBuffer wrappedPayload = ByteBuffer.wrap(packet.getPayload());
            while (wrappedPayload.hasRemaining()) {
                int code = wrappedPayload.getShort() & 0x0000FFFF;
                long startTime = wrappedPayload.getInt() & 0xFFFFFFFFL;
                long endTime = wrappedPayload.getInt() & 0xFFFFFFFFL;
                troubleCodes.add(new DTCTroubleCode(code, startTime, endTime));
            }
        }
        return troubleCodes;
    }

    public static boolean isMilOn(String readData) {
        Pair<Boolean, Boolean> response = OBDCommand.parseResponse("0101", readData);
        //if something failed, assume MIL is off
        if (!response.first()) {
            return false;
        }

        if (response.second()) {
            // MIL is on if the first remaining byte of any frame has its MSB set
            for (ByteBuffer frame : OBDCommand.extractFrames(readData)) {
                if (frame.hasRemaining() && (frame.get() & 0x80) == 0x80) {
                    return true;
                }
            }
            return false;
        }

        // try to do it the old way.
        String[] lines = readData.split("\\r\\n?|\\n");
        for (String line : lines) {
            // byte 1 is already parsed and removed. PID = byte 2
            // byte 3 is mil. Value is (byte 3 & 0x80) == 0x80 ? true : false.
            String[] dataBytes = line.split("\\s+");
            if (dataBytes.length <= 2) {
                continue;
            }
            // The token at index 2 is read as hex and its top bit tested: 83 gives true, 07 does
            // not. Lines with fewer than three tokens, or with a non-hex token there, are skipped.
            Scanner scanner = new Scanner(dataBytes[2]);
            if (scanner.hasNextInt(16) && (scanner.nextInt(16) & 0x000000FF & 0x80) == 0x80) {
                return true;
            }
        }
        return false;
    }

}
