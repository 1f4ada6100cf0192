package com.garsatro.apdk.util;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a key derived from a password and the app's package name (PBKDF2), so the
 * same password gives the same key in every run of the app. Each encrypted value starts with
 * its own random IV.
 */
public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 16;

    /**
     * Stays null if key derivation fails; encrypt and decrypt then always return null.
     */
    private SecretKey mKey;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * @param context a context of the app, whose package name salts the key
     * @param password the password the key is derived from
     */
    public EncryptionHelper(Context context, String password) {
        try {
            // The package name is the salt, so other apps derive a different key from the same
            // password, while this app gets the same key on every run.
            byte[] salt = context.getPackageName().getBytes(Charset.forName("UTF-8"));
            // KEY_BITS of 128 gives a 16-byte key, which is AES-128.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            mKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot derive the key", e);
            }
        }
    }

    /**
     * Encrypt data.
     * @return the IV followed by the encrypted data, or null if data is null or encryption failed
     */
    public byte[] encrypt(byte[] data) {
        if (data == null || mKey == null) {
            return null;
        }
        try {
            // A fresh IV for each call makes equal plaintexts encrypt differently. The IV is put
            // in front of the output because decrypt needs it.
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // Layout is the 16-byte IV, then the ciphertext. A 5-byte input pads to one 16-byte
            // block, giving 16 + 16 = 32 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot encrypt", e);
            }
            return null;
        }
    }

    /**
     * Decrypt data written by {@link #encrypt(byte[])}.
     * @return the plain data, or null if data is null, not valid or from another key
     */
    public byte[] decrypt(byte[] data) {
        // Anything shorter than an IV cannot have come from encrypt.
        if (data == null || data.length < IV_LENGTH || mKey == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            // A wrong key or damaged data usually fails the padding check and lands in the catch
            // below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Cannot decrypt", e);
            }
            return null;
        }
    }
}
