/*
 * Computes a Base64 HMAC-SHA256 signature of a string under a string key, both taken as UTF-8
 * bytes. Every failure path logs when logging is enabled and returns an empty string instead of
 * throwing, so callers always get a non-null result; a missing algorithm or charset is also
 * reported to Rollbar when it is initialised.
 */
package com.garsatro.apdk.util;

import android.util.Log;

import com.rollbar.android.Rollbar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class APCrypto {
    private static final String TAG = "APCrypto";

    @SuppressWarnings("SameParameterValue")
    @NotNull
    public static String getHashWithKey(@Nullable String key, @Nullable String data) {
        // Stays empty when either argument is null or when one of the caught exceptions occurs.
        String hash = "";
        if (data != null && key != null) {
            try {
                Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
                // SecretKeySpec throws on an empty key array, so an empty key is replaced by a
                // one-byte array rather than failing.
                if (keyBytes.length == 0)
                    keyBytes = new byte[1];

                SecretKeySpec secret_key = new SecretKeySpec(keyBytes, "HmacSHA256");
                sha256_HMAC.init(secret_key);

                Charset utf8Charset = Charset.forName("UTF-8");
                byte[] dataBytes = data.getBytes(utf8Charset);
                byte[] bytes = sha256_HMAC.doFinal(dataBytes);
                return base64Encode(bytes);
            } catch (IllegalStateException ise) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error hashing data", ise);
                }
            } catch (InvalidKeyException ike) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Invalid secret", ike);
                }
            } catch (NoSuchAlgorithmException nsae) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "No such algorithm", nsae);
                }
                if (Rollbar.isInit()) {
                    Rollbar.reportException(nsae);
                }
            }
        }
        return hash;
    }

    @NotNull
    public static String base64Encode(@Nullable byte[] bytes) {
        // Null or zero-length input yields an empty string; otherwise the encoded bytes are turned
        // into text as UTF-8, and the catch only runs if the platform lacks that charset.
        if (bytes != null && bytes.length != 0) {
            byte[] hashSignatureBytes = Base64.encodeBytesToBytes(bytes);

            try {
                return new String(hashSignatureBytes, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Unsupported encoding UTF-8");
                }
                if (Rollbar.isInit()) {
                    Rollbar.reportException(uee);
                }
            }
        }
        return "";
    }
}
