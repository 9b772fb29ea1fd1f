/*
 * Process-wide entry point to one SessionTracker, created on the first getInstance call; every
 * instance method forwards to that tracker, so getInstance must run before them.
 */
package com.ralrinix.fps.session;

import android.app.Application;

import com.ralrinix.fps.utils.BaseActivity;

public class SessionManager {
    private SessionTracker tracker;
    private static SessionManager instance;

    public static SessionManager getInstance(Application application) {
        if (instance == null) {
            instance = new SessionManager();
            instance.initTracker(application);
        }

        return instance;
    }

    /**
     * Does nothing when getInstance was never called.
     */
    public static void resetIfInitialised() {
        if (instance != null) {
            instance.resetSession();
        }
    }

    public void setActivity(BaseActivity activity) {
        tracker.setCurrentActivity(activity);
    }

    public void markActivity() {
        tracker.recordActivity();
    }

    public void initTracker(Application application) {
        tracker = new SessionTracker(application);
    }

    public void pauseSession() {
        tracker.pauseTimer();
    }

    public void resumeSession() {
        tracker.resumeTimer();
    }

    /**
     * Restarts the inactivity count and clears both flags, so the next warning and timeout are
     * shown again.
     */
    public void resetSession() {
        markActivity();
        tracker.setTimedOut(false);
        tracker.setLockRequested(false);
    }

    /**
     * With timedOut set, checkTimeout returns early and shows no timeout notice.
     */
    public void expireSession() {
        tracker.setTimedOut(true);
    }
}
