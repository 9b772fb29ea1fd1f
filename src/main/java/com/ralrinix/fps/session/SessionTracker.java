/*
 * Drives the session timeout: as an activity lifecycle listener it starts a new InactivityTimer on
 * every activity resume and stops it on pause, and the timer thread calls back into
 * requestLockScreen and checkTimeout. Those post showTokenWarning and showTokenTimeout to the UI
 * thread of the current BaseActivity, which setCurrentActivity must supply, and the lockRequested
 * and timedOut flags keep each notice from repeating until SessionManager clears them. pauseTimer
 * and resumeTimer switch whether resumes start timers at all.
 */
package com.ralrinix.fps.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;

import java.util.Date;

public class SessionTracker implements Application.ActivityLifecycleCallbacks {
    private Application application;
    final String tag = SessionTracker.class.getSimpleName();
    private InactivityTimer timer;
    private BaseActivity currentActivity;
    private Date lastActivity;
    /**
     * When false, neither resumes nor post-timeout restarts start a new timer.
     */
    private boolean active = true;
    /** true if the timeout notification has already been sent */
    private boolean timedOut = false;

    private boolean lockRequested = false;

    public SessionTracker(Application application) {
        this.application = application;
        this.application.unregisterActivityLifecycleCallbacks(this);
        this.application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns false while lastActivity is null; otherwise compares whole seconds against the
     * configured timeout, e.g. a 300000 ms timeout makes 300 s the threshold.
     */
    private boolean isTimedOut() {
        Boolean timedOut = false;

        if (this.lastActivity == null) {
            return false;
        }

        int secondsSinceLastActivity = secondsSinceLastActivity(); // seconds since the last recorded activity
        if (secondsSinceLastActivity >= AppConstants.sessionTimeoutMillis / 1000L) {
            timedOut = true;
        } else {
            lastActivity = null;
            return false;
        }
        return timedOut;
    }

    private int secondsSinceLastActivity() {
        return Math.abs((int) ((new Date().getTime() - lastActivity.getTime()) / 1000L));
    }

    private void notifyTimedOut() {
        currentActivity.showTokenTimeout();
    }

    private void notifyLockRequested() {
        currentActivity.showTokenWarning();
    }

    public void recordActivity() {
        if (timer != null) {
            timer.recordActivity();
        }

        lastActivity = new Date();
    }

    public void setCurrentActivity(BaseActivity activity) {
        this.currentActivity = activity;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * Called from the timer thread; does nothing without a current activity, and after the first
     * posted warning until setLockRequested(false).
     */
    public void requestLockScreen() {
        if (lockRequested) {
            return;
        }
        if (currentActivity != null && !lockRequested) {
            currentActivity.runOnUiThread(() -> {
                notifyLockRequested();
            });
            lockRequested = true;
        }
    }

    public void setLockRequested(boolean lockRequested) {
        this.lockRequested = lockRequested;
        if (timer != null) {
            // Clearing the lock request unsuspends the timer, which restarts its count from now.
            timer.setSuspended(lockRequested);
        }
    }

    /**
     * Synchronized with onActivityResumed because both replace the timer field, from the timer
     * thread and the main thread respectively.
     */
    public synchronized void checkTimeout() {
        if (isTimedOut()) {
            if (timedOut) {
                // notice already given
                return;
            }

            if (currentActivity != null) {
                currentActivity.runOnUiThread(() -> {
                    notifyTimedOut();
                });
                // After posting the notice, the activity clock is restarted, the old timer is
                // stopped and, if the session is active, a fresh timer is started for the current
                // activity.
                if (timer != null) {
                    timer.recordActivity();
                }
                lastActivity = new Date();
                timedOut = true;
                if (timer != null) {
                    timer.stopTimer();
                }
                if (!active) {
                    return;
                }
                timer = new InactivityTimer(currentActivity, AppConstants.sessionTimeoutMillis, AppConstants.warningDelayMillis, this);
                timer.start();
            }
        }
    }

    public void pauseTimer() {
        active = false;
        if (timer != null) {
            timer.stopTimer();
        }
    }

    public void resumeTimer() {
        active = true;
        if (timer != null) {
            timer.resumeTimer();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // Each resume stops the previous thread and starts a new one, since a finished Thread
        // cannot be restarted.
        if (timer != null) {
            timer.stopTimer();
        }
        if (!active) {
            return;
        }
        timer = new InactivityTimer(activity, AppConstants.sessionTimeoutMillis, AppConstants.warningDelayMillis, this);
        timer.start(); // start with current activity in memory
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (timer != null) {
            timer.stopTimer(); // stop calling back
        }
        // Stamping the pause time makes isTimedOut measure elapsed time from this pause.
        lastActivity = new Date();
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
}
