/*
 * Idles a signed-in screen on Robolectric's main-looper clock and expects two dialogs in turn:
 * first the inactivity warning, then the timeout dialog, which signs the user out and opens PIN
 * login once confirmed. idle moves that clock, then waits in real time so the timer's own thread
 * can poll it. lastActivity ages the tracker's wall-clock timestamp by reflection. Each idle
 * starts from the clock the one before it left.
 */
package com.ralrinix.fps.login;

import static com.ralrinix.fps.Screens.answerDialog;
import static com.ralrinix.fps.Screens.dialog;
import static com.ralrinix.fps.Screens.dialogText;
import static com.ralrinix.fps.Screens.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralrinix.fps.R;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.profile.ProfileStartNicknameActivity;
import com.ralrinix.fps.session.SessionManager;
import com.ralrinix.fps.session.SessionTracker;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.FpsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

/**
 * The inactivity warning and the session timeout on Robolectric's clock: the session classes are
 * instrumented, so the inactivity timer reads that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralrinix.fps.session")
public class SessionTimeoutTest {

    @Test
    public void warnsThenEndsAnIdleSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sign-in comes before the screen is built, and the empty map adds no extra values to it.
        SignIn.as(context, "lee", new HashMap<>());
        ProfileStartNicknameActivity screen =
                Robolectric.buildActivity(ProfileStartNicknameActivity.class).setup().get();

        // The clock stops 10 s short of warningDelayMillis, so no dialog may show yet. The next 11
        // s put it 1 s past the delay, which is when the warning must be up.
        idle(AppConstants.warningDelayMillis - 10000);
        assertNull(dialog());
        idle(11000);
        assertEquals(screen.getString(R.string.session_warning_message), dialogText());

        // The tracker checks the idle time on the wall clock (java.util.Date), which Robolectric's
        // clock doesn't move: its last activity is set back as far as the timer's clock goes on.
        lastActivity(new Date(System.currentTimeMillis() - AppConstants.sessionTimeoutMillis));
        // Starting from warningDelayMillis + 1 s, this step ends at sessionTimeoutMillis + 1 s,
        // which is past the timeout and matches the aged timestamp.
        idle(AppConstants.sessionTimeoutMillis - AppConstants.warningDelayMillis);
        assertEquals(screen.getString(R.string.session_timeout_message), dialogText());
        // The token and the login flag are already cleared while the timeout dialog is still open.
        assertNull(AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertFalse(FpsUtils.isLoggedIn);
        answerDialog(R.id.btn_confirm);
        assertEquals(PINLoginActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /** Moves Robolectric's clock on, and lets the timer's thread (every 2 s) look at it. */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The 2.5 s wait is longer than the timer's 2 s period, so its thread reads the new clock
        // at least once before the main looper is drained again.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void lastActivity(Date date) throws ReflectiveOperationException {
        // The chain reads the static singleton (hence get(null)), then its tracker, then the
        // tracker's date. The singleton must already be set, because reading an instance field of
        // null throws. A renamed field fails with NoSuchFieldException.
        Field manager = SessionManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        Field tracker = SessionManager.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        Field last = SessionTracker.class.getDeclaredField("lastActivity");
        last.setAccessible(true);
        last.set(tracker.get(manager.get(null)), date);
    }
}
