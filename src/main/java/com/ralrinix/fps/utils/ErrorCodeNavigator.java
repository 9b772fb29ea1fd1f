/*
 * Decides the follow-up screen for a server error code from the extra params that came with it,
 * not from the code itself. Checks run in a fixed order, a store link first, then the registration
 * marker, then the PIN page, and the first match ends the method. A finishing or null activity is
 * left alone.
 */
package com.ralrinix.fps.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrinix.fps.login.PINLoginActivity;

import java.util.HashMap;

/**
 * Takes the user to where a server error code sends them, once its message has been shown.
 */
public class ErrorCodeNavigator {

    /** The store link of a version-check answer (VC0000 to VC0003). */
    private static final String PARAM_APP_PATH = "VERSION_APP_PATH";

    /** Set by the registration login page, which is left on any of its errors. */
    private static final String PARAM_REGISTER_TYPE = "registerType";

    /**
     * A version-check code with a link opens the link (to upgrade the app). An error of the
     * registration login page closes that page, back to the screen that opened it. An error of
     * the PIN login page loads a fresh PIN page with the same settings. Any other code needs no
     * navigation. params may be null.
     */
    public static void navigateForErrorCode(Activity activity, String errorCode, HashMap<String, String> params) {
        // A finishing activity must not start or recreate screens, so nothing happens.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The link check comes first, so it wins even when the params also carry the registration
        // marker.
        if (params != null && !TextUtils.isEmpty(params.get(PARAM_APP_PATH))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get(PARAM_APP_PATH)));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to open the link the user simply stays on the current screen.
                e.printStackTrace();
            }
            return;
        }

        // containsKey, so the marker counts even when its value is null or empty.
        if (params != null && params.containsKey(PARAM_REGISTER_TYPE)) {
            activity.finish();
            return;
        }

        if (activity instanceof PINLoginActivity) {
            // recreate restarts the activity with its original intent, which is how the same PIN
            // page settings carry over.
            activity.recreate();
        }
    }
}
