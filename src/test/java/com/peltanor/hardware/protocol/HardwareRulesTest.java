/*
 * Writes packets with one SecureProtocolImpl and feeds the bytes to another, to check what the
 * reading side delivers to its listener. Packets can be encrypted, MAC-signed and bound to a
 * connection, or plain, tampered, wrongly bound or cut short. The writer's nonce and the reader's
 * connection id are the same value when the binding is meant to check out. The Feed stream
 * releases its bytes only after a listener is registered, and its failure ends the read loop,
 * which lets receive() wait for onDisconnect and then return everything delivered. The last tests
 * check the static decoders for OBD replies, VINs, the MIL lamp and trouble codes.
 */
package com.peltanor.hardware.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.OBDCommand;
import com.peltanor.hardware.protocol.HardwareProtocol.PORTS;
import com.peltanor.hardware.protocol.porthandlers.MILPortHandler;
import com.peltanor.util.IterableBitSet;
import com.peltanor.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The adapter link as the app reads it: SecureProtocolImpl's framing (AES-CTR payload, CMAC bound to
 * the connection on blocked ports), and the OBD and MIL replies the device handlers decode.
 */
public class HardwareRulesTest {

    /**
     * A 16-byte AES-128 key built from two big-endian longs. Writer and reader share it, so both
     * compute the same keystream and CMAC.
     */
    static final byte[] KEY = ByteBuffer.allocate(16).putLong(0x0123456789ABCDEFL).putLong(0x0FEDCBA987654321L).array();

    /** A link with the port rules of AndroidHardwareDevice's protocol; it reads from in. */
    static SecureProtocolImpl link(InputStream in, long nonce, long connectionId) {
        SecureProtocolImpl link = new SecureProtocolImpl(in, new ByteArrayOutputStream()) {
            // These rules mirror AdapterFrames.isBlocked and isPending. Blocked ports bind the
            // connection into the MAC. Pending ports carry a MAC, which SETUP and AUT_SERVER do
            // not.
            @Override public boolean isPortBlocked(PORTS port) { return port != PORTS.CONNECT && port != PORTS.SETUP; }
            @Override public boolean isPortPending(PORTS port) { return port != PORTS.SETUP && port != PORTS.AUT_SERVER; }
            @Override public boolean isReady() { return true; }
        };
        link.setConnectionParams(7, KEY);
        // On blocked ports the MAC covers 8 untransmitted bytes from this state. A packet written
        // with nonce N only checks out at a reader whose connectionId is N.
        link.connectionNonce = nonce;
        link.connectionId = connectionId;
        return link;
    }

    /** The bytes the writing side puts on the wire for one packet. */
    static byte[] wire(long nonce, ProtocolPacket packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The empty Feed fails on its first read, so this writer link reads nothing and serves
        // only writePacket.
        link(new Feed(new byte[0], false), nonce, 0).writePacket(out, packet);
        return out.toByteArray();
    }

    static ProtocolPacket obd(int seq, String payload) {
        // OBD is both blocked and pending, so this packet is encrypted, signed and bound to the
        // connection.
        ProtocolPacket packet = new ProtocolPacket(PORTS.OBD, EnumSet.of(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED), payload.getBytes());
        packet.setSeqNum(seq);
        return packet;
    }

    /** Reads bytes once released, then ends (read() of -1 first if asked) and fails, which ends the read loop. */
    static class Feed extends InputStream {
        /**
         * Holds every read until the test has added its listener, so no packet or disconnect can
         * happen before anyone is listening.
         */
        final CountDownLatch go = new CountDownLatch(1);
        final byte[] data;
        boolean endOnce;
        int pos;

        Feed(byte[] data, boolean endOnce) {
            this.data = data;
            this.endOnce = endOnce;
            // An empty feed has nothing to wait for and fails at once.
            if (data.length == 0) go.countDown();
        }

        @Override
        public int read() throws IOException {
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The mask keeps bytes 0x80 to 0xFF from coming back negative; -1 would read as end of
            // stream.
            if (pos < data.length) return data[pos++] & 0xFF;
            // The -1 is given once. Any further read throws, so the link still ends.
            if (endOnce) {
                endOnce = false;
                return -1;
            }
            throw new IOException("end of feed");
        }
    }

    /** What the app's side reads from these bytes with its connection id, until the stream ends. */
    static BlockingQueue<ProtocolPacket> receive(long connectionId, byte[]... packets) throws Exception {
        return receive(connectionId, false, packets);
    }

