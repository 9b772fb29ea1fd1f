package com.ralrinix.fps;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The host's part of the start under Robolectric, which picks this class for MyApplication: on a
 * phone the manifest's FirebaseInitProvider runs before Application.onCreate; Robolectric starts
 * no content provider by itself, so this starts it first.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.ralrinix.fps.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ralrinix.fps.com.squareup.picasso");
        super.onCreate();
    }
}
