/*
 * Background thread that polls every two seconds how long ago recordActivity was last called and
 * reports to its SessionTracker: past graceMillis it asks once for the lock screen, past
 * timeoutMillis it stops itself and asks the tracker to check for a timeout. stopTimer ends the
 * loop at the next poll, and setSuspended(false) restarts the count from now.
 */
package com.ralrinix.fps.session;

import android.content.Context;

public class InactivityTimer extends Thread {
    private long timeoutMillis;
    private long lastActivityTime;
    /**
     * Volatile so the polling loop sees a stop requested from another thread.
     */
    private volatile boolean stopRequested = false;
    private long graceMillis;
    private SessionTracker sessionTracker;
    private Context context;
    /**
     * Set after a lock request so the warning is not repeated on every poll.
     */
    private boolean suspended = false;

    private static final String tag = InactivityTimer.class.getName();

    public InactivityTimer(Context context, long timeoutMillis, long graceMillis, SessionTracker sessionTracker) {
        this.timeoutMillis = timeoutMillis;
        this.graceMillis = graceMillis;
        this.stopRequested = false;
        this.context = context;
        this.sessionTracker = sessionTracker;
    }

    private void reportTimeout() {
        sessionTracker.checkTimeout();
    }

    private void reportLockRequest() {
        sessionTracker.requestLockScreen();
        suspended = true;
    }

    public synchronized void recordActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (!suspended) {
            lastActivityTime = System.currentTimeMillis(); // back to beginning
        }
    }

    public synchronized void stopTimer() {
        stopRequested = true;
    }

    public synchronized void resumeTimer() {
        stopRequested = false;
    }

    @Override
    public void run() {
        // start counting
        recordActivity();

        do {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            }

            long timeElapsed = System.currentTimeMillis() - lastActivityTime;
            // Example with timeoutMillis 300000 and graceMillis 240000: an elapsed 250000 requests
            // the lock screen, 310000 reports the timeout.
            if (timeElapsed > timeoutMillis) {
                // stop next time
                stopTimer();
                reportTimeout();
            } else if (timeElapsed < timeoutMillis && timeElapsed >= graceMillis) {
                // inside the warning period: request the lock screen unless already suspended
                if (!suspended) {
                    reportLockRequest();
                }
            }
        } while (!stopRequested);
    }
}
