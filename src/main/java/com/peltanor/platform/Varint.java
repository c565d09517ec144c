package com.peltanor.platform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Unsigned LEB128 varints: 7 bits per byte, lowest group first, the high bit set on every byte
 * but the last. An int takes at most 5 bytes and a long at most 10; a longer value throws
 * IllegalArgumentException. Running out of input throws an IOException (EOFException).
 */
public final class Varint {

    private Varint() {
    }

    public static int readUnsignedVarInt(DataInput in) throws IOException {
        int value = 0;
        int shift = 0;
        int b;
        while (((b = in.readByte()) & 0x80) != 0) {
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift >= 35) {
                throw new IllegalArgumentException("Varint is too long");
            }
        }
        return value | ((b & 0x7F) << shift);
    }

    public static long readUnsignedVarLong(DataInput in) throws IOException {
        long value = 0L;
        int shift = 0;
        long b;
        while (((b = in.readByte()) & 0x80L) != 0) {
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift >= 70) {
                throw new IllegalArgumentException("Varint is too long");
            }
        }
        return value | ((b & 0x7F) << shift);
    }

    public static void writeUnsignedVarInt(int value, DataOutput out) throws IOException {
        while ((value & 0xFFFFFF80) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value & 0x7F);
    }

    public static void writeUnsignedVarLong(long value, DataOutput out) throws IOException {
        while ((value & 0xFFFFFFFFFFFFFF80L) != 0L) {
            out.writeByte(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value & 0x7F);
    }
}
