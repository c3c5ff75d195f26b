/*
 * Turns hex text into bytes, two characters per byte, and rejects bad input before any byte is
 * returned.
 */
package com.im.configManager;

public class LVConfigHex {
    /**
     * Hex text, upper or lower case, to bytes. Text of odd length or with a non-hex character
     * throws IllegalArgumentException.
     */
    public static byte[] decodeHex(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("odd hex length " + len);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex at " + i);
            }
            // The high digit shifted four bits joins the low one: "7f" gives 7<<4|15 = 127, and
            // "ff" gives 255, which the cast stores as -1.
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
