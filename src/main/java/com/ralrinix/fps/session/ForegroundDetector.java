/*
 * Tracks whether any activity of the app is in the foreground by listening to activity resume and
 * pause events, and tells registered ForegroundListeners when that state flips. A pause does not
 * mark the app as backgrounded at once: it schedules a check 500 ms later, which a following
 * resume cancels, so moving between the app's own activities reports no background and foreground
 * pair. The instance is created once and registered with the Application by getInstance,
 * initialize or getExistingInstance.
 */
package com.ralrinix.fps.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitoring class that provide callbacks on foreground/background status.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
    private static ForegroundDetector instance;
    public static final String tag = ForegroundDetector.class.getName();

    private boolean inForeground = false;
    private boolean paused = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the detector, so
     * the first getInstance call must run on a thread with a Looper, normally the main thread,
     * where the delayed check then runs.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write: each loop iterates a snapshot, so listeners may be added or removed during a
     * callback without disturbing it.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private Runnable pendingBackgroundTask;

    public static ForegroundDetector getInstance(Application application) {
        if (instance == null) {
            instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    /**
     * Obtains a detector if previously initialised.
     *
     * @param context Context object from which we can obtain the Application object
     * @return The detector
     * @throws IllegalStateException if the detector has not been initialised because we cannot
     *                               obtain an Application instance
     */
    public static ForegroundDetector getExistingInstance(Context context) {

        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                return getInstance((Application) appContext);
            }

            throw new IllegalStateException(
                    "Foreground is not initialised and cannot obtain the Application object");
        }
        return instance;
    }

    public static ForegroundDetector initialize(Application application) {
        if (instance == null){
            getInstance(application);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Only the first resume after a background transition notifies; later resumes while
        // already in the foreground do not.
        boolean wasBackground = !inForeground;
        inForeground = true;

        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }

        if (wasBackground) {
            Log.i(tag, "went foreground");

            for (ForegroundListener listener : listeners) {
                try {
                    listener.onForeground();
                } catch (Exception exc) {
                }
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // Example: activity A pauses at t=0 and schedules the check for t=500; if activity B
        // resumes at t=300 the check is removed, otherwise at t=500 it finds paused still true and
        // reports background once.
        paused = true;
        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }
        handler.postDelayed(pendingBackgroundTask = new Runnable() {
            @Override
            public void run() {
                if (inForeground && paused) {
                    inForeground = false;
                    Log.i(tag, "went background");
                    for (ForegroundListener listener: listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception exc) {}
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface ForegroundListener {
        public void onForeground();
        public void onBackground();
    }
}
