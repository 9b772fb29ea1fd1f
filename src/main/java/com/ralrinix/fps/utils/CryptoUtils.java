/*
 * Decrypts server values with AES-GCM, where the key is derived from a per-user string and the
 * nonce travels at the front of the data. decrypt is the whole path: decode, split off the nonce,
 * hash the key, then open and verify in one doFinal. Every failure turns into an empty string, so
 * callers can't tell a bad key from an empty value. One instance is shared, and it holds no state.
 */
package com.ralrinix.fps.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values the server sends encrypted for this user, such as the profile's
 * encryptedMobileNo with the profile's genId as key.
 *
 * Format: standard Base64 of a 12-byte IV followed by the AES/GCM/NoPadding cipher text with its
 * 16-byte tag; the AES-256 key is the SHA-256 of the key string's UTF-8 bytes.
 */
public class CryptoUtils {

    /**
     * The GCM nonce length in bytes, taken from the front of the decoded data.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The tag length in bits, 16 bytes at the end of the cipher text.
     */
    private static final int TAG_BITS = 128;

    private static CryptoUtils instance;

    public static synchronized CryptoUtils getInstance() {
        if (instance == null) {
            instance = new CryptoUtils();
        }
        return instance;
    }

    /**
     * Returns the UTF-8 plain text, or "" when either input is empty or the value can't be
     * decrypted with the key.
     */
    public String decrypt(String cipherText, String key) {
        if (TextUtils.isEmpty(cipherText) || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            // Data no longer than the nonce has no cipher text at all; shorter-than-tag remainders
            // still fail in doFinal and land in the catch.
            if (data.length <= IV_LENGTH) {
                return "";
            }
            // Hashing gives a 32-byte key whatever the key string's length, which is what makes
            // this AES-256.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
            // Example: 40 decoded bytes give a 12-byte nonce and 28 bytes that are 12 bytes of
            // plain text plus the 16-byte tag. A wrong key or altered data fails the tag check
            // here and throws.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
