/*
 * Resets app-wide static state before MyApplication.onCreate runs for each test. Every static
 * field of the listed classes that holds a WeakReference, an AtomicReference or the class's own
 * instance is cleared. Then the key store is installed and two content providers are created by
 * their authorities. Clearing comes first, so super.onCreate and the providers meet empty holders
 * instead of objects made for an earlier test's application.
 */
package com.ralrinix.fps;

import android.arch.lifecycle.ViewModelProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.auth.AuthConfiguration;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.auth.HttpConnectionBuilder;
import com.ralrinix.fps.session.ForegroundDetector;
import com.ralrinix.fps.session.SessionManager;
import com.ralrinix.fps.stub.DeviceKeyStore;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.CryptoUtils;
import com.ralrinix.fps.utils.PinnedSslFactory;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part of the start under Robolectric, which picks this class for MyApplication.
 * Each test is a new process on a phone, but Robolectric keeps one JVM: the process-wide
 * singletons made for the last test's application are dropped first, and the phone's key store
 * (a stand-in) is installed. Then the manifest's content
 * providers (Firebase's and Picasso's) are started, as a phone does before Application.onCreate;
 * Robolectric starts none by itself.
 */
public class TestMyApplication extends MyApplication {

    /**
     * Only these classes are cleared; any other class with a static instance keeps whatever an
     * earlier test left in it.
     */
    private static final Class<?>[] SINGLETONS = {
            ApiClient.class, AuthConfig.class, AuthConfiguration.class, AuthStateManager.class,
            TransactionAuthStateManager.class, HttpConnectionBuilder.class, ForegroundDetector.class,
            SessionManager.class, CryptoUtils.class, PinnedSslFactory.class,
            ViewModelProvider.AndroidViewModelFactory.class};

    @Override
    public void onCreate() {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields are touched; those of other types, such as constants and
                // flags, pass through drop unchanged.
                if (Modifier.isStatic(field.getModifiers())) {
                    drop(field);
                }
            }
        }
        DeviceKeyStore.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.ralrinix.fps.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.ralrinix.fps.com.squareup.picasso");
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    private static void drop(Field field) {
        try {
            field.setAccessible(true);
            // The holder object is kept, since the field itself may be final, and given an empty
            // WeakReference as its content; the field must already hold an AtomicReference, or the
            // call on it fails.
            if (AtomicReference.class.equals(field.getType())) {
                ((AtomicReference<Object>) field.get(null)).set(new WeakReference<>(null));
            } else if (WeakReference.class.equals(field.getType())) {
                field.set(null, new WeakReference<>(null));
            } else if (field.getType().equals(field.getDeclaringClass())) {
                // Only a field typed exactly as its declaring class counts as the instance; a
                // field typed as a subclass or an interface is left alone.
                field.set(null, null);
            }
        } catch (IllegalAccessException e) {
            // Reflection can't set a static final field, so such a field of a matched type stops
            // the application's start here.
            throw new IllegalStateException(e);
        }
    }
}
