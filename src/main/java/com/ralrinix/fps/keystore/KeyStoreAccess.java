package com.ralrinix.fps.keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 *
 * This interface defines the methods that each type of keystore implementation must implement.
 */
public interface KeyStoreAccess
{
    /**
     * Each method takes the entry alias. The unsupported-platform implementation throws
     * GeneralSecurityException from every one of them.
     */
    KeyStore.Entry getEntry(String key) throws GeneralSecurityException, IOException;

    void generateKey(String key) throws GeneralSecurityException, IOException;

    boolean containsKey(String key) throws GeneralSecurityException, IOException;

    void deleteKey(String key) throws GeneralSecurityException, IOException;
}
