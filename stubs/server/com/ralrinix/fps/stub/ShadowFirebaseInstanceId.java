/*
 * Stand-in for Google Play services' instance-ID service, which the JVM host doesn't have: a
 * Robolectric shadow of FirebaseInstanceId (registered in robolectric.properties) that gives this
 * app install one token of its own, made at random on first use and kept in the app's data, so
 * getToken() and getInstanceId() hand out the same token until the data is cleared.
 */
package com.ralrinix.fps.stub;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.Base64;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    /**
     * Always returns a token here, unlike Firebase's getToken(), which gives null until a token is
     * ready.
     */
    @Implementation
    protected String getToken() {
        SharedPreferences data = RuntimeEnvironment.getApplication()
                .getSharedPreferences("instance-id", Context.MODE_PRIVATE);
        String token = data.getString("token", null);
        if (token == null) {
            token = random(8) + ":" + random(105);
            data.edit().putString("token", token).commit();
        }
        return token;
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        String token = getToken();
        // An already finished task that never fails, unlike Firebase, whose task completes later
        // and may fail.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return token.substring(0, token.indexOf(':'));
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
