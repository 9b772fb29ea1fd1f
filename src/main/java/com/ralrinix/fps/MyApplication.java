/*
 * Subscribes to the push topic named AppConstants.systemMessageType at start-up. The same string
 * is the channel id that FPSFirebaseMessagingService uses.
 */
package com.ralrinix.fps;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralrinix.fps.utils.AppConstants;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.systemMessageType);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
