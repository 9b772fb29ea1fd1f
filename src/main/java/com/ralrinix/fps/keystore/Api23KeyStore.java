package com.ralrinix.fps.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 *
 * Implementation based on KeyGenParameterSpec.
 */
public class Api23KeyStore extends BaseKeyStore implements KeyStoreAccess
{
    /**
     * Check if the AndroidKeyStore has a key with the specified name.
     * This property is loaded from AndroidKeyStore, and is not stored
     * in a SharedPreferences object.
     *
     * @return boolean True if the AndroidKeyStore contains a key with the specified keyName
     */
    public boolean hasKey(String keyName) throws GeneralSecurityException, IOException
    {
        // This is the same check as containsKey. deleteKey uses it so that deleting an absent
        // alias does nothing.
        return getKeyStore().containsAlias(keyName);
    }


    /**
     * Instantiate the key in the AndroidKeyStore
     * Generates an RSA KeyPair (2048bit) in the AndroidKeyStore
     * for signing and verifying.
     */
    @Override
    public void generateKey(String key) throws GeneralSecurityException
    {
        KeyPairGenerator generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // Signing is limited to the listed digests, SHA-256 or SHA-1, with PKCS#1 padding. The
        // keystore refuses other combinations for this key.
        KeyGenParameterSpec spec = new KeyGenParameterSpec
            .Builder(key, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build();

        generator.initialize(spec);
        // The returned pair is not kept because the private key stays in the keystore under the
        // alias. It is read back with getEntry.
        generator.generateKeyPair();
    }


    /**
     * Check if this keystore contains a key with the specified keyname.
     */
    @Override
    public boolean containsKey(String keyName) throws GeneralSecurityException, IOException
    {
        return getKeyStore().containsAlias(keyName);
    }


    /**
     * Delete the key with the specified key alias, if present.
     */
    @Override
    public void deleteKey(String key) throws GeneralSecurityException, IOException
    {
        if (hasKey(key))
        {
            getKeyStore().deleteEntry(key);
        }
    }
}
