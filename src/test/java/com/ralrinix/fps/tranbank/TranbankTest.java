/*
 * Drives the bank-transfer screens under Robolectric against a local PaymentServer stub.
 * Robolectric does not launch the activities a screen starts, so each test builds the next screen
 * by hand from the intent the previous one recorded. The helpers chooseBank, submit and afterPin
 * chain those steps along the user's path: form, bank picker, review, PIN, status. Server state is
 * seeded before a screen loads and read afterwards to check what was sent. setUp must warm up the
 * screens before signing in, and tearDown stops the stub after every test.
 */
package com.ralrinix.fps.tranbank;

import static android.os.Looper.getMainLooper;
import static com.ralrinix.fps.Screens.await;
import static com.ralrinix.fps.Screens.offline;
import static com.ralrinix.fps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.TranbankViewModel;
import com.ralrinix.fps.pay.PayStatusActivity;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.Tokens;
import com.ralrinix.fps.utils.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/** Transfer to a bank account: the form, the saved payees, the bank picker and the confirm. */
@RunWith(RobolectricTestRunner.class)
public class TranbankTest {

    /**
     * A fresh stub for each test. Its payments list seeds the saved payees and also records each
     * transfer made, and its once map overrides the reply for a path.
     */
    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The first screen of a run loads its classes slowly; done before signing in, so that
        // the session stays inside the minute in which TokenRefresher takes it as fresh.
        Robolectric.buildActivity(TranbankSelectBankActivity.class).create().start().destroy();
        // The stub starts before SignIn, so the session's first calls already have a server to
        // reach.
        server = new PaymentServer().start();
        context = RuntimeEnvironment.getApplication();
        SignIn.as(context, "alice", new HashMap<String, Object>());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The next screen of the type that the activity started, skipping any other. */
    public static Intent started(Activity from, Class<?> type) {
        // A one-element array lets the lambda store the match, because a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll drains started intents in order. An intent of another type is consumed and
            // dropped, and the loop stops at the first intent whose class matches.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            // If await gives up, found[0] stays null and null is returned; theFormsRules relies on
            // this to prove that no review screen opened.
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and its first loads have begun.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null when no dialog was shown or the latest one was dismissed, so a check never
        // reads the text of a closed dialog; it expects the dialog layout to have lblMessage.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.lblMessage)).getText().toString();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = list(activity);
        // Robolectric does not lay views out by itself. Without measure and layout at 480×2000 px,
        // findViewHolderForAdapterPosition returns null, and reading itemView then throws.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** Opens the bank picker from the form, searches it and picks the first bank found. */
    private void chooseBank(Activity form, String search) {
        form.findViewById(R.id.txtBank).performClick();
        // The tap starts the picker for a result; the shadow only records the intent, and that
        // same intent is used to build the picker.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        TranbankSelectBankActivity picker = start(TranbankSelectBankActivity.class, pick.intent);
        // More than three rows means the full bank list has arrived, so the search filters real
        // data.
        assertTrue(await(() -> list(picker).getAdapter().getItemCount() > 3));
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery(search, true);
        // After the search, row 0 is a section header; the wait ends once row 1 has view type 1,
        // the bank-row type, and that first match is the one tapped.
        assertTrue(await(() -> list(picker).getAdapter().getItemCount() > 1
                && list(picker).getAdapter().getItemViewType(1) == 1));
        row(picker, 1).performClick();
        // Passing the picker's result back through the form's result callback is the only way the
        // form learns the chosen bank.
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** A row of the bottom sheet that the form opened last. */
    private static View sheetRow(int position) {
        // Idling first lets the sheet opened by the previous tap attach; a 480×800 layout then
        // creates its holders, and repeating the layout for the same row does no harm.
        shadowOf(getMainLooper()).idle();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        sheet.measure(0, 0);
        sheet.layout(0, 0, 480, 800);
        return sheet.findViewHolderForAdapterPosition(position).itemView;
    }

    private Activity form() {
        return start(TranbankAddAccActivity.class, new Intent(context, TranbankAddAccActivity.class));
    }

    /**
     * Each setText runs the field's watchers and filters, and an empty string clears the field;
     * theFormsRules shows the account filter at work.
     */
    private void fill(Activity form, String name, String account, String amount) {
        ((EditText) form.findViewById(R.id.txtName)).setText(name);
        ((EditText) form.findViewById(R.id.txtBankAccount)).setText(account);
        ((EditText) form.findViewById(R.id.txtAmount)).setText(amount);
    }

    /** Next on the form, Confirm on the review screen: returns the PIN step's intent. */
    private Intent submit(Activity form) {
        form.findViewById(R.id.btnNext).performClick();
        // The review must be built from the intent the form started, because that intent carries
        // the form's data.
        Activity review = start(TranbankConfirmActivity.class, started(form, TranbankConfirmActivity.class));
        // These fixed values tie submit to chooseBank(form, "harbour") and fill with the same
        // name, account and amount "1234.5", which the review shows as "1,234.50".
        assertEquals("CHAN TAI MAN", text(review, R.id.lblReceiverName));
        assertEquals("12345678", text(review, R.id.lblProxyId));
        assertEquals("Harbour Bank", text(review, R.id.lblReceiverBank));
        assertEquals("1,234.50", text(review, R.id.lblDollar));
        assertEquals(context.getString(R.string.pay_realtime_mode_display), text(review, R.id.lblNotice1));
        review.findViewById(R.id.btnConfirm).performClick();
        // Confirm first creates the transfer on the server and only then starts the PIN step; that
        // intent's extras carry the transaction id and resource id.
        return started(review, PINLoginActivity.class);
    }

    /** Where the transaction PIN step returns: its one-shot token stored, the status screen opened. */
    private Activity afterPin(Intent pin) {
        // Rather than running the PIN screen, stores a transaction token whose "rn" claim is the
        // resource id from the PIN intent and which lasts 60000 ms; the status screen confirms
        // with it.
        SignIn.transaction(context, Tokens.issue("alice", new HashMap<String, Object>(Collections.singletonMap(
                "rn", pin.getStringExtra("PIN_LOGIN_RESOURCE_ID_KEY"))), 60000));
        Intent status = new Intent(context, PayStatusActivity.class);
        status.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The PIN intent's extras are copied under the key names the status screen reads.
        status.putExtra("PIN_LOGIN_CONFIRM_TRXID_KEY", pin.getStringExtra("PIN_LOGIN_TRXID_KEY"));
        status.putExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY", pin.getStringExtra("PIN_LOGIN_RESOURCE_ID_KEY"));
        // The title id is passed through so the status toolbar shows the transfer's title.
        status.putExtra("PIN_LOIGN_SET_TITLE", pin.getIntExtra("PIN_LOIGN_SET_TITLE", 0));
        return start(PayStatusActivity.class, status);
    }

    private void paid(String user, String name, String account, String bank, String ccy) {
        // The record is added as a past payment. savedPayees shows that only payments made by the
        // signed-in user become payees, and that cpAgent holds a clearing code of the kind the
        // picker returns.
        JsonObject payment = new JsonObject();
        payment.addProperty("user", user);
        payment.addProperty("cpProxyIdType", "BBAN");
        payment.addProperty("cpProxyId", account);
        payment.addProperty("cpNameEn", name);
        payment.addProperty("cpAgent", bank);
        payment.addProperty("ccy", ccy);
        server.payments.add(payment);
    }

    /** Swipes the row left, draws the list (which lays out its actions) and taps the first action. */
    private static void swipeAndTapAction(Activity activity, int position) {
        RecyclerView recycler = list(activity);
        View row = row(activity, position);
        // y is the row's vertical centre, so every event of both gestures lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x=470, near the right edge of the 480 px list. Ten moves of 46 px over 100 ms
        // end at x=10, a 460 px drag to the left, and the up at 120 ms ends the swipe.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, y, 0));
        for (int i = 1; i <= 10; i++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 470 - 46 * i, y, 0));
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        // A second of idle lets the swipe's settle animation finish before the list is drawn.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing onto a bitmap runs the draw callbacks that place the revealed actions. Without
        // it, the tap at x=470 finds no action.
        recycler.draw(new Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)));
        // A fresh timestamp keeps the tap from being read as part of the swipe.
        t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 470, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aBankPageThatFailedIsAskedForAgain() throws Exception {
        ParticipantViewModel model = new ParticipantViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        // This load runs while the server cannot be reached, so it fails.
        offline(() -> model.loadParticipants((String) null));
        // The failed load must not block this call; the await passes only if a new request brings
        // back participants.
        model.loadParticipants((String) null);
        assertTrue(await(() -> model.getParticipants().size() > 0));
    }

