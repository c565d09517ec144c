/*
 * The OBD adapter stand-in's side of the link framing (part of the adapter stand-in, see
 * ObdAdapter.java): reads the packets the app's SecureProtocolImpl writes and writes packets it
 * parses. The app's own codec can't be used from here (its parser and writer are private to
 * SecureProtocolImpl and bound to the app's HardwareProtocol state), so this is the same wire
 * format seen from the adapter, built on the app's ProtocolPacket, Varint and port numbering:
 *
 *   A0 1C | port | connId | flags:varint | len:varint | [seq] | [ticks] | [clientId] | [nonce:8]
 *         | payload (AES-128/CTR, IV = nonce + 8 zero bytes, when DATA_ENCRYPTED) | [MAC:8]
 *
 * MAC = the first 8 bytes of CMAC-AES(key) over everything from A0 through the (encrypted)
 * payload; on "blocked" ports the MAC input goes on with 8 untransmitted bytes: the app's CONNECT
 * nonce for app->adapter packets, the adapter's connection id for adapter->app packets. SETUP and
 * AUT_SERVER carry no MAC ("pending" ports are all others); CONNECT and SETUP are not "blocked".
 */
package adapter;

import com.peltanor.hardware.protocol.HardwareProtocol.PORTS;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.platform.Varint;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

final class AdapterFrames {

    static final int ACK = ProtocolPacket.FLAGS.HEADER_ACK_PACKET.getMask();
    static final int SEQ = ProtocolPacket.FLAGS.HEADER_SEQNUM_PRESENT.getMask();
    static final int TICKS = ProtocolPacket.FLAGS.HEADER_TICKS_PRESENT.getMask();
    static final int ENCRYPTED = ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED.getMask();
    static final int ACK_NEEDED = ProtocolPacket.FLAGS.HEADER_ACK_NEEDED.getMask();
    static final int CLIENT_ID = ProtocolPacket.FLAGS.HEADER_CLIENT_ID_PRESENT.getMask();

    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the reader needs from the link's state to check and open a packet. */
    interface Keys {
        /** The key for this packet (header fields are set), or null when none is known. */
        byte[] keyFor(ProtocolPacket header);

        /** The app's CONNECT nonce, bound into the MAC of blocked ports. */
        long appNonce();
    }

    /** Thrown for a packet that was read whole but can't be trusted (bad MAC, no key). */
    static final class RejectedPacket extends IOException {
        final ProtocolPacket packet;

        RejectedPacket(String why, ProtocolPacket packet) {
            super(why);
            this.packet = packet;
        }
    }

    private AdapterFrames() {
    }

    /** Every port except SETUP and AUT_SERVER is signed. */
    static boolean isPending(PORTS port) {
        return port != PORTS.SETUP && port != PORTS.AUT_SERVER;
    }

    /** Every port except CONNECT and SETUP is bound to the session. */
    static boolean isBlocked(PORTS port) {
        return port != PORTS.CONNECT && port != PORTS.SETUP;
    }

