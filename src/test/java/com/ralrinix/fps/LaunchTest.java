/*
 * Runs the launch screen against a PaymentServer started for each test and checks where it sends
 * the user. The cases are a digest-mismatch dialog that finishes the activity, registration for a
 * new device, PIN login or the newer terms for a registered one, an optional or forced upgrade
 * dialog, and a no-network message. setUp starts the server before building the activity, because
 * building it runs the launch at once and shows the digest dialog. checkVersion then reruns the
 * steps after that check through the activity's LaunchViewModel, and polls until a screen is
 * started or a different dialog appears.
 */
package com.ralrinix.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.viewmodel.LaunchViewModel;
import com.ralrinix.fps.profile.ProfileTermConditionActivity;
import com.ralrinix.fps.registration.RegStartActivity;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server with default
     * settings that the test may change before calling checkVersion.
     */
    private PaymentServer server;
    private LaunchActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        // A static flag, so a value left by an earlier test in the same JVM would otherwise stay;
        // it is reset before the activity is built.
        FpsUtils.upgradeDeferred = false;
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Moves the main looper's clock on 1100 ms, so anything posted with a delay of up to 1.1 s
     * runs too.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Gives null for a hidden or gone view, which lets the forced-upgrade test check that the
     * cancel button is absent; the id must name a TextView, since the view is cast.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The launch screen's steps after the digest check, run as its observer sees them. */
    private Intent checkVersion() throws InterruptedException {
        // Uses the activity's own view model instance, so the activity's observer reacts to the
        // result just as it does in the app.
        ViewModelProviders.of(activity).get(LaunchViewModel.class).fetchLaunchConfig();
        // Up to 100 rounds of 1.1 s looper time plus a real 20 ms sleep; the sleep gives the
        // server's HTTP answer, produced on another thread, time to arrive between rounds.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            Dialog dialog = Screens.dialog();
            // The digest dialog from setUp stays shown in every test, so only a dialog with
            // another message counts; an upgrade or no-network dialog ends the loop with nothing
            // started, and the method then gives null.
            if (next != null || (dialog != null
                    && !text(dialog, R.id.lblMessage).equals(
                            activity.getString(R.string.error_not_match_md5)))) {
                // getNextStartedActivity consumes the intent, so a second call in the same test
                // sees only screens started after the first.
                return shadowOf(activity).getNextStartedActivity();
            }
            Thread.sleep(20);
        }
        // Null after all rounds: neither a screen nor another dialog appeared.
        return null;
    }

    @Test
    public void digestMismatchStopsTheLaunchAndCloses() {
        // Only the launch from setUp has run; a request count of zero shows the mismatch stops the
        // launch before anything reaches the server.
        idle();
        Dialog dialog = Screens.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_not_match_md5), text(dialog, R.id.lblMessage));
        assertEquals(0, server.requestCount());
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upToDateUnregisteredDeviceGoesToRegistration() throws Exception {
        Intent next = checkVersion();
        assertEquals(RegStartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredDeviceGoesToPinLoginOrNewerTerms() throws Exception {
        // Saved before the check, so routing reads the device as registered and picks PIN login.
        PreferencesUtils.saveBoolean(activity, "isRegistered", true);
        assertEquals(PINLoginActivity.class.getName(),
                checkVersion().getComponent().getClassName());

        // Raising the server's terms version to 2 turns the second check to the terms screen, and
        // the version is saved as the string "2" under the preference key.
        server.tcVersion = 2;
        assertEquals(ProfileTermConditionActivity.class.getName(),
                checkVersion().getComponent().getClassName());
        assertEquals("2", PreferencesUtils.getString(activity,
                "TERM_CONDITION_VERSION_LASTEST", null));
    }

    @Test
    public void optionalUpgradeCanBeLeftForLater() throws Exception {
        // A latest version of 54 with the default prompt setting shows an upgrade dialog and
        // starts nothing; its cancel button, labelled for later, lets routing go on to
        // registration.
        server.latestVersion = 54;
        assertNull(checkVersion());
        Dialog dialog = Screens.dialog();
        assertEquals(activity.getString(R.string.checking_upgrade_later), text(dialog, R.id.btn_cancel));
        dialog.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals(RegStartActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeOfNewerVersionRoutesOn() throws Exception {
        server.latestVersion = 54;
        // With promptUpgrade off, the same newer version is only noted, and routing goes on with
        // no dialog.
        server.promptUpgrade = false;
        assertEquals(RegStartActivity.class.getName(),
                checkVersion().getComponent().getClassName());
    }

    @Test
    public void forcedUpgradeOnlyOpensTheStoreLink() throws Exception {
        // First pass raises the minimum to 54; second pass lists 53 as withdrawn while the minimum
        // is 53, as set at the end of the first pass. Both must give a dialog without cancel,
        // whose confirm opens the server's store link and finishes the activity.
        for (boolean withdrawn : new boolean[] {false, true}) {
            if (withdrawn) {
                server.withdrawnVersions.add(53);
            } else {
                server.minimumVersion = 54;
            }
            assertNull(checkVersion());
            Dialog dialog = Screens.dialog();
            assertNull(text(dialog, R.id.btn_cancel));
            dialog.findViewById(R.id.btn_confirm).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(server.mobileLink, store.getDataString());
            assertTrue(activity.isFinishing());
            // The finished activity is replaced by a freshly launched one, so the second pass
            // starts from a new launch.
            activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            server.minimumVersion = 53;
        }
    }

    @Test
    public void unreachableServerWithoutNetworkShowsNoNetwork() throws Exception {
        // With the server stopped the request fails, and with no active network the dialog must
        // carry the no-network message.
        server.stop();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(checkVersion());
        assertNotNull(Screens.dialog());
        assertEquals(activity.getString(R.string.error_no_network),
                text(Screens.dialog(), R.id.lblMessage));
    }
}
