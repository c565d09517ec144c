/*
 * Checks the unsigned LEB128 varint codec against known byte patterns, round trips and bad input,
 * then uses it to build record streams that ProtocolMessageConfig must decode. Each record starts
 * with a varint bitmask naming its fields in definition order, followed by those fields' values. A
 * zero bitmask ends the stream. The two decode tests cover a class-defined SETUP reply and a map
 * definition built in code.
 */
package com.peltanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.platform.Varint;
import com.peltanor.platform.message.ProtocolMessageConfig;
import com.peltanor.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Varint (unsigned LEB128) as the packet framing and ProtocolMessageConfig read it.
 */
public class VarintFramingTest {

    /**
     * Encodes v into a fresh buffer so a test can compare the exact bytes the codec emits.
     */
    private static byte[] writeInt(int v) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Varint.writeUnsignedVarInt(v, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static DataInputStream in(byte... b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void roundTripsIntsAndLongs() throws IOException {
        // Each byte carries 7 value bits, low group first, and its top bit is set when more bytes
        // follow. For 300 (binary 1 0010 1100) the low 7 bits 0x2C plus 0x80 give 0xAC, and 300 >>
        // 7 = 2 gives the final 0x02.
        assertArrayEquals(new byte[]{0x00}, writeInt(0));
        assertArrayEquals(new byte[]{0x7F}, writeInt(127));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01}, writeInt(128));
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, writeInt(300));
        // -1 is treated as unsigned 0xFFFFFFFF; 32 bits need ceil(32/7) = 5 groups.
        assertEquals(5, writeInt(-1).length);

        // The values sit on both sides of each byte-count boundary (127/128, 16383/16384) and at
        // the extremes, so a wrong shift or mask shows up as a mismatch.
        for (int v : new int[]{0, 1, 127, 128, 300, 16383, 16384, 0x0FFFFFFF, Integer.MAX_VALUE, -1}) {
            assertEquals(v, Varint.readUnsignedVarInt(in(writeInt(v))));
        }
        // Longs reach up to ten bytes (-1L is 64 set bits), so this covers the wider reader
        // separately from the int one.
        for (long v : new long[]{0L, 1L, 300L, 1L << 35, 0x1234567890ABCDEFL, Long.MAX_VALUE, -1L}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Varint.writeUnsignedVarLong(v, new DataOutputStream(bytes));
            assertEquals(v, Varint.readUnsignedVarLong(in(bytes.toByteArray())));
        }
    }

    @Test
    public void partialInputThrowsIOExceptionAndOverlongIntThrowsIllegalArgument() throws IOException {
        // The packet parser feeds the bytes seen so far and waits for more on IOException.
        try {
            // 0xAC has its continue bit set but no byte follows, so the read runs off the end of
            // the stream.
            Varint.readUnsignedVarInt(in((byte) 0xAC));
            fail("expected IOException");
        } catch (IOException expected) {
        }
        // ... and resets on IllegalArgumentException once an int runs past 5 bytes.
        try {
            // Five bytes with the continue bit set plus a sixth exceed what an int may take, even
            // though the value bits are all zero.
            Varint.readUnsignedVarInt(in((byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x01));
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void decodesSetupReplyRecord() throws IOException {
        // SETUP reply: bitmask 0x07, device_id (NUL-terminated), encrypted_data (varint length +
        // bytes), device_nonce (varlong), 0 terminator.
        byte[] encrypted = new byte[200];
        // Filling the array with i makes any dropped or shifted byte visible in the hex comparison
        // below.
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) i;
        }
        long nonce = 0x0123456789ABCDEFL;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Varint.writeUnsignedVarInt(0x07, out);
        out.write("0123456789abcdef01234567".getBytes("US-ASCII"));
        out.write(0);
        // 200 is above 127, so its length takes two varint bytes, 0xC8 0x01. This exercises a
        // multi-byte length prefix.
        Varint.writeUnsignedVarInt(encrypted.length, out);
        out.write(encrypted);
        Varint.writeUnsignedVarLong(nonce, out);
        out.write(0);

        List<ProtocolMessageConfigs.SetupResponse> list =
                new ProtocolMessageConfig<>(ProtocolMessageConfigs.SetupResponse.class).decode(bytes.toByteArray());

        assertEquals(1, list.size());
        ProtocolMessageConfigs.SetupResponse response = list.get(0);
        assertEquals("0123456789abcdef01234567", response.deviceId());
        // The decoder hands the encrypted bytes back as a hex string rather than raw bytes.
        assertEquals(Hex.toHexString(encrypted), response.encryptedData());
        // The nonce's top byte is nonzero, so its varlong runs to 9 bytes.
        assertEquals(Long.valueOf(nonce), response.deviceNonce());
    }

    @Test
    public void decodesMapRecordsInBuilderOrder() throws IOException {
        // The builder keeps insertion order, and bit i of each record's bitmask selects the i-th
        // entry: ts is bit 0, velocity bit 1, altitude bit 2.
        LinkedHashMap<String, ProtocolMessageConfig.ProtocolMessageTypes> definition =
                new MutableMap.builder<String, ProtocolMessageConfig.ProtocolMessageTypes>()
                        .put("ts", ProtocolMessageConfig.ProtocolMessageTypes.INTEGER)
                        .put("velocity", ProtocolMessageConfig.ProtocolMessageTypes.BYTE)
                        .put("altitude", ProtocolMessageConfig.ProtocolMessageTypes.SHORT)
                        .build();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // record 1: fields 0 and 2 (bitmask 0b101)
        Varint.writeUnsignedVarInt(0x05, out);
        // INTEGER fields travel as varints, while SHORT goes as two big-endian bytes and BYTE as
        // one.
        Varint.writeUnsignedVarInt(1500000000, out);
        out.writeShort(-12);
        // record 2: field 1 only
        Varint.writeUnsignedVarInt(0x02, out);
        out.writeByte(88);
        out.write(0);

        List<Map<String, Object>> records = new ProtocolMessageConfig<Map<String, Object>>(definition).decode(bytes.toByteArray());

        assertEquals(2, records.size());
        // Fields left out of a record's bitmask are absent from its map rather than present with a
        // null. The values keep their declared widths, so -12 comes back as a short.
        assertEquals(MutableMap.<String, Object>of("ts", 1500000000, "altitude", (short) -12), records.get(0));
        assertEquals(MutableMap.<String, Object>of("velocity", (byte) 88), records.get(1));
    }
}
