package com.garsatro.apdk.util;

/**
 * Standard Base64 encoding (RFC 4648 alphabet, padded, no line breaks).
 */
public class Base64 {

    /**
     * Encode bytes to Base64 text.
     */
    public static String encodeBytes(byte[] source) {
        // NO_WRAP keeps the text on one line; the default flags insert a line break every 76
        // characters.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Encode bytes to the ASCII bytes of their Base64 text.
     */
    public static byte[] encodeBytesToBytes(byte[] source) {
        return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
    }
}
