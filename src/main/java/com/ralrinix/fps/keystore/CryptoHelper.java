/*
 * Picks a keystore implementation from the running API level and offers two hashing helpers: a
 * Base64 SHA-256 of a string, which delegates to FpsUtils, and a hex digest of the app's own
 * signing certificate, which is read through PackageManager. All methods are static and share no
 * state, so they can be called in any order.
 */
package com.ralrinix.fps.keystore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.ralrinix.fps.utils.FpsUtils;

import java.security.MessageDigest;

/**
 * Entry point to the device keystore and to the hashes the app needs.
 */
public class CryptoHelper
{
    /**
     * Picks the keystore implementation for the running platform: KeyGenParameterSpec from API
     * 23, KeyPairGeneratorSpec from API 18, and the unsupported one below that.
     */
    public static KeyStoreAccess getKeyStoreAccess(Context context)
    {
        // The checks run from the newest API level down, so a device on 23 or later takes the
        // first branch even though it also passes the API 18 check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return new Api23KeyStore();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return new LegacyKeyStore(context);
        }
        // Callers always get an object back, never null, even on platforms where no keystore can
        // be used.
        return new UnsupportedKeyStore();
    }

    /**
     * SHA-256 of the UTF-8 bytes, Base64 without padding or line breaks; "" on failure.
     */
    public static String hash(String message)
    {
        return FpsUtils.sha256Base64(message);
    }

    /**
     * Digest of the certificate the installed app is signed with, as lower-case hex (for "MD5",
     * 32 characters). Returns "" when the package or its signature cannot be read, which matches
     * no release digest.
     */
    @SuppressWarnings("deprecation")
    public static String computeDigest(Context context, String algorithm)
    {
        try
        {
            // GET_SIGNATURES is deprecated, and the @SuppressWarnings on the method covers that.
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0)
            {
                return "";
            }

            // If the provider does not know the algorithm name, getInstance throws
            // NoSuchAlgorithmException, and the catch turns that into "".
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Only the first signature is hashed, so if there are several signers the others never
            // affect the result.
            byte[] bytes = digest.digest(signatures[0].toByteArray());

            // The builder is sized to the exact output: two hex characters for each digest byte.
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes)
            {
                // Masking with 0xff gives a value from 0 to 255, so -1 prints as "ff", and %02x
                // pads small values, so 10 prints as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
