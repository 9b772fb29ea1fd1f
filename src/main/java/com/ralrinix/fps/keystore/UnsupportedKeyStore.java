/*
 * Implements KeyStoreAccess for Android versions with no keystore support here. Each of the four
 * operations throws GeneralSecurityException with the same message, so callers find out on first
 * use.
 */
package com.ralrinix.fps.keystore;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 *
 * Implementation for unsupported Android versions.
 */
public class UnsupportedKeyStore extends BaseKeyStore implements KeyStoreAccess
{
    /**
     * @param key key name
     */
    @Override
    public KeyStore.Entry getEntry(String key) throws GeneralSecurityException
    {
        // Overriding the inherited getEntry means no AndroidKeyStore instance is ever loaded by
        // this class.
        throw new GeneralSecurityException("This version of Android is not supported");
    }

    @Override
    public void generateKey(String key) throws GeneralSecurityException
    {
        throw new GeneralSecurityException("This version of Android is not supported");
    }

    /**
     * @param key key name
     */
    @Override
    public boolean containsKey(String key) throws GeneralSecurityException
    {
        throw new GeneralSecurityException("This version of Android is not supported");
    }

    @Override
    public void deleteKey(String key) throws GeneralSecurityException
    {
        throw new GeneralSecurityException("This version of Android is not supported");
    }
}