    @Test
    public void aFriendListSentAsNullLeavesNoPayees() throws Exception {
        JsonObject answer = new JsonObject();
        answer.add("friendList", JsonNull.INSTANCE);
        // The payees call gets this body, with friendList as JSON null, in place of the normal
        // answer.
        server.once.put("/gw/ifpsmicroservice/api/ifps/friends", answer);
        TranbankViewModel model = new TranbankViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        model.loadFriends();
        // A SUCCESS status shows that a null list is treated as a good answer with no payees, not
        // as an error.
        assertTrue(await(() -> model.getStatus().getValue().status == ApiResult.ResultStatus.SUCCESS));
        assertEquals(0, model.getFriends().size());
    }

    @Test
    public void savedPayees() throws Exception {
        // Two past payments belong to the signed-in user and one to another user, so the list must
        // show exactly two rows.
        paid("alice", "BOB LEE", "87654321", "012", "HKD");
        paid("alice", "CHAN TAI MAN", "12345678", "024", "CNY");
        paid("bob", "ALICE WONG", "55555555", "004", "HKD");
        Activity form = form();
        form.findViewById(R.id.imgRecentArrow).performClick();
        ShadowActivity.IntentForResult recent = shadowOf(form).getNextStartedActivityForResult();
        Activity saved = start(TranbankListActivity.class, recent.intent);
        assertTrue(await(() -> list(saved).getAdapter().getItemCount() == 2));
        assertEquals("BOB LEE", rowText(saved, 0, R.id.lblName));

        // Search, then pick the one found: it fills the form with its bank.
        ((SearchView) saved.findViewById(R.id.searchView)).setQuery("chan", true);
        // Idling runs the filter that the query posted, so the count is read after filtering.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list(saved).getAdapter().getItemCount());
        row(saved, 0).performClick();
        // Tapping a payee finishes the list with a result, which is then passed back to the form
        // by hand.
        assertTrue(await(() -> saved.isFinishing()));
        shadowOf(form).receiveResult(recent.intent, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        assertEquals("CHAN TAI MAN", text(form, R.id.txtName));
        assertEquals("12345678", text(form, R.id.txtBankAccount));
        // The form shows the bank name looked up from the payee's clearing code, not the code
        // itself.
        assertEquals("Victoria Trust Bank", text(form, R.id.txtBank));

        // Swipe one away and confirm: it is gone from the server's list too.
        Activity again = start(TranbankListActivity.class, recent.intent);
        assertTrue(await(() -> list(again).getAdapter().getItemCount() == 2));
        // The list is unfiltered again, so row 1 is the second payee.
        swipeAndTapAction(again, 1);
        assertEquals(context.getString(R.string.bank_dialog_confirm_delete), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.lblPayErrorTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(await(() -> list(again).getAdapter().getItemCount() == 1));
        assertEquals("BOB LEE", rowText(again, 0, R.id.lblName));
        // The stub marks the deleted payee's record with payeeRemoved and keeps it, so index 1
        // still exists.
        assertTrue(server.payments.get(1).has("payeeRemoved"));
    }

    @Test
    public void selectABank() throws Exception {
        Activity picker = start(TranbankSelectBankActivity.class, new Intent(context, TranbankSelectBankActivity.class));
        // Five rows make up the full list, section headers included.
        assertTrue(await(() -> list(picker).getAdapter().getItemCount() == 5));
        SearchView search = picker.findViewById(R.id.searchView);
        search.setQuery("zzz", true);
        // With no match, only two header rows remain: the search-result title and the no-record
        // line.
        assertTrue(await(() -> list(picker).getAdapter().getItemCount() == 2));
        assertEquals(context.getString(R.string.pay_contact_search_result_title), rowText(picker, 0, R.id.lblSectionHeader));
        assertEquals(context.getString(R.string.general_no_record), rowText(picker, 1, R.id.lblSectionHeader));

        search.setQuery("bank", true);
        // "bank" matches all of them again. Row 3 is the bank whose clearing code, "012", comes
        // back in the result.
        assertTrue(await(() -> list(picker).getAdapter().getItemCount() == 5));
        assertEquals("Kowloon Commercial Bank", rowText(picker, 3, R.id.lblBankName));
        row(picker, 3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen bank is returned as a ReceiverAccount under tranbankParticipantKey.
        ReceiverAccount bank = (ReceiverAccount) shadowOf(picker).getResultIntent()
                .getSerializableExtra(AppConstants.tranbankParticipantKey);
        assertEquals("012", bank.getClearingCode());
    }

    @Test
    public void theFormsRules() throws Exception {
        // The checks run in the order name, bank, account, amount. Each tap reports only the first
        // that fails, so the fields are filled one step at a time.
        Activity form = form();
        View next = form.findViewById(R.id.btnNext);
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_payee_name), dialogText());
        fill(form, "CHAN TAI MAN", "", "");
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_select_bank), dialogText());
        chooseBank(form, "harbour");
        // Only letters and digits go into the account number.
        fill(form, "CHAN TAI MAN", "123-456", "");
        // The hyphen makes the filter reject the whole text, not just that character.
        assertEquals("", text(form, R.id.txtBankAccount));
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_bank_account), dialogText());
        fill(form, "CHAN TAI MAN", "AB123456", "");
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_amount), dialogText());
        // A lone "." is not a number, which is a different error from an empty amount.
        fill(form, "CHAN TAI MAN", "AB123456", ".");
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_valid_amount), dialogText());
        // 0.99 is below the minimum for the default currency.
        fill(form, "CHAN TAI MAN", "AB123456", "0.99");
        next.performClick();
        assertEquals(context.getString(R.string.error_bank_amount_least), dialogText());

        // The account-type sheet lists its one type by name.
        form.findViewById(R.id.imgAccountTypeArrow).performClick();
        // The account-type sheet's first row shows the type's code as its name.
        assertEquals("BBAN", ((TextView) sheetRow(0).findViewById(R.id.lblCurrency)).getText().toString());
        sheetRow(0).performClick();

        form.findViewById(R.id.btnCurrency).performClick();
        // Row 1 of the currency sheet is CNY.
        sheetRow(1).performClick();
        assertEquals("CNY", text(form, R.id.btnCurrency));
        next.performClick();
        // CNY has its own minimum and message, and 0.99 is still below it.
        assertEquals(context.getString(R.string.error_bank_amount_least_cny), dialogText());
        // Idling runs any navigation that was posted, so the null from started proves the review
        // never opened.
        shadowOf(getMainLooper()).idle();
        assertNull(started(form, TranbankConfirmActivity.class));
    }

    @Test
    public void transferToABankAccount() throws Exception {
        Activity form = form();
        chooseBank(form, "harbour");
        assertEquals("Harbour Bank", text(form, R.id.txtBank));
        fill(form, "CHAN TAI MAN", "12345678", "1234.5");
        ((EditText) form.findViewById(R.id.txtRemark)).setText("rent");

        Intent pin = submit(form);
        // PIN type 1 and the transfer's title are what the PIN step receives.
        assertEquals(1, pin.getIntExtra("PIN_LOGIN_TYPE_KEY", 0));
        assertEquals(R.string.bank_title, pin.getIntExtra("PIN_LOIGN_SET_TITLE", 0));

        Activity status = afterPin(pin);
        assertTrue(await(() -> text(status, R.id.lblStatus).equals(context.getString(R.string.pay_submitted_success))));
        assertEquals(context.getString(R.string.bank_title), text(status, R.id.lblToolbarTitle));
        // The status screen drops the transaction token after confirming, so the token cannot be
        // used again.
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertEquals(1, server.payments.size());
        JsonObject payment = server.payments.get(0);
        assertEquals("12345678", payment.get("cpAccountNo").getAsString());
        // The amount typed as "1234.5" is sent with two decimals.
        assertEquals("1234.50", payment.get("amount").getAsString());
        assertEquals("HKD", payment.get("ccy").getAsString());
        assertEquals("rent", payment.get("remarks").getAsString());

        // The account paid to is now a saved payee.
        Activity saved = start(TranbankListActivity.class, new Intent(context, TranbankListActivity.class));
        assertTrue(await(() -> list(saved).getAdapter().getItemCount() == 1));
        assertEquals("CHAN TAI MAN", rowText(saved, 0, R.id.lblName));
        assertEquals("12345678", rowText(saved, 0, R.id.lblNo));
    }

    @Test
    public void anAmountUnderAGermanLocaleIsSentAsTyped() throws Exception {
        Locale locale = Locale.getDefault();
        // Under this default locale "," is the decimal separator. The test passes if submit's
        // checks still hold, including the review showing "1,234.50".
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity form = form();
            chooseBank(form, "harbour");
            fill(form, "CHAN TAI MAN", "12345678", "1234.5");
            submit(form);
        } finally {
            // The default locale is restored even if a check fails, so later tests in the same JVM
            // are unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aReplyWithNullIdsOpensNoPinStep() throws Exception {
        // The server answers the transfer's create with both ids given as JSON null.
        JsonObject ids = new JsonObject();
        ids.add("trxId", JsonNull.INSTANCE);
        ids.add("resourceId", JsonNull.INSTANCE);
        server.once.put("/gw/ifpsmicroservice/api/ifps/payments", ids);
        Activity form = form();
        chooseBank(form, "harbour");
        fill(form, "CHAN TAI MAN", "12345678", "1234.5");
        form.findViewById(R.id.btnNext).performClick();
        Activity review = start(TranbankConfirmActivity.class, started(form, TranbankConfirmActivity.class));
        review.findViewById(R.id.btnConfirm).performClick();
        // The loading dialog closing shows that the create reply was handled.
        assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // With both ids null, the review starts no screen at all.
        assertNull(shadowOf(review).getNextStartedActivity());
    }

    @Test
    public void aFailedConfirmShowsTheServerText() throws Exception {
        Activity form = form();
        chooseBank(form, "harbour");
        fill(form, "CHAN TAI MAN", "12345678", "1234.5");
        Intent pin = submit(form);
        Activity first = afterPin(pin);
        assertTrue(await(() -> text(first, R.id.lblStatus).equals(context.getString(R.string.pay_submitted_success))));

        // The same transfer confirmed again is refused; the token is dropped all the same.
        Activity again = afterPin(pin);
        assertTrue(await(() -> text(again, R.id.lblErrorMessage).length() > 0));
        // The server's message and its code in brackets appear on separate lines.
        assertEquals("This transfer has already been confirmed.\n[PM0006]", text(again, R.id.lblErrorMessage));
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        // The refused confirm records no second payment.
        assertEquals(1, server.payments.size());
    }
}
