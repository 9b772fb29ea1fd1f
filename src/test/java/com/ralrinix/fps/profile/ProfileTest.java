/*
 * Drives the profile and settings screens under Robolectric against a stub payment server,
 * checking what they show and what they send back. Each test starts a new stub server and clears
 * the session. It then signs in as one user and holds that user's profile JSON from the stub, so a
 * test can seed fields before a screen loads and read back what a screen wrote. Screens are built
 * with Robolectric and clicked, and helper waits idle until asynchronous loads land. The screens
 * they start are read from the activity shadow's started-intent queue.
 */
package com.ralrinix.fps.profile;

import static com.ralrinix.fps.home.HomeTest.dialog;
import static com.ralrinix.fps.home.HomeTest.idleUntil;
import static com.ralrinix.fps.home.HomeTest.started;
import static com.ralrinix.fps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.help.HelpTutorialActivity;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.ProfileRoutes;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Locale;

/** Profile and settings: the profile's details, the settings rows, nickname, language, terms. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private PaymentServer server;
    private Application app;
    /**
     * Tests read server-side changes through this object, such as the nickname after a refused
     * edit or the lang field after a language change, so it reflects what the stub holds.
     */
    private JsonObject profile;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        app = RuntimeEnvironment.getApplication();
        // Runs before SignIn.as so each test starts from a new session and not one left by an
        // earlier test in the same process.
        FpsUtils.clearSession(app);
        SignIn.as(app, "alice", new HashMap<>());
        profile = ProfileRoutes.profile(server, "alice");
        // Every test starts with this nickname on the server; the nickname test checks it is still
        // there after a refused input.
        profile.addProperty("nickname", "Alice");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theProfileShowsItsDetails() {
        // Fields are seeded before the activity is created, because the screen fetches the profile
        // when it starts.
        profile.addProperty("mobileNo", "+852-91234567");
        profile.addProperty("regTime", "2026-01-02T03:04:05");
        profile.addProperty("lastLoginTime", "2026-12-01T10:20:30");
        Activity activity = Robolectric.setupActivity(ProfileActivity.class);
        // The profile load is asynchronous; currentUser becoming non-null is taken as the sign
        // that it has finished and the labels are filled.
        idleUntil(() -> FpsUtils.currentUser != null);
        assertEquals("Alice", text(activity, R.id.lblNickName));
        assertEquals("+852-91234567", text(activity, R.id.lblMobileNum));
        // Timestamps are shown to the minute, with a space in place of the T and the seconds
        // dropped.
        assertEquals("2026-01-02 03:04", text(activity, R.id.lblRegTime));
        assertEquals("2026-12-01 10:20", text(activity, R.id.lblLastLogin));
    }

    @Test
    public void eachSettingsRowOpensItsScreenAndAPinChangeIsConfirmed() {
        Activity activity = Robolectric.setupActivity(ProfileSettingActivity.class);
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i].
        int[] rows = {R.id.rl_language, R.id.rl_profile, R.id.rl_nick_name, R.id.rl_reg};
        Class<?>[] screens = {ProfileLangActivity.class, ProfileActivity.class,
                ProfileEditNameActivity.class, RegAmendmentActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each click is checked before the next, so every row is matched to its own started
            // screen.
            assertEquals(screens[i].getName(), started(activity));
        }
        activity.findViewById(R.id.rl_reset).performClick();
        Intent pin = shadowOf(activity).getNextStartedActivity();
        assertEquals(PINLoginActivity.class.getName(), pin.getComponent().getClassName());
        // The PIN screen opens in mode 3, and pinResetPending is raised before any result comes
        // back.
        assertEquals(3, pin.getIntExtra("PIN_LOGIN_TYPE_KEY", 0));
        assertTrue(FpsUtils.pinResetPending);
        // The success dialog must not appear until the PIN screen returns RESULT_OK, which the
        // next line feeds back.
        assertNull(dialog(app.getString(R.string.profile_change_pin_success)));
        shadowOf(activity).receiveResult(pin, Activity.RESULT_OK, null);
        assertNotNull(dialog(app.getString(R.string.profile_change_pin_success)));
    }

    @Test
    public void theNicknameChangesAndAnEmptyOneIsRefused() throws Exception {
        FpsUtils.currentUser = new UserProfile();
        Activity activity = Robolectric.setupActivity(ProfileEditNameActivity.class);
        EditText name = activity.findViewById(R.id.etNickName);
        // Input made only of spaces counts as empty.
        name.setText("   ");
        activity.findViewById(R.id.btnNext).performClick();
        assertNotNull(dialog(app.getString(R.string.error_input_nickname)));
        // The sleep and looper idle give any request the refused click might have sent time to
        // reach the stub before the server's nickname is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", profile.get("nickname").getAsString());

        activity.findViewById(R.id.lblDemo).performClick();
        assertEquals(HelpTutorialActivity.class.getName(), started(activity));

        name.setText("Bobby");
        activity.findViewById(R.id.btnNext).performClick();
        // A successful save finishes the screen and starts MainActivity. Masking the flags checks
        // the CLEAR_TASK bit whatever other flags are set.
        idleUntil(activity::isFinishing);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("Bobby", FpsUtils.currentUser.getNickname());

        // The next profile load shows it.
        FpsUtils.currentUser = null;
        // With currentUser cleared, this screen must fetch the profile again, so the shown name
        // proves the save reached the stub.
        Activity details = Robolectric.setupActivity(ProfileActivity.class);
        idleUntil(() -> FpsUtils.currentUser != null);
        assertEquals("Bobby", text(details, R.id.lblNickName));
    }

    @Test
    public void theLanguageChangesHereAndOnTheServer() {
        // Starting from English makes the pick at position 1 a real change.
        LocaleUtils.setLanguage(app, "en");
        Activity activity = Robolectric.setupActivity(ProfileLangActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Position 1 is the Traditional Chinese row. It is saved locally as "tc", sent to the
        // server as "zh_HK" and applied as the zh-HK locale.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The server update is asynchronous. Waiting for the lang field means the screen has
        // already finished when it is checked.
        idleUntil(() -> profile.has("lang"));
        assertTrue(activity.isFinishing());
        assertEquals("tc", LocaleUtils.getSavedLanguage(app));
        assertEquals("zh_HK", profile.get("lang").getAsString());
        assertEquals(new Locale("zh", "HK"), app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void theTermsAreAcceptedOnlyOnceReadAndTicked() {
        // The latest terms version is seeded as "3". Accepting copies it to
        // TERM_CONDITION_VERSION, and the default "1" in the read makes an unsaved value fail the
        // check.
        PreferencesUtils.saveString(app, "TERM_CONDITION_VERSION_LASTEST", "3");
        Activity activity = Robolectric.setupActivity(ProfileTermConditionActivity.class);
        WebView page = activity.findViewById(R.id.wvTerm);
        CheckBox accept = activity.findViewById(R.id.cbAcceptTerm);
        // The terms page is loaded into the web view as soon as the screen opens.
        assertEquals("https://www.bank.example/tch/main/internet-privacy-policy.jsp",
                shadowOf(page).getLastLoadedUrl());

        accept.setChecked(true);
        // Ticking before the page has loaded is undone, and a dialog says the terms must be read
        // first.
        assertFalse(accept.isChecked());
        assertNotNull(dialog(app.getString(R.string.error_reg_read_tc)));
        // The web engine reports the page loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Once the page has loaded, Next without the tick is refused with a different message and
        // the screen stays open.
        activity.findViewById(R.id.btnNext).performClick();
        assertNotNull(dialog(app.getString(R.string.error_reg_accept_tc)));
        assertFalse(activity.isFinishing());

        // The same tick is now kept, and Next accepts the terms and finishes the screen.
        accept.setChecked(true);
        activity.findViewById(R.id.btnNext).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("3", PreferencesUtils.getString(app, "TERM_CONDITION_VERSION", "1"));
    }
}