    static BlockingQueue<ProtocolPacket> receive(long connectionId, boolean endOnce, byte[]... packets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Packets are concatenated into one stream, so the reader must find each frame's boundary
        // itself.
        for (byte[] p : packets) bytes.write(p);
        Feed feed = new Feed(bytes.toByteArray(), endOnce);
        final BlockingQueue<ProtocolPacket> received = new LinkedBlockingQueue<>();
        final CountDownLatch ended = new CountDownLatch(1);
        SecureProtocolImpl reader = link(feed, 0, connectionId);
        reader.addListener(new HardwareProtocol.ProtocolListener() {
            @Override public void handlePacket(ProtocolPacket packet) { received.add(packet); }
            @Override public void handleIOError(IOException e) { }
            @Override public void onDisconnect() { ended.countDown(); }
        });
        // Released only after addListener, per the latch above.
        feed.go.countDown();
        // The tests then poll without waiting, so they rely on every delivered packet being queued
        // before onDisconnect fires.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        return received;
    }

    @Test
    public void signedEncryptedAndPlainPacketsReadBack() throws Exception {
        long connection = 0x1122334455667788L;
        // Flags 0 on SETUP mean neither encryption nor a MAC: the packet travels in clear.
        ProtocolPacket setup = new ProtocolPacket(PORTS.SETUP, 0, "K7M4QZ".getBytes());

        // The same value is both the writer's nonce and the reader's connection id, so the binding
        // of the signed OBD packet checks out.
        BlockingQueue<ProtocolPacket> received = receive(connection, wire(connection, obd(42, "41 0C 1A F8")), wire(connection, setup));

        ProtocolPacket first = received.poll();
        assertEquals(PORTS.OBD, first.getPort());
        assertEquals(42, first.getSeqNum());
        assertTrue(first.getFlags().contains(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED));
        assertEquals("41 0C 1A F8", new String(first.getPayload()));
        ProtocolPacket second = received.poll();
        assertEquals(PORTS.SETUP, second.getPort());
        assertEquals("K7M4QZ", new String(second.getPayload()));
        // The two packets arrive in order, and nothing else is delivered.
        assertNull(received.poll());
    }

    @Test
    public void packetsFailingTheMacAreDroppedAndReadingGoesOn() throws Exception {
        long connection = 0x1122334455667788L;
        byte[] tampered = wire(connection, obd(1, "41 0D 3C"));
        // The frame ends with the 8 MAC bytes, so length - 9 is the last ciphertext byte. Flipping
        // one bit there changes the CMAC input.
        tampered[tampered.length - 9] ^= 0x01; // last ciphertext byte
        // Framed like a valid packet, but signed over connection + 1. Only the MAC check can tell
        // it from a good one.
        byte[] otherConnection = wire(connection + 1, obd(2, "41 0D 3C"));

        BlockingQueue<ProtocolPacket> received = receive(connection, tampered, otherConnection, wire(connection, obd(3, "41 0D 3C")));

        // Only the third packet arrives: the reader drops the two bad frames and picks up the next
        // one.
        assertEquals(3, received.poll().getSeqNum());
        assertNull(received.poll());
    }

    /** A link whose stream fails disconnects on its scheduler thread, which then ends. */
    @Test
    public void endedLinkStopsItsSchedulerThread() throws Exception {
        // One byte and then an IOException, which makes the link disconnect.
        Feed feed = new Feed(new byte[1], false);
        final BlockingQueue<Thread> disconnectedOn = new LinkedBlockingQueue<>();
        link(feed, 0, 0).addListener(new HardwareProtocol.ProtocolListener() {
            @Override public void handlePacket(ProtocolPacket packet) { }
            @Override public void handleIOError(IOException e) { }
            @Override public void onDisconnect() { disconnectedOn.add(Thread.currentThread()); }
        });
        feed.go.countDown();
        Thread scheduler = disconnectedOn.poll(30, TimeUnit.SECONDS);
        // The thread that ran onDisconnect is expected to finish within 10 s rather than linger.
        scheduler.join(10000);
        assertFalse(scheduler.isAlive());
    }

    @Test
    public void unsignedConnectReplyIsDeliveredAsRejected() throws Exception {
        // CONNECT is pending but not blocked, so its frame ends with an 8-byte MAC and no binding.
        byte[] signed = wire(0, new ProtocolPacket(PORTS.CONNECT, EnumSet.of(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED), new byte[16]));
        // Cutting off the MAC leaves a frame whose signature never arrives. The reader meets the
        // feed's single -1 where it would be, and the test expects the packet delivered with
        // rejected set rather than dropped.
        byte[] unsigned = java.util.Arrays.copyOf(signed, signed.length - 8);

        BlockingQueue<ProtocolPacket> received = receive(0, true, unsigned);

        ProtocolPacket nack = received.poll();
        assertEquals(PORTS.CONNECT, nack.getPort());
        assertTrue(nack.rejected);
    }

    /** A firmware update's chunk flags give one value for each chunk, set or not. */
    @Test
    public void chunkFlagsIterateOverTheirChunkCount() {
        // The set is sized for 10 chunks. Iteration yields one value per chunk, unset ones as
        // false, not just the set bits.
        IterableBitSet flags = new IterableBitSet(10);
        flags.set(3);
        List<Boolean> values = new ArrayList<>();
        for (Boolean valid : flags) values.add(valid);
        assertEquals(10, values.size());
        assertTrue(values.get(3));
    }

