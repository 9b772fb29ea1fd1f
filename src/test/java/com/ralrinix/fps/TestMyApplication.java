package com.ralrinix.fps;

import com.google.firebase.provider.FirebaseInitProvider;
import com.ralrinix.fps.stub.AndroidKeyStore;

import org.robolectric.Robolectric;

/**
 * The host's part of the start under Robolectric, which picks this class for MyApplication: on a
 * phone the manifest's FirebaseInitProvider runs before Application.onCreate; Robolectric starts
 * no content provider by itself, so this starts it first. The phone's Android key store is there
 * from the start too (a stand-in).
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        AndroidKeyStore.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.ralrinix.fps.firebaseinitprovider");
        super.onCreate();
    }
}
