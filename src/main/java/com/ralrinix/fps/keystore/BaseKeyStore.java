package com.ralrinix.fps.keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 *
 * This class is the abstract baseclass for keystore implementations.
 * It provides the shared getEntry implementation.
 */
public abstract class BaseKeyStore implements KeyStoreAccess
{
    /**
     * @param key key identifier
     * @return KeyStore.Entry
     */
    @Override
    public KeyStore.Entry getEntry(String key) throws GeneralSecurityException, IOException
    {
        // AndroidKeyStore entries take no protection parameter, so null is passed. An unknown
        // alias gives null rather than an exception.
        return getKeyStore().getEntry(key, null);
    }

    /**
     * This method creates AndroidKeyStore and loads it from the OS.
     *
     * @return KeyStore
     */
    protected KeyStore getKeyStore() throws GeneralSecurityException, IOException
    {
        // A new instance is loaded on every call, and load(null) must run before any query on it.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }
}
