/*
 * Holds the rooted-device check that runs before server calls.
 */
package com.ralrinix.fps.utils;

import android.os.Build;

import java.io.File;

/**
 * Device checks made before the app talks to its servers.
 */
public class NetworkUtil {

    /**
     * Usual su binary locations and superuser app packages; any single one being present is
     * enough.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/cache/su",
            "/dev/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk"
    };

    /**
     * True when the system is signed with test keys, or an su binary or a superuser app is
     * installed in one of the usual places.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // A system built with test keys is treated as rooted without looking at any files.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // A path the app isn't allowed to read reports as not existing, so it counts as
            // absent.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
