package com.garsatro.apdk.util;

import android.util.Log;

/**
 * Turns bytes into text that can be stored as a string preference, and back (Base64).
 */
public class EncodeHelper {

    private static final String TAG = "EncodeHelper";

    /**
     * Encode bytes as text.
     * @return the text, or null for null bytes
     */
    public static String encode(byte[] data) {
        return data != null ? android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP) : null;
    }

    /**
     * Decode text written by {@link #encode(byte[])}.
     * @return the bytes, or null if the text is null or not valid
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Uses the same NO_WRAP flag as encode. Bad characters or padding throw
            // IllegalArgumentException, which becomes null below.
            return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Invalid encoded text", e);
            }
            return null;
        }
    }
}
