/*
 * Drives the registration screens under Robolectric against a stub payment server and a stub auth
 * server that holds one user. Tests walk the screens in order (start, language, terms, bank
 * sign-in, token, success, first nickname). They use the Screens helpers to click, wait for and
 * pick up each newly started screen, then check both what the screens show and what reached the
 * stubs. The amendment and forgotten-PIN tests run the shared register helper first, because both
 * start from a registered device. readToTheEnd and lastSignInPage stand in for the web views'
 * callbacks and for reading the page they loaded.
 */
package com.ralrinix.fps.registration;

import static com.ralrinix.fps.Screens.answerDialog;
import static com.ralrinix.fps.Screens.dialogText;
import static com.ralrinix.fps.Screens.next;
import static com.ralrinix.fps.Screens.nextIntent;
import static com.ralrinix.fps.Screens.signIn;
import static com.ralrinix.fps.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.custom.TouchWebView;
import com.ralrinix.fps.profile.ProfileStartNicknameActivity;
import com.ralrinix.fps.stub.AuthServer;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.ProfileRoutes;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private PaymentServer server;
    /**
     * Holds the user the sign-in tests log in as. Tests switch its maintenance flag and read back
     * the pin it stores.
     */
    private AuthServer auth;

    @Before
    public void startServers() throws Exception {
        server = new PaymentServer().start();
        auth = AuthServer.start();
        // The forgotten-PIN test later reads this user's pin field to see the new value stored.
        auth.addUser("chan", "secret", "123456");
    }

    @After
    public void stopServers() throws Exception {
        server.stop();
    }

    @Test
    public void languageChoiceChangesTheAppsLanguageAndIsKept() throws Exception {
        ActivityController<RegStartActivity> screen =
                Robolectric.buildActivity(RegStartActivity.class).setup();
        RegStartActivity start = screen.get();
        // On a fresh start the English row, 0, is marked, and row 1 is picked.
        pickLanguage(start, 0, 1);

        assertEquals("tc", LocaleUtils.getSavedLanguage(start));
        assertEquals(new Locale("zh", "HK"),
                RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        assertEquals("zh_HK", LocaleUtils.getRegionCode(start));
        // The launch settings were fetched before the choice was applied, and again after it.
        assertTrue(server.takeRequest().getPath().endsWith("authz/p/versionCheck"));
        assertTrue(server.takeRequest().getPath().endsWith("authz/p/versionCheck"));
        // Back on the start screen, and on the screens opened from now on, the texts are Chinese.
        screen.pause().resume();
        // Pausing and resuming makes the start screen redraw, so its labels are read in the new
        // language.
        assertEquals("繁體中文 開始登記", Screens.texts(start.getWindow().getDecorView(),
                R.id.lblLanguage, R.id.btnNext));
        // A newly built screen uses the chosen language as well.
        RegTermActivity terms = Robolectric.buildActivity(RegTermActivity.class).setup().get();
        assertEquals("我已閱讀並接受條款及細則", Screens.text(terms, R.id.cbAcceptTerm));

        // The choice is kept: the language screen marks it, and English brings English back.
        pickLanguage(start, 1, 0);
        // Row 1 is now the marked one, and picking row 0 brings English back.
        screen.pause().resume();
        assertEquals("English Start registration", Screens.texts(start.getWindow().getDecorView(),
                R.id.lblLanguage, R.id.btnNext));
    }

    /**
     * Opens the language screen from the start screen, checks that the saved language's row is
     * marked, and picks the language at that row.
     */
    private static void pickLanguage(RegStartActivity start, int marked, int row) {
        // Clicking the language label starts the language screen. Its intent is taken from the
        // queue and used to build the screen, as the system would.
        start.findViewById(R.id.lblLanguage).performClick();
        Intent intent = nextIntent();
        assertEquals(RegLanguageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RegLanguageActivity> languages =
                Robolectric.buildActivity(RegLanguageActivity.class, intent).setup();
        RecyclerView list = languages.get().findViewById(R.id.recyclerView);
        // The list is filled asynchronously; waiting for its three rows keeps getChildAt from
        // returning null.
        until(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE,
                list.getChildAt(marked).findViewById(R.id.imgSelect).getVisibility());
        list.getChildAt(row).performClick();
        // Picking a row applies the choice and then finishes the screen.
        until(languages.get()::isFinishing);
        // As on a phone, the finished screen goes, and its view model's last request with it.
        languages.pause().stop().destroy();
    }

    @Test
    public void registersTheDevice() throws Exception {
        // Runs the whole flow from the start screen, unlike the other tests, which open later
        // screens directly.
        RegStartActivity start = Robolectric.buildActivity(RegStartActivity.class).setup().get();
        start.findViewById(R.id.btnNext).performClick();
        RegTermActivity terms = next(RegTermActivity.class);
        // The checkbox is refused until the terms have been shown to the end, so this comes before
        // the tick.
        readToTheEnd(terms);
        terms.findViewById(R.id.cbAcceptTerm).performClick();
        terms.findViewById(R.id.btnNext).performClick();
        // Continues from the bank sign-in through the token, success and nickname screens to home.
        register(next(RegINBLoginActivity.class), "Tai Man");
        // The server addresses this phone's notifications with its instance ID's token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                ProfileRoutes.profile(server, "chan").get("pushToken").getAsString());
    }

    @Test
    public void amendsTheRegistration() throws Exception {
        // Amendment starts from a registered device with a nickname already set.
        register(Robolectric.buildActivity(RegINBLoginActivity.class).setup().get(), "Tai Man");
        // The intent carries the registration type that the amendment screen reads. It is built by
        // hand here, not taken from the settings screen.
        Intent settings = new Intent(RuntimeEnvironment.getApplication(),
                RegAmendmentActivity.class).putExtra("PROFILE_REG_TYPE", "PROFILE_REG_TYPE_RESET");
        RegAmendmentActivity amend = Robolectric.buildActivity(RegAmendmentActivity.class, settings)
                .setup().get();

        // The device's login code names the user to the bank's page, which fills it in.
        signIn(amend, "password=secret");
        // Only the password is submitted, because the user name arrives through login_hint.
        // rc=amend marks the kind of request on the sign-in page.
        assertTrue(lastSignInPage(amend).contains("login_hint=chan"));
        assertTrue(lastSignInPage(amend).contains("rc=amend"));
        // next picks up each started screen in turn: the token screen first, then success.
        next(RegTokenActivity.class);
        RegSuccessActivity success = next(RegSuccessActivity.class);
        success.findViewById(R.id.btnNext).performClick();
        // Unlike the first registration, success leads straight home with no nickname step.
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void resetsAForgottenPin() throws Exception {
        register(Robolectric.buildActivity(RegINBLoginActivity.class).setup().get(), "Tai Man");
        // As the PIN page's "forgot PIN" answer opens it.
        Intent forgot = new Intent(RuntimeEnvironment.getApplication(), RegForgetPINActivity.class)
                .putExtra("PIN_LOIGN_FORGET_PIN", true);
        RegForgetPINActivity reset = Robolectric.buildActivity(RegForgetPINActivity.class, forgot)
                .setup().get();

        // The new PIN is posted together with the password, and the last assertion checks that the
        // auth stub stored it.
        signIn(reset, "password=secret&newPin=654321");
        // rc=forgetPin marks this sign-in as a PIN reset.
        assertTrue(lastSignInPage(reset).contains("rc=forgetPin"));
        next(RegTokenActivity.class);
        RegSuccessActivity success = next(RegSuccessActivity.class);
        success.findViewById(R.id.btnNext).performClick();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals("654321", auth.user("chan").pin);
    }

    @Test
    public void termsMustBeReadToTheEndAndAccepted() {
        RegTermActivity terms = Robolectric.buildActivity(RegTermActivity.class).setup().get();
        CheckBox accept = terms.findViewById(R.id.cbAcceptTerm);
        // Ticking before reading shows an error and leaves the box unchecked. The dialog is
        // confirmed so it does not hide the next check.
        accept.performClick();
        assertEquals(terms.getString(R.string.error_reg_read_tc), dialogText());
        assertFalse(accept.isChecked());
        answerDialog(R.id.btn_confirm);

        readToTheEnd(terms);
        // After reading but without ticking, Next shows the accept error. No screen is started,
        // and the terms screen stays open.
        terms.findViewById(R.id.btnNext).performClick();
        assertEquals(terms.getString(R.string.error_reg_accept_tc), dialogText());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertFalse(terms.isFinishing());
    }

    @Test
    public void blankNicknameIsRefused() throws Exception {
        // Signing in directly gives the nickname screen a session without walking through
        // registration.
        SignIn.as(RuntimeEnvironment.getApplication(), "chan", new HashMap<>());
        ProfileStartNicknameActivity nickname =
                Robolectric.buildActivity(ProfileStartNicknameActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.etNickName)).setText("   ");
        nickname.findViewById(R.id.btnNext).performClick();
        assertEquals(nickname.getString(R.string.error_input_nickname), dialogText());
        // The app's started-activity queue stays empty, so the refusal leads nowhere.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signInErrorsAreShown() throws Exception {
        RegINBLoginActivity login = Robolectric.buildActivity(RegINBLoginActivity.class).setup()
                .get();
        signIn(login, "username=chan&password=wrong");
        // The auth stub's own message is shown word for word.
        assertEquals("The user name or password is incorrect.", dialogText());
        answerDialog(R.id.btn_confirm);

        // An error code without a text of its own is shown with the app's error_code_ text.
        auth.maintenance = true;
        // A new login screen signs in while the stub is in maintenance mode.
        login = Robolectric.buildActivity(RegINBLoginActivity.class).setup().get();
        signIn(login, "username=chan&password=secret");
        assertEquals(login.getString(R.string.error_code_MS0006), dialogText());
        answerDialog(R.id.btn_confirm);
        // Confirming this error closes the login screen as well as the dialog.
        assertTrue(login.isFinishing());
    }

    /** The bank sign-in, the device registration and the first nickname, up to the home screen. */
    private void register(RegINBLoginActivity login, String name) throws Exception {
        signIn(login, "username=chan&password=secret");
        next(RegTokenActivity.class);
        RegSuccessActivity success = next(RegSuccessActivity.class);
        // The isRegistered flag is already saved by the time the success screen shows.
        assertTrue(PreferencesUtils.getBoolean(success, "isRegistered", false));
        success.findViewById(R.id.btnNext).performClick();

        ProfileStartNicknameActivity nickname = next(ProfileStartNicknameActivity.class);
        ((EditText) nickname.findViewById(R.id.etNickName)).setText(name);
        nickname.findViewById(R.id.btnNext).performClick();
        // Saving the first nickname leads to the home screen.
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /** The terms' web view tells the screen the terms have been shown to their end. */
    private static void readToTheEnd(RegTermActivity terms) {
        ((TouchWebView.ScrollEndListener) terms.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentLayout)).onScrolledToEnd();
    }

    /**
     * Returns the URL last loaded into the screen's webView, which is the sign-in page together
     * with its query parameters.
     */
    private static String lastSignInPage(android.app.Activity activity) {
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView))
                .getLastLoadedUrl();
    }
}
