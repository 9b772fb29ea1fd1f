/*
 * Thin static wrappers over one private SharedPreferences file, reading with caller defaults and
 * writing synchronously.
 */
package com.ralrinix.fps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's own settings (device id, registration flag, terms links and
 * versions, language) in one private preferences file.
 */
public class PreferencesUtils {

    /**
     * Every key shares this single file.
     */
    private static final String PREFERENCES_NAME = "FPS_PREFERENCES";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type.
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    /**
     * commit rather than apply, so a value is on disk before the caller moves on (the device id
     * and the registration flag must survive an immediate process end).
     */
    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // Same synchronous commit as saveString.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
