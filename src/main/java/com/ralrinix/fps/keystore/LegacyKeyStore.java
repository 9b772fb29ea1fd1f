package com.ralrinix.fps.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 *
 * Implementation based on KeyPairGeneratorSpec.
 */
public class LegacyKeyStore extends BaseKeyStore implements KeyStoreAccess
{
    // Context used to access device resources
    private Context context = null;
    // Application preferences holding key references
    private SharedPreferences preferences = null;

    /**
     * Constructor
     * @param context Context
     */
    public LegacyKeyStore(Context context)
    {
        this.context = context;
        // All instances share this private preferences file. This class only reads and removes
        // entries from it.
        this.preferences = this.context.getSharedPreferences("RANDOM_KEYS", Context.MODE_PRIVATE);
    }


    /**
     * Instantiate the key in the AndroidKeyStore
     *
     * <p>Uses the KeyPairGeneratorSpec class to generate
     * the AndroidKeyStore entry, valid for 99 years.
     * </p>
     *
     * @throws GeneralSecurityException GeneralSecurityException
     */
    @Override
    public void generateKey(String key) throws GeneralSecurityException
    {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Validity runs from now until 99 years later; a key made in year Y expires in year Y +
        // 99.
        end.add(Calendar.YEAR, 99);
        // The alias becomes the certificate CN, so it must form a valid X.500 name. Every key gets
        // serial number 10.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
            .setAlias(key)
            .setSubject(new X500Principal("CN=" + key))
            .setSerialNumber(BigInteger.TEN)
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }


    /**
     * Check if the AndroidKeyStore contains a key with the specified keyname.
     */
    @Override
    public boolean containsKey(String keyName) throws GeneralSecurityException, IOException
    {
        // This checks only the keystore and ignores the preferences.
        return getKeyStore().containsAlias(keyName);
    }


    /**
     * Delete the key with the specified key alias, if present.
     *
     * <p><strong>NOTE:</strong>
     * If the SharedPreferences holds the key, only that entry is removed;
     * otherwise the AndroidKeyStore entry is deleted.
     * </p>
     *
     * @throws GeneralSecurityException GeneralSecurityException
     * @throws IOException IOException
     */
    @Override
    public void deleteKey(String key) throws GeneralSecurityException, IOException
    {
        // A preference entry takes priority. When one exists, only it is removed and the keystore
        // entry survives until a second call.
        if (hasPreference(key))
        {
            // Reset the legacy key entry alias
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            // commit writes synchronously, so the removal is stored before this returns.
            editor.commit();
        }
        else
        {
            if (containsKey(key))
            {
                // Remove the legacy key
                getKeyStore().deleteEntry(key);
            }
        }
    }

    /**
     * Checks if the SharedPreferences contains the specified keystore reference variable.
     */
    public boolean hasPreference(String key)
    {
        return preferences.contains(key);
    }
}
