/*
 * Hex helpers. toHexString maps each byte to two upper-case digits, fromHexString decodes through
 * Apache Commons Codec and gives null on bad input, and BITS_BY_NIBBLE maps one hex digit to its
 * four-bit binary string.
 */
package com.peltanor.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

public class Hex {
    protected static final char[] HEX_DIGITS =
        "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] data)
    {
      char[] theChars = new char[data.length * 2];

      for ( int i = 0; i<data.length; i++)
      {
        // The mask drops sign extension: byte -1 becomes 255, and 255 >>> 4 = 15 and 255 & 0xF =
        // 15 give "FF". Without it, the shifted value would be far outside the digit table.
        int j = data[i] & 0xFF;
        theChars[ i*2 ] = HEX_DIGITS[j >>> 4];
        theChars[ i*2 + 1] = HEX_DIGITS[0x000F & j];
      }

      return new String(theChars);
    }

    public static byte[] fromHexString(String data) {
        byte[] result = null;
        try {
            result = org.apache.commons.codec.binary.Hex.decodeHex(data.toCharArray());
        } catch (DecoderException notHandled) {
            // Swallowed - let default value return instead.
        }
        // Stays null when decodeHex rejects the input, for example an odd-length string or a
        // non-hex character.
        return result;
    }

    /**
     * Letter keys are lower case only, so an upper-case digit such as "A" from toHexString has no
     * entry.
     */
    public static Map<String, String> BITS_BY_NIBBLE = new HashMap <String, String> ();
    
    static {
        BITS_BY_NIBBLE.put("0", "0000");
        BITS_BY_NIBBLE.put("1", "0001");
        BITS_BY_NIBBLE.put("2", "0010");
        BITS_BY_NIBBLE.put("3", "0011");
        BITS_BY_NIBBLE.put("4", "0100");
        BITS_BY_NIBBLE.put("5", "0101");
        BITS_BY_NIBBLE.put("6", "0110");
        BITS_BY_NIBBLE.put("7", "0111");
        BITS_BY_NIBBLE.put("8", "1000");
        BITS_BY_NIBBLE.put("9", "1001");
        BITS_BY_NIBBLE.put("a", "1010");
        BITS_BY_NIBBLE.put("b", "1011");
        BITS_BY_NIBBLE.put("c", "1100");
        BITS_BY_NIBBLE.put("d", "1101");
        BITS_BY_NIBBLE.put("e", "1110");
        BITS_BY_NIBBLE.put("f", "1111");
    }

}