    /**
     * Reads the next packet, skipping bytes until the A0 1C magic. Returns it with its payload in
     * clear; throws RejectedPacket when its MAC does not check out, IOException at the end of the
     * stream.
     */
    static ProtocolPacket read(DataInputStream in, Keys keys) throws IOException {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        DataOutputStream copy = new DataOutputStream(signed);
        int b = in.readUnsignedByte();
        while (true) {
            while (b != 0xA0) {
                b = in.readUnsignedByte();
            }
            b = in.readUnsignedByte();
            if (b == 0x1C) {
                break;
            }
        }
        copy.write(0xA0);
        copy.write(0x1C);
        int portNumber = in.readUnsignedByte();
        int connId = in.readUnsignedByte();
        copy.write(portNumber);
        copy.write(connId);
        int flags = Varint.readUnsignedVarInt(in);
        Varint.writeUnsignedVarInt(flags, copy);
        int length = Varint.readUnsignedVarInt(in);
        Varint.writeUnsignedVarInt(length, copy);
        if (portNumber >= PORTS.PORT_MAX.ordinal()) {
            throw new IOException("unknown port " + portNumber);
        }
        PORTS port = PORTS.values()[portNumber];
        ProtocolPacket packet = new ProtocolPacket(port, flags);
        if ((flags & SEQ) != 0) {
            int seq = Varint.readUnsignedVarInt(in);
            Varint.writeUnsignedVarInt(seq, copy);
            packet.setSeqNum(seq);
        }
        if ((flags & TICKS) != 0) {
            int ticks = Varint.readUnsignedVarInt(in);
            Varint.writeUnsignedVarInt(ticks, copy);
            packet.setTicks(ticks);
        }
        if ((flags & CLIENT_ID) != 0) {
            int clientId = Varint.readUnsignedVarInt(in);
            Varint.writeUnsignedVarInt(clientId, copy);
            packet.setClientId(clientId);
        }
        long nonce = 0;
        if ((flags & ENCRYPTED) != 0) {
            nonce = in.readLong();
            copy.writeLong(nonce);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        copy.write(data);
        byte[] key = keys.keyFor(packet);
        if (isPending(port)) {
            byte[] mac = new byte[8];
            in.readFully(mac);
            if (key == null) {
                throw new RejectedPacket("no key for " + packet, packet);
            }
            if (isBlocked(port)) {
                copy.writeLong(keys.appNonce());
            }
            if (!Arrays.equals(mac, mac(key, signed.toByteArray()))) {
                throw new RejectedPacket("bad MAC on " + packet, packet);
            }
        }
        if ((flags & ENCRYPTED) != 0 && length > 0) {
            if (key == null) {
                throw new RejectedPacket("no key to decrypt " + packet, packet);
            }
            data = AdapterKeys.ctr(key, nonce, data);
        }
        packet.setPayload(length > 0 ? data : null);
        return packet;
    }

    /**
     * The bytes of one adapter->app packet. key may be null only for unsigned ports; binding is
     * the adapter's connection id (used on blocked ports).
     */
    static byte[] write(PORTS port, int connId, int flags, int seq, int ticks, byte[] payload, byte[] key,
                        long binding) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int length = payload == null ? 0 : payload.length;
            out.write(0xA0);
            out.write(0x1C);
            out.write(port.ordinal());
            out.write(connId & 0xFF);
            Varint.writeUnsignedVarInt(flags, out);
            Varint.writeUnsignedVarInt(length, out);
            if ((flags & SEQ) != 0) {
                Varint.writeUnsignedVarInt(seq, out);
            }
            if ((flags & TICKS) != 0) {
                Varint.writeUnsignedVarInt(ticks, out);
            }
            if ((flags & ENCRYPTED) != 0) {
                long nonce = RANDOM.nextLong();
                out.writeLong(nonce);
                if (length > 0) {
                    payload = AdapterKeys.ctr(key, nonce, payload);
                }
            }
            if (length > 0) {
                out.write(payload);
            }
            if (isPending(port)) {
                byte[] signed = bytes.toByteArray();
                if (isBlocked(port)) {
                    signed = ByteBuffer.allocate(signed.length + 8).put(signed).putLong(binding).array();
                }
                out.write(mac(key, signed));
            } else if (length == 0) {
                // The app's parser takes one byte more to finish an unsigned empty packet: give it
                // a filler byte, which its search for the next A0 skips.
                out.write(0);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** First 8 bytes of CMAC-AES(key) over data. */
    static byte[] mac(byte[] key, byte[] data) {
        CMac cmac = new CMac(new AESEngine(), key.length * 8);
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        byte[] full = new byte[cmac.getMacSize()];
        cmac.doFinal(full, 0);
        return Arrays.copyOf(full, 8);
    }
}
