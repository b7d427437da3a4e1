package com.pelnevel.appanalyzer;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage encoding for the keys and URLs InternalSettings keeps in SharedPreferences. Values are
 * encrypted with AES-GCM under a 256-bit key, the SHA-256 of the key string given to init (or of a
 * built-in string), and stored as Base64 of IV followed by ciphertext and tag. Each encryption uses
 * a fresh random IV, so the same value encrypts differently every time.
 *
 * <p>Neither encrypt nor decrypt throws. Empty input stays empty. decrypt returns its input
 * unchanged when it is not a value this class encrypted under the current key, so a value stored
 * in plain text (for example by an older version) still reads back as itself.</p>
 */
final class Crypto {
    private static final String TAG = "Crypto";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final String BUILT_IN_KEY = "com.pelnevel.appanalyzer.settings.v1";

    private static final SecureRandom secureRandom = new SecureRandom();
    private static volatile SecretKeySpec secretKey;

    private Crypto() {
    }

    /**
     * Sets the key. Null or empty selects the built-in key. Calling again replaces the key, and
     * values encrypted under the old key then come back from decrypt unchanged.
     */
    static void init(String key) {
        String keyString = (key == null || key.isEmpty()) ? BUILT_IN_KEY : key;
        secretKey = deriveKey(keyString);
    }

    /**
     * Returns the Base64 text to store. Null gives "", and "" stays "". If encryption fails, the
     * value is returned as is, which decrypt also returns unchanged.
     */
    static String encrypt(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "Encryption failed, storing value as is: " + e.toString());
            return value;
        }
    }

    /**
     * Returns the plain text. Null gives "", and "" stays "". Input that is not valid Base64, is
     * too short, or fails authentication is treated as a plain value and returned unchanged.
     */
    static String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] input = Base64.decode(value, Base64.NO_WRAP);
            // The GCM tag alone is 16 bytes, so anything shorter cannot be ours.
            if (input.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
                return value;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, input, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "Value is not encrypted, using it as is");
            return value;
        }
    }

    /**
     * Falls back to the built-in key if init has not been called.
     */
    private static SecretKeySpec getKey() {
        SecretKeySpec key = secretKey;
        if (key == null) {
            key = deriveKey(BUILT_IN_KEY);
            secretKey = key;
        }
        return key;
    }

    private static SecretKeySpec deriveKey(String keyString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(keyString.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            // Every Android and Java platform provides SHA-256.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
