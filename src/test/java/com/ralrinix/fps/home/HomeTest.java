/*
 * Exercises MainActivity against a local PaymentServer stub. setUp starts the server and resets
 * the static session flags in FpsUtils. home() seeds the profile, signs in with the given claims
 * and runs the activity until its settings have loaded. The tests then read views, shown dialogs
 * and started intents. The static helpers idleUntil, dialog and started are also used by the help
 * tests. FpsUtils keeps its state in static fields, so every test relies on setUp resetting them
 * before an activity is built.
 */
package com.ralrinix.fps.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.edda.EDDAHoneActivity;
import com.ralrinix.fps.help.HelpActivity;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.messagecentre.MessageCentreActivity;
import com.ralrinix.fps.pay.PaySelectContactActivity;
import com.ralrinix.fps.profile.ProfileActivity;
import com.ralrinix.fps.profile.ProfileSettingActivity;
import com.ralrinix.fps.profile.ProfileStartNicknameActivity;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.remit.EmqListActivity;
import com.ralrinix.fps.requestmoney.PersonalQRCodeActivity;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.ProfileRoutes;
import com.ralrinix.fps.tranbank.TranbankAddAccActivity;
import com.ralrinix.fps.transaction.TransactionListActivity;
import com.ralrinix.fps.utils.FpsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The home screen after the PIN login: the profile it loads, the push token, the drawer and the
 * rules that the session token's claims set.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A new stub per test, started in setUp and stopped in tearDown, so profiles and messages
     * seeded by one test do not reach the next.
     */
    private PaymentServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        app = RuntimeEnvironment.getApplication();
        // These are static fields, so they are set here to the state every test assumes: an active
        // addressing and no pending PIN reset. Otherwise values from an earlier test would remain.
        FpsUtils.clearSession(app);
        FpsUtils.activeHkiclAcc = true;
        FpsUtils.pinResetPending = false;
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so the stub is always stopped.
        server.stop();
    }

    /** Signs in with the claims ("Y" each) and opens home as the PIN login leaves it. */
    private MainActivity home(String nickname, String... claims) {
        // Seeded before the activity exists, so home's first profile load sees this nickname; an
        // empty one sends home to the nickname set-up.
        ProfileRoutes.profile(server, "alice").addProperty("nickname", nickname);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create();
        // Any activity that onCreate started before the sign-in is dropped, so later reads of
        // started intents see only what follows resume.
        shadowOf(controller.get()).clearNextStartedActivities();
        Map<String, Object> map = new HashMap<>();
        for (String claim : claims) {
            map.put(claim, "Y");
        }
        // Each claim goes into the session token as "Y"; claims that are not listed are simply
        // absent.
        SignIn.as(app, "alice", map);
        FpsUtils.isLoggedIn = false;
        MainActivity activity = controller.start().resume().visible().get();
        // Also stops when the activity is finishing, so a home that leaves early, as with an empty
        // nickname, does not keep the wait running.
        idleUntil(() -> FpsUtils.settingsLoaded || activity.isFinishing());
        return activity;
    }

    /**
     * Waits for the condition through Screens.await, then runs everything queued on the main
     * looper, so work posted back to the UI reaches the views before the test asserts.
     */
    public static void idleUntil(BooleanSupplier done) {
        Screens.await(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog with this message, or null. */
    public static Dialog dialog(String message) {
        // getShownDialogs also lists dialogs that were later dismissed, hence the isShowing check.
        // Dialogs without a lblMessage view give null and are skipped. contentEquals compares with
        // any CharSequence, including styled text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.lblMessage);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    public static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started. The intent is removed from the queue, so consecutive
        // calls return consecutive starts.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheProfileAndSendsThePushToken() {
        // One unread message addressed to this user, plus a known last-login time, are seeded
        // before home loads.
        ProfileRoutes.profile(server, "alice").addProperty("lastLoginTime", "2026-12-01T10:20:30");
        JsonObject message = new JsonObject();
        message.addProperty("user", "alice");
        message.addProperty("readOrNotStatus", false);
        server.messages.add(message);
        MainActivity activity = home("Alice");

        assertEquals("Alice", ((TextView) activity.findViewById(R.id.lblUserName)).getText().toString());
        // The stored time is shown reformatted: the T becomes a space and the seconds are dropped,
        // so 10:20:30 shows as 10:20.
        assertEquals(app.getString(R.string.home_last_login) + " 2026-12-01 10:20",
                ((TextView) activity.findViewById(R.id.txtMarquee)).getText().toString());
        ImageView mail = activity.findViewById(R.id.imgMail);
        // An unread message switches the mail icon to notice_on.
        assertEquals(R.drawable.notice_on, shadowOf(mail.getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.btnRequest).isEnabled());
        // This login is the last login that the next one shows.
        assertFalse(ProfileRoutes.profile(server, "alice").get("lastLoginTime").getAsString()
                .startsWith("2026-12-01"));

        // The phone's instance ID hands its token to home, which sends it on.
        idleUntil(() -> ProfileRoutes.profile(server, "alice").has("pushToken"));
        // The value the server stored must equal the instance ID's current token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                ProfileRoutes.profile(server, "alice").get("pushToken").getAsString());
    }

    @Test
    public void theContactPhotoLookupKeepsTheMobileNumberOutOfTheLog() throws Exception {
        // The profile's mobile number as the server sends it: encrypted under the genId.
        byte[] iv = new byte[12];
        // Builds the payload as the profile carries it. The AES-256 key is the SHA-256 hash of the
        // genId, GCM uses a 128-bit tag, and the stored bytes are the 12 IV bytes followed by the
        // ciphertext with its tag, Base64-encoded.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest("g1".getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("91234567".getBytes(StandardCharsets.UTF_8));
        // copyOf extends the IV array to the full length, and the sealed bytes are then copied in
        // right after the 12 IV bytes.
        byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        ProfileRoutes.profile(server, "alice").addProperty("genId", "g1");
        ProfileRoutes.profile(server, "alice").addProperty("encryptedMobileNo",
                Base64.getEncoder().encodeToString(data));
        MainActivity activity = home("Alice");
        // Waits until home has taken the genId as its key, so the lookup below runs with the
        // number decryptable.
        idleUntil(() -> "g1".equals(FpsUtils.mobileNoKey));

        FpsUtils.getContactPhotoUri(activity, true);
        // ShadowLog holds every line logged since the test began, so lines from home's loading are
        // checked as well as the lookup's. String.valueOf keeps a null message from throwing.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("91234567"));
        }
    }

    @Test
    public void eachDrawerButtonOpensItsScreen() {
        // Pay, eDDA and remittance claims are all on, so none of their buttons stops at a refusal
        // dialog.
        MainActivity activity = home("Alice", "PAYMENT_ALLOWED_IND", "EDDA_ALLOWED_IND",
                "EMQ_ALLOWED_IND");
        // Parallel arrays: buttons[i] must open screens[i]. The mail icon and the menu message
        // button both reach the message centre, and both pay buttons reach the contact selection.
        // started() removes each intent, so a click that starts nothing gives null and fails the
        // comparison.
        int[] buttons = {R.id.btnMenuPay, R.id.btnMenuRequest, R.id.btnMenueDDA, R.id.btnMenuTD,
                R.id.btnMenuMessage, R.id.btnMenuSetting, R.id.btnMenuHelp, R.id.btnTranBank,
                R.id.btnRemit, R.id.mailContainer, R.id.imgPhoto, R.id.btnPay};
        Class<?>[] screens = {PaySelectContactActivity.class, PersonalQRCodeActivity.class,
                EDDAHoneActivity.class, TransactionListActivity.class, MessageCentreActivity.class,
                ProfileSettingActivity.class, HelpActivity.class, TranbankAddAccActivity.class,
                EmqListActivity.class, MessageCentreActivity.class, ProfileActivity.class,
                PaySelectContactActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(activity));
        }

        // Logout asks first. Confirming it finishes home, starts the PIN login and clears the
        // access token.
        activity.findViewById(R.id.btnLogout).performClick();
        dialog(app.getString(R.string.home_alert_logout_message)).findViewById(R.id.btn_confirm)
                .performClick();
        idleUntil(activity::isFinishing);
        assertEquals(PINLoginActivity.class.getName(), started(activity));
        assertNull(AuthStateManager.getInstance(app).getCurrentState().getAccessToken());
    }

    @Test
    public void aFeatureWhoseClaimIsOffCannotBeOpened() {
        // Only the eDDA claim is on, so pay (both buttons) and remittance show their cancelled
        // dialog and start nothing.
        MainActivity activity = home("Alice", "EDDA_ALLOWED_IND");
        int[] buttons = {R.id.btnPay, R.id.btnMenuPay, R.id.btnRemit};
        int[] texts = {R.string.error_payment_cancelled, R.string.error_payment_cancelled,
                R.string.error_emq_cancelled};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertNull(started(activity));
            // Each dialog is confirmed before the next click; otherwise dialog() could return the
            // earlier payment dialog, which has the same text.
            dialog(app.getString(texts[i])).findViewById(R.id.btn_confirm).performClick();
        }
        activity.findViewById(R.id.btnMenueDDA).performClick();
        assertEquals(EDDAHoneActivity.class.getName(), started(activity));
        // Without the PIN-change claim, no HO1015 dialog appears.
        assertNull(dialog(app.getString(R.string.error_code_HO1015)));
    }

    @Test
    public void thePinChangeClaimPromptsAPinChange() {
        // The pinchangeind claim raises the HO1015 dialog, and confirming it opens the PIN login
        // with type 3, the type the PIN change flow uses.
        MainActivity activity = home("Alice", "pinchangeind");
        dialog(app.getString(R.string.error_code_HO1015)).findViewById(R.id.btn_confirm).performClick();
        Intent pin = shadowOf(activity).getNextStartedActivity();
        assertEquals(PINLoginActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(3, pin.getIntExtra("PIN_LOGIN_TYPE_KEY", 0));
        // After the PIN login intent comes a MainActivity intent; started() reads that second one
        // from the queue.
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void aCancelledAddressingLeadsToReRegistration() {
        // The profile's false overrides the true that setUp put in FpsUtils.activeHkiclAcc, which
        // yields the addressing-cancelled dialog.
        ProfileRoutes.profile(server, "alice").addProperty("isActiveHkiclAcc", false);
        MainActivity activity = home("Alice");
        dialog(app.getString(R.string.error_addressing_cancelled)).findViewById(R.id.btn_confirm)
                .performClick();
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegAmendmentActivity.class.getName(), reset.getComponent().getClassName());
        // Confirming leads to re-registration in reset mode.
        assertEquals("PROFILE_REG_TYPE_RESET", reset.getStringExtra("PROFILE_REG_TYPE"));
        // Request money is refused while the addressing is cancelled.
        activity.findViewById(R.id.btnRequest).performClick();
        assertNull(started(activity));
        assertNotNull(dialog(app.getString(R.string.error_addressing_cancelled)));
    }

    @Test
    public void anEmptyNicknameLeadsToTheNicknameSetUp() {
        // An empty nickname makes home start the nickname set-up and finish itself.
        MainActivity activity = home("");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileStartNicknameActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true means a missing extra also fails, so the set-up must be told
        // explicitly to disable its back control.
        assertFalse(intent.getBooleanExtra("GENERAL_TOOLBAR_BACK_CONTROL", true));
        assertTrue(activity.isFinishing());
    }
}