    @Test
    public void obdRepliesMatchTheirCommandsMode() {
        // The first half of each pair is whether the reply matches the command's mode (reply mode
        // = request mode + 0x40, so 01 expects 41). The second half is whether it came as multiple
        // frames. The SEARCHING... line and the prompt around the data are tolerated.
        assertPair(true, false, OBDCommand.parseResponse("010C", "SEARCHING...\r41 0C 1A F8\r\r>"));
        assertPair(false, false, OBDCommand.parseResponse("010C", "NO DATA"));
        // 42 answers mode 02, not the 01 sent.
        assertPair(false, false, OBDCommand.parseResponse("010C", "42 0C 1A F8"));
        // The 014 byte-count line and the numbered 0:, 1:, 2: frames mark a multi-frame reply.
        assertPair(true, true, OBDCommand.parseResponse("0902", "014\r0: 49 02 01 31 44 34\r1: 47 50 30 30 52 35 35\r2: 42 31 32 33 34 35 36"));
        assertPair(true, false, OBDCommand.parseResponse("04", "44"));
    }

    @Test
    public void vinIsReadFromSingleAndMultiFrameReplies() {
        // The 014 header declares 0x14 = 20 bytes: 49 02 01 followed by 17 VIN characters,
        // returned lowercased.
        assertEquals("1d4gp00r55b123456",
                OBDCommand.parseVin("014\r0: 49 02 01 31 44 34\r1: 47 50 30 30 52 35 35\r2: 42 31 32 33 34 35 36\r"));
        // Five numbered 49 02 lines of four bytes each give 20 bytes. The three leading 00 fillers
        // are dropped, leaving 17 characters.
        assertEquals("1d4gp00r55b123456",
                OBDCommand.parseVin("49 02 01 00 00 00 31\r49 02 02 44 34 47 50\r49 02 03 30 30 52 35\r49 02 04 35 42 31 32\r49 02 05 33 34 35 36"));
        // 00A declares 10 bytes, only 7 of them VIN characters, which is fewer than the 17
        // required, so null.
        assertNull(OBDCommand.parseVin("00A\r0: 49 02 01 31 44 34\r1: 47 50 30 30"));
        assertNull(OBDCommand.parseVin("NO DATA"));
    }

    @Test
    public void milLampIsTheTopBitOfPid0101() {
        // The first data byte after 41 01 holds the lamp in its top bit: 0x83 = 1000 0011 is on,
        // 0x03 is off.
        assertTrue(MILPortHandler.isMilOn("41 01 83 07 65 04\r"));
        assertFalse(MILPortHandler.isMilOn("41 01 03 07 65 04\r"));
        assertFalse(MILPortHandler.isMilOn("NO DATA\r"));
        // The multi-frame form with a byte-count line is read the same way.
        assertTrue(MILPortHandler.isMilOn("006\r0: 41 01 83 07 65 04\r"));
        assertFalse(MILPortHandler.isMilOn("006\r0: 41 01 03 07 65 04\r"));
    }

    @Test
    public void troubleCodesDecodeFromTenByteRecords() {
        // Each 10-byte big-endian record holds a 2-byte code, a 4-byte start in seconds and a
        // 4-byte end in seconds. Three records fill 30 bytes.
        ByteBuffer payload = ByteBuffer.allocate(30);
        payload.putShort((short) 0x0301).putInt(1500000000).putInt(1500000600);
        payload.putShort((short) 0x4ABC).putInt(1).putInt(2);
        payload.putShort((short) 0xC123).putInt(3).putInt(4);

        List<AutomaticDevice.TroubleCode> codes = MILPortHandler.parseTroubleCodes(new ProtocolPacket(PORTS.MIL, 0, payload.array()));

        // Times come back in milliseconds (1500000000 s becomes 1500000000000 ms). The code's top
        // two bits pick the letter: 0x03 gives 00, P. 0x4A gives 01, C, and its next two bits give
        // the digit 0, so 0x4ABC reads C0ABC. 0xC1 gives 11, U, so 0xC123 reads U0123.
        assertEquals(3, codes.size());
        assertEquals("P0301", codes.get(0).code());
        assertEquals(1500000000000L, codes.get(0).startDate());
        assertEquals(1500000600000L, codes.get(0).endDate());
        assertEquals("C0ABC", codes.get(1).code());
        assertEquals("U0123", codes.get(2).code());
        // Three bytes are fewer than one 10-byte record, so nothing is decoded.
        assertTrue(MILPortHandler.parseTroubleCodes(new ProtocolPacket(PORTS.MIL, 0, new byte[]{1, 0, 0})).isEmpty());
    }

    /**
     * Both halves go into one array assertion, so a failure message shows the matched and
     * multiFrame values together.
     */
    static void assertPair(boolean matched, boolean multiFrame, Pair<Boolean, Boolean> result) {
        assertArrayEquals(new boolean[]{matched, multiFrame}, new boolean[]{result.first(), result.second()});
    }
}
