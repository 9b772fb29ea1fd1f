/*
 * Runs the login, transaction PIN, PIN change, token refresh, logout and quit flows against two
 * local stubs: a PaymentServer for app data and an AuthServer holding one user with a password and
 * a PIN. Each flow opens PINLoginActivity with the extras its real caller passes and submits a
 * form to the WebView through Screens.signIn. It then checks the next started intent, the dialog
 * text, or the tokens held by the two auth state singletons. logIn leaves the session that a PIN
 * login leaves, and most tests start from it. claims() reads a token's contents for the claim
 * checks.
 */
package com.ralrinix.fps.login;

import static com.ralrinix.fps.Screens.answerDialog;
import static com.ralrinix.fps.Screens.dialogText;
import static com.ralrinix.fps.Screens.nextIntent;
import static com.ralrinix.fps.Screens.signIn;
import static com.ralrinix.fps.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.general.GeneralFinishAppActivity;
import com.ralrinix.fps.loadingpage.LoadingActivity;
import com.ralrinix.fps.pay.PayStatusActivity;
import com.ralrinix.fps.registration.RegForgetPINActivity;
import com.ralrinix.fps.stub.AuthServer;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.ProfileRoutes;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The Robolectric application, used for intents, preferences and the auth state singletons.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentServer server;
    private AuthServer auth;

    @Before
    public void startServers() throws Exception {
        server = new PaymentServer().start();
        auth = AuthServer.start();
        auth.addUser("wong", "secret", "123456");
        // Stored before any activity is built, so every screen here sees an already registered
        // device.
        PreferencesUtils.saveBoolean(context, "isRegistered", true);
    }

    @After
    public void stopServers() throws Exception {
        server.stop();
    }

    @Test
    public void logsInWithPin() throws Exception {
        // A plain login starts home, finishes the PIN page, and leaves a session token whose
        // PAYMENT_ALLOWED_IND claim is "Y".
        PINLoginActivity login = pinPage(new Intent(context, PINLoginActivity.class));
        signIn(login, "username=wong&pin=123456");
        Intent home = nextIntent();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("Y", claims(AuthStateManager.getInstance(context).getCurrentState()
                .getAccessToken()).get("PAYMENT_ALLOWED_IND"));
    }

    @Test
    public void authorisesATransactionWithPin() throws Exception {
        logIn();
        // Kept so the test can show that a transaction PIN leaves the session token unchanged.
        String session = AuthStateManager.getInstance(context).getCurrentState().getAccessToken();
        // As the payment's confirm screen opens it.
        PINLoginActivity pin = pinPage(new Intent(context, PINLoginActivity.class)
                .putExtra("SEND_MONEY_PIN_LOGIN_KEY", true)
                .putExtra("PIN_LOGIN_TRXID_KEY", "T1")
                .putExtra("PIN_LOGIN_RESOURCE_ID_KEY", "R1")
                .putExtra("PIN_LOGIN_TYPE_KEY", 1)
                .putExtra("PIN_LOIGN_SET_TITLE", R.string.pay_title));
        // With the send-money extras, the same PIN page yields a separate transaction token
        // instead of a new session.
        signIn(pin, "username=wong&pin=123456");

        Intent status = nextIntent();
        assertEquals(PayStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("T1", status.getStringExtra("PIN_LOGIN_CONFIRM_TRXID_KEY"));
        assertEquals("R1", status.getStringExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY"));
        // The transaction token lives in its own manager. Its mp claim names the purpose and its
        // rn claim carries the resource id from the intent.
        Claims transaction = claims(TransactionAuthStateManager.getInstance(context).getCurrentState()
                .getAccessToken());
        assertEquals("payment", transaction.get("mp"));
        assertEquals("R1", transaction.get("rn"));
        assertEquals(session,
                AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
    }

    @Test
    public void changesThePin() throws Exception {
        logIn();
        // As the settings screen opens it.
        PINLoginActivity pin = pinPage(new Intent(context, PINLoginActivity.class)
                .putExtra("PIN_LOGIN_TYPE_KEY", 3)
                .putExtra("PIN_LOIGN_SET_TITLE", R.string.profile_reset_pin));
        // Type 3 loads the PIN page with mp=changepin. The form also carries the new PIN, and on
        // success the page finishes with RESULT_OK and the stub records that PIN.
        assertTrue(shadowOf(webView(pin)).getLastLoadedUrl().contains("mp=changepin"));
        signIn(pin, "username=wong&pin=123456&newPin=246810");
        until(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("246810", auth.user("wong").pin);
    }

    @Test
    public void refreshesTheSessionToken() throws Exception {
        logIn();
        String before = AuthStateManager.getInstance(context).getCurrentState().getAccessToken();
        int requests = auth.tokenRequests();
        // The new token is issued more than a second after the old one, and token times count in
        // whole seconds, so the two tokens can differ as the last assertion requires.
        Thread.sleep(1100);
        // Loading refreshes the session once, which makes exactly one more token request, and then
        // finishes.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        until(loading::isFinishing);
        assertEquals(requests + 1, auth.tokenRequests());
        assertNotEquals(before,
                AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
    }

    @Test
    public void failedRefreshEndsTheSession() throws Exception {
        logIn();
        int requests = auth.tokenRequests();
        // In maintenance the stub refuses the one refresh request, and loading reports an expired
        // session instead of continuing.
        auth.maintenance = true;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(loading.getString(R.string.session_expired_message), dialogText());
        assertEquals(requests + 1, auth.tokenRequests());
    }

    @Test
    public void expiredSessionSendsNoRefresh() {
        // Logged in but with no stored token: loading reports the expired session without any
        // token request, and confirming returns to the PIN login and clears the flag.
        FpsUtils.isLoggedIn = true;
        int requests = auth.tokenRequests();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(loading.getString(R.string.session_expired_message), dialogText());
        assertEquals(requests, auth.tokenRequests());
        answerDialog(R.id.btn_confirm);
        assertEquals(PINLoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertFalse(FpsUtils.isLoggedIn);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        PINLoginActivity login = pinPage(new Intent(context, PINLoginActivity.class));
        // A wrong PIN gives the general error, resets the WebView to about:blank, stores no token
        // and starts nothing.
        signIn(login, "username=wong&pin=000000");
        assertEquals(login.getString(R.string.error_general), dialogText());
        assertEquals("about:blank", shadowOf(webView(login)).getLastLoadedUrl());
        assertNull(AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPinAnswerOpensTheResetThenAFreshPinPage() throws Exception {
        PINLoginActivity login = pinPage(new Intent(context, PINLoginActivity.class));
        // Kept so that the reloaded PIN page can be told apart from the first one.
        String firstPage = shadowOf(webView(login)).getLastLoadedUrl();
        // The forgetPin action opens the PIN reset for a result under request code 104.
        signIn(login, "action=forgetPin");
        ShadowActivity.IntentForResult reset = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegForgetPINActivity.class.getName(),
                reset.intent.getComponent().getClassName());
        assertEquals(104, reset.requestCode);

        // Leaving the reset without finishing it comes back to a new PIN page.
        shadowOf(login).receiveResult(reset.intent, Activity.RESULT_CANCELED, null);
        // After a cancelled reset, the page loads a new https address. The null check covers the
        // moment before anything is loaded.
        until(() -> shadowOf(webView(login)).getLastLoadedUrl() != null
                && shadowOf(webView(login)).getLastLoadedUrl().startsWith("https:")
                && !shadowOf(webView(login)).getLastLoadedUrl().equals(firstPage));
    }

    @Test
    public void logsOut() throws Exception {
        logIn();
        // A user who has set a nickname, so that home asks for none.
        ProfileRoutes.profile(server, "wong").addProperty("nickname", "Wong");
        // setup() runs home through resume. The wait that follows keeps the logout from
        // overlapping home's own background loading.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user logs out once home has loaded (its token refreshes, profile and push token).
        until(() -> ((TextView) home.findViewById(R.id.lblUserName)).getText()
                .toString().equals("Wong") && ProfileRoutes.profile(server, "wong").has("pushToken"));
        home.findViewById(R.id.btnLogout).performClick();
        assertEquals(home.getString(R.string.home_alert_logout_message), dialogText());
        answerDialog(R.id.btn_confirm);

        // Logout returns to the PIN login with no access token and the login flag cleared.
        assertEquals(PINLoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull(AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertFalse(FpsUtils.isLoggedIn);
    }

    @Test
    public void quitsTheApp() {
        // Signs in directly, because quitting needs only a stored session and no PIN page.
        logInWithoutPage();
        SecurityManager system = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException, so
        // the exit can be observed without stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Robolectric.buildActivity(GeneralFinishAppActivity.class).setup();
            throw new AssertionError("the app did not quit");
        } catch (RuntimeException quit) {
            Throwable exit = quit;
            while (!(exit instanceof SecurityException)) {
                exit = exit.getCause();
            }
            // An exit status of 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The earlier manager is restored in finally, so later tests run without the exit
            // check.
            System.setSecurityManager(system);
        }
        // Quitting also clears the session token and the login flag.
        assertNull(AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertFalse(FpsUtils.isLoggedIn);
    }

    /** A PIN login through the PIN page, leaving the session the home screen would start with. */
    private void logIn() throws Exception {
        // nextIntent removes the home intent from the queue, so a test's own nextIntent sees the
        // next intent after login. The flag is set as home would set it.
        signIn(pinPage(new Intent(context, PINLoginActivity.class)), "username=wong&pin=123456");
        nextIntent();
        FpsUtils.isLoggedIn = true;
    }

    private void logInWithoutPage() {
        // Stores a session with no claims. The assertion confirms a token exists, so the quit
        // test's later null check shows that quitting removed it.
        SignIn.as(context, "wong", new HashMap<>());
        assertNotNull(AuthStateManager.getInstance(context).getCurrentState().getAccessToken());
    }

    private static PINLoginActivity pinPage(Intent intent) {
        // setup() runs through resume, so the WebView exists and has loaded the first PIN page
        // before the test reads it.
        return Robolectric.buildActivity(PINLoginActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The claims of a token; the signature is the sign-in server's business. */
    private static Claims claims(String token) {
        // Cutting the string just after the last dot drops the signature part and keeps header and
        // payload, a form parseClaimsJwt reads as a token without a signature.
        return Jwts.parser().parseClaimsJwt(token.substring(0, token.lastIndexOf('.') + 1))
                .getBody();
    }
}
