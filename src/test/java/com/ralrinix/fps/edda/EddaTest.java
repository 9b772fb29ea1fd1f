/*
 * Runs the app's eDDA screens against a PaymentServer started for each test. Its EddaRoutes hold
 * the corporates, mandates and merchant requests, and log the requests served. Before each test,
 * SignIn.as signs the user in with the EDDA_ALLOWED_IND claim. Each test builds every screen with
 * Robolectric from the intent the previous screen started, following a flow from list, detail or
 * input, through review and the PIN screen, to status. The PIN step itself isn't run: status
 * writes a transaction token and opens the status screen with the ids the PIN intent carried.
 */
package com.ralrinix.fps.edda;

import static com.ralrinix.fps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.ProxyInfo;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EddaViewModel;
import com.ralrinix.fps.stub.EddaRoutes;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.Tokens;
import com.ralrinix.fps.transaction.TransactionListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The eDDA jobs against the payment server stand-in, from the mandate lists to the status screen. */
@RunWith(RobolectricTestRunner.class)
public class EddaTest {

    /**
     * The user the tokens are issued for and the key under which the routes keep that user's
     * mandates and requests.
     */
    private static final String USER = "chan.taiman";
    private PaymentServer server;
    private EddaRoutes routes;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        // Read after start(); tests add data to it and read back what the app sent.
        routes = EddaRoutes.current;
        context = RuntimeEnvironment.getApplication();
        SignIn.as(context, USER, new HashMap<>(Collections.singletonMap("EDDA_ALLOWED_IND", "Y")));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void listsShowActiveMandatesAndPendingRequests() {
        // Setting type A and trxStatus C turns a merchant request into an active, completed
        // mandate; beside a second, pending request the list holds two headers and two rows, four
        // children.
        JsonObject gas = routes.merchantRequest(USER, "EDA10003", 300, "GAS-778");
        gas.addProperty("type", "A");
        gas.addProperty("trxStatus", "C");
        routes.merchantRequest(USER, "EDA10001", 800, "PWR-15");

        Activity home = Robolectric.buildActivity(EDDAHoneActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getChildCount() == 4);
        assertEquals("[Active, Kowloon Gas Supply, GAS-778, Pending / in progress, Harbour Power Company,"
                + " PWR-15, Direct debit setup (received), Confirm]", texts(list).toString());

        // The add button must open the merchant selection screen.
        home.findViewById(R.id.btnAddeDDa).performClick();
        assertEquals(EDDASelectCorporateActivity.class.getName(),
                started(home).getComponent().getClassName());
    }

    @Test
    public void aShortLastPageEndsTheLoading() {
        routes.merchantRequest(USER, "EDA10001", 800, "PWR-15");

        Activity home = Robolectric.buildActivity(EDDAHoneActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getChildCount() == 2);
        idle(20);
        // Still exactly three requests after 20 more rounds, the third a pending list with type=P;
        // the short page ends the paging, so no further page is asked for.
        assertEquals(routes.served.toString(), 3, routes.served.size());
        assertTrue(routes.served.get(2).contains("type=P"));
    }

    @Test
    public void detailsOfAnActiveMandateAndItsCancellation() {
        JsonObject gas = routes.merchantRequest(USER, "EDA10003", 300, "GAS-778");
        gas.addProperty("type", "A");
        gas.addProperty("trxStatus", "C");
        // Opens the one mandate; trxStatus C is needed for the active title checked next.
        Activity detail = openFirstRow();
        idleUntil(() -> "Active".equals(text(detail, R.id.lblTitle)));
        assertEquals("HKD 300.00", text(detail, R.id.txtLimitPaymentAmount));
        assertEquals("Maximum amount", text(detail, R.id.lblLimitPaymentPeriod));
        assertEquals("Kowloon Gas Supply", text(detail, R.id.lblReceiver));
        assertEquals(gas.get("mandateId").getAsString(), text(detail, R.id.txtRef));
        assertEquals("Until further notice", text(detail, R.id.txtExpiryDate));

        // Cancel asks for confirmation and then opens the PIN screen with type 4. Once the status
        // screen has submitted, the route's record has type P and trxType E03, and the one-shot
        // transaction token has been cleared.
        detail.findViewById(R.id.btnCancel).performClick();
        confirmDialog();
        Intent pin = pinLogin(detail, 4);
        Activity status = status(pin, 4);
        assertSubmitted(status);
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertEquals("P", gas.get("type").getAsString());
        assertEquals("E03", gas.get("trxType").getAsString());
    }

    @Test
    public void setUpAMandateWithAMerchant() {
        Activity select = Robolectric.buildActivity(EDDASelectCorporateActivity.class).setup().get();
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Five children, the header and four directory merchants, before the query narrows the
        // list to one.
        idleUntil(() -> list.getChildCount() == 5);
        ((android.support.v7.widget.SearchView) select.findViewById(R.id.searchView)).setQuery("kowl", false);
        // The query was set without submitting; clicking the search label runs the filter.
        select.findViewById(R.id.lblSearch).performClick();
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("[Merchants, Kowloon Gas Supply, EDA10003]", texts(list).toString());
        // Child 1 is the merchant matched by the search, just under the header.
        list.getChildAt(1).performClick();

        Activity form = Robolectric.buildActivity(EDDAInputActivity.class,
                started(select)).setup().get();
        // The debtor account comes from a server answer, so the form is filled only once it shows.
        idleUntil(() -> !text(form, R.id.lblDebtorAccNum).isEmpty());
        String account = text(form, R.id.lblDebtorAccNum);
        ((TextView) form.findViewById(R.id.txtBillNum)).setText("GAS-9001");
        ((TextView) form.findViewById(R.id.txtAmount)).setText("500");
        // Ticked, so the form passes its checks without an end date.
        form.findViewById(R.id.ckUntilNotice).performClick();
        form.findViewById(R.id.btnNext).performClick();

        Activity review = Robolectric.buildActivity(EDDADetailActivity.class,
                started(form)).setup().get();
        assertEquals("HKD 500.00", text(review, R.id.txtLimitPaymentAmount));
        assertEquals(account, text(review, R.id.txtDebtor));
        review.findViewById(R.id.btnConfirm).performClick();
        // Type 2 marks a new mandate, where the cancel test uses 4 and accepting a request uses 5.
        Activity status = status(pinLogin(review, 2), 2);
        assertSubmitted(status);

        // The first mandate stored for the user is the one just set up, with the typed bill
        // number, the form's debtor account and a maximum of 500.
        JsonObject mandate = routes.mandatesOf(USER).get(0);
        assertEquals("A", mandate.get("type").getAsString());
        assertEquals("GAS-9001", mandate.get("creditorReference").getAsString());
        assertEquals(account, mandate.get("debtorAcctId").getAsString());
        assertEquals(500, mandate.get("maxAmt").getAsDouble(), 0);
    }

    @Test
    public void acceptAMerchantsRequest() {
        JsonObject power = routes.merchantRequest(USER, "EDA10001", 800, "PWR-15");
        Activity detail = openFirstRow();
        idleUntil(() -> "Pending".equals(text(detail, R.id.lblTitle)));
        assertEquals("Direct debit setup (received)", text(detail, R.id.lblSubTitle));
        // A pending request offers only the merchant confirm; its cancel button is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.btnCancel).getVisibility());

        detail.findViewById(R.id.btnMerchantConfirm).performClick();
        confirmDialog();
        Activity status = status(pinLogin(detail, 5), 5);
        assertSubmitted(status);
        assertEquals("A", power.get("type").getAsString());

        // The merchant's debits under the mandate show in the history as paid to the merchant.
        routes.collect(USER, power.get("mandateId").getAsString(), 312.5);
        // After collect records a debit of 312.5 under the mandate, the history waits for two
        // items and for item 1's view to be bound; its four texts are then joined with spaces.
        RecyclerView history = Robolectric.buildActivity(TransactionListActivity.class).setup().get()
                .findViewById(R.id.recyclerView);
        idleUntil(() -> history.getAdapter().getItemCount() == 2 && history.findViewHolderForAdapterPosition(1) != null);
        assertEquals("To Harbour Power Company -HKD 312.50", Screens.texts(history.findViewHolderForAdapterPosition(1).itemView,
                R.id.lblPayDirect, R.id.lblName, R.id.lblDollarSign, R.id.lblDollar));
    }

    @Test
    public void anAnswerWithANullResourceIdOpensNoPinScreen() {
        // The callback answer is used once and carries a null resourceId. After the server has
        // used it and 20 more rounds have run, no screen may have been started.
        routes.merchantRequest(USER, "EDA10001", 800, "PWR-15");
        JsonObject ids = new JsonObject();
        ids.addProperty("trxId", "T1");
        ids.add("resourceId", JsonNull.INSTANCE);
        server.once.put("/gw/ifpsmicroservice/api/ifps/eddaCallback", ids);
        Activity detail = openFirstRow();
        idleUntil(() -> "Pending".equals(text(detail, R.id.lblTitle)));
        detail.findViewById(R.id.btnMerchantConfirm).performClick();
        confirmDialog();
        idleUntil(() -> server.once.isEmpty());
        idle(20);
        assertNull(started(detail));
    }

    @Test
    public void theInputScreenAndItsDatePickerOutliveARotation() throws Exception {
        ActivityController<EDDAInputActivity> screen =
                Robolectric.buildActivity(EDDAInputActivity.class, inputIntent()).setup();
        idleUntil(() -> !text(screen.get(), R.id.lblDebtorAccNum).isEmpty());
        ((TextView) screen.get().findViewById(R.id.txtFrom)).setText("2031-01-31");
        // The end picker is opened before recreate(); afterwards, the picker fragment tagged "2"
        // is found again through the controller's new activity.
        screen.get().findViewById(R.id.btnTo).performClick();
        // One round lets the fragment transaction that shows the picker run.
        idle(1);

        Activity form = screen.recreate().get();
        idleUntil(() -> !text(form, R.id.lblDebtorAccNum).isEmpty());
        assertEquals("Harbour Power Company", text(form, R.id.lblName));
        DatePickerDialog picker = (DatePickerDialog) ((android.support.v4.app.DialogFragment) screen.get()
                .getSupportFragmentManager().findFragmentByTag("2")).getDialog();
        // The restored picker still has its minimum one day after the start date, and its OK
        // writes that day into the recreated form's end field.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2031-02-01").getTime(),
                picker.getDatePicker().getMinDate());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("2031-02-01", text(form, R.id.txtTo));
    }

    @Test
    public void anAmountIsGroupedTheSameWayInEveryLocale() {
        Locale locale = Locale.getDefault();
        // This locale groups digits with a dot and uses a comma for decimals, yet the amount must
        // still read "1,234.50" from "1234.5"; the old locale comes back in finally, so later
        // tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity form = Robolectric.buildActivity(EDDAInputActivity.class, inputIntent()).setup().get();
            TextView amount = form.findViewById(R.id.txtAmount);
            amount.requestFocus();
            // Typed while the field has focus; the formatting is expected once focus leaves it.
            amount.setText("1234.5");
            amount.clearFocus();
            assertEquals("1,234.50", amount.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theInputScreenChecksEachField() throws Exception {
        Intent intent = new Intent(context, EDDAInputActivity.class);
        intent.putExtra("INTENT_EDDA_CHECKER", "INTENT_EDDA_FROM_COMPANY");
        intent.putExtra("INTENT_EDDA_FROM_COMPANY",
                new com.google.gson.Gson().fromJson(routes.corporates.get(0), ProxyInfo.class));
        Activity form = Robolectric.buildActivity(EDDAInputActivity.class, intent).setup().get();
        idleUntil(() -> !text(form, R.id.lblDebtorAccNum).isEmpty());
        // The start field shows today by default, which the cases reuse as a valid start.
        String today = text(form, R.id.txtFrom);

        // Each row fills all four fields and expects the first failing check's message. Together
        // the rows walk the checks in order: start, end, end after start (an equal or earlier end
        // fails), bill number, amount given, amount a number ("." alone fails), and an amount of
        // at least 1.00.
        String[][] cases = {
                // start, end, bill number, amount, message
                {"", "", "", "", "Please select the start date."},
                {today, "", "", "", "Please select the end date."},
                {today, "2020-01-01", "", "", "The end date must be later than the start date."},
                {today, today, "", "", "The end date must be later than the start date."},
                {today, "2069-12-31", "", "", "Please enter the bill number or reference."},
                {today, "2069-12-31", "B1", "", "Please enter the amount."},
                {today, "2069-12-31", "B1", ".", "Please enter a valid amount."},
                {today, "2069-12-31", "B1", "0.99", "The amount must be at least HKD 1.00."},
        };
        // Every rejected form shows a dialog and starts nothing; dismissing it keeps
        // getLatestDialog pointing at the next row's dialog.
        for (String[] c : cases) {
            ((TextView) form.findViewById(R.id.txtFrom)).setText(c[0]);
            ((TextView) form.findViewById(R.id.txtTo)).setText(c[1]);
            ((TextView) form.findViewById(R.id.txtBillNum)).setText(c[2]);
            ((TextView) form.findViewById(R.id.txtAmount)).setText(c[3]);
            form.findViewById(R.id.btnNext).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[4], ((TextView) dialog.findViewById(R.id.lblMessage)).getText().toString());
            dialog.dismiss();
            assertNull(started(form));
        }
        // The end date picker starts the day after the start date.
        ((TextView) form.findViewById(R.id.txtFrom)).setText("2031-01-31");
        // The start field now holds the last day of a month, so the end picker's minimum must fall
        // on the first day of the next month.
        form.findViewById(R.id.btnTo).performClick();
        idle(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2031-02-01").getTime(),
                ((DatePickerDialog) picker).getDatePicker().getMinDate());
        picker.dismiss();

        ((TextView) form.findViewById(R.id.txtAmount)).setText("1");
        // With the last row's end date and bill number still in place, an amount of exactly 1
        // passes every check, the minimum being inclusive, and opens the review screen.
        form.findViewById(R.id.btnNext).performClick();
        assertEquals(EDDADetailActivity.class.getName(),
                started(form).getComponent().getClassName());
    }

    @Test
    public void aFailedConfirmShowsTheServersReasonAndDropsTheToken() {
        // Ids the server has no instruction for: the status screen shows the server's message with
        // its code on a second line and clears the transaction token even though the confirm
        // failed.
        Intent pin = new Intent().putExtra("PIN_LOGIN_TRXID_KEY", "TX1").putExtra("PIN_LOGIN_RESOURCE_ID_KEY", "RS1");
        Activity status = status(pin, 2);
        idleUntil(() -> status.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        assertEquals("The instruction could not be found or has expired.\n[ED0401]",
                text(status, R.id.lblErrorMessage));
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());

        // Without a transaction token the server refuses the confirm: the session has ended.
        Activity again = Robolectric.buildActivity(EDDAStatusActivity.class, status.getIntent()).setup().get();
        // The second status screen reuses the first one's intent, so it repeats the confirm with
        // the token now cleared.
        idleUntil(() -> Screens.dialog() != null);
        assertTrue(texts(Screens.dialog().getWindow().getDecorView())
                .contains("Your session has expired. Please log in again."));
        // With the session ended, the next button stays hidden.
        assertEquals(View.GONE, again.findViewById(R.id.btnNext).getVisibility());
    }

    @Test
    public void aDetailAnswerWithoutAMandateLeavesTheDetailEmpty() {
        // The mandate id goes into the path as unpadded URL-safe Base64, so the one-shot answer is
        // keyed to the path the view model asks for.
        String path = "/gw/ifpsmicroservice/api/ifps/edda/"
                + Base64.getUrlEncoder().withoutPadding().encodeToString("MD1".getBytes()) + "/detail";
        EddaViewModel model = new EddaViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        // Both an empty list and a JSON null for mandateList must end in SUCCESS with no mandate;
        // each pass puts its own one-shot answer.
        for (JsonElement list : new JsonElement[] {new JsonArray(), JsonNull.INSTANCE}) {
            JsonObject answer = new JsonObject();
            answer.add("mandateList", list);
            server.once.put(path, answer);
            model.fetchMandate("MD1", "A");
            idleUntil(() -> model.getStatus().getValue().status == ApiResult.ResultStatus.SUCCESS);
            assertNull(model.getMandate().getValue());
        }
    }

    // ---------------------------------------------------------------------------------------

    /** The input screen's intent for the first merchant in the directory. */
    private Intent inputIntent() {
        // The merchant is the first directory entry, parsed with Gson from the route's JSON into
        // ProxyInfo.
        Intent intent = new Intent(context, EDDAInputActivity.class);
        intent.putExtra("INTENT_EDDA_CHECKER", "INTENT_EDDA_FROM_COMPANY");
        intent.putExtra("INTENT_EDDA_FROM_COMPANY",
                new com.google.gson.Gson().fromJson(routes.corporates.get(0), ProxyInfo.class));
        return intent;
    }

    private Activity openFirstRow() {
        // Expects exactly one row under its header, two children, and builds the detail screen
        // from the intent the row's click started.
        Activity home = Robolectric.buildActivity(EDDAHoneActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        return Robolectric.buildActivity(EDDADetailActivity.class,
                started(home)).setup().get();
    }

    /**
     * The next screen the app started; the loading page, which the first screen of a run opens
     * for a signed-in user (the run counts as a return to the foreground), is passed over.
     */
    private static Intent started(Activity activity) {
        // Doesn't wait: gives null when nothing was started, which tests use to show that no
        // screen opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent().getClassName().endsWith(".LoadingActivity")) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static void confirmDialog() {
        // Takes the latest dialog of any kind, so it must be the confirmation the click just
        // opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /** The PIN screen that the activity opened, for the given transaction type. */
    private static Intent pinLogin(Activity activity, int type) {
        // Only peeks while waiting, so an intent already queued stays for started() to consume,
        // skipping the loading page.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && !shadowOf(activity)
                .peekNextStartedActivity().getComponent().getClassName().endsWith(".LoadingActivity"));
        Intent pin = started(activity);
        assertEquals(PINLoginActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(type, pin.getIntExtra("PIN_LOGIN_TYPE_KEY", 0));
        return pin;
    }

    /**
     * Where the transaction PIN step returns: a one-shot transaction token in
     * TransactionAuthStateManager and the status screen with the ids the PIN screen was given.
     */
    private Activity status(Intent pin, int type) {
        // The token lasts 60000 ms and carries no extra claims. The PIN intent's ids are copied
        // under the status screen's confirm keys.
        SignIn.transaction(context, Tokens.issue(USER, new HashMap<>(), 60000));
        Intent intent = new Intent(context, EDDAStatusActivity.class)
                .putExtra("PIN_EDDA_CONFIRM_CHECKER", type)
                .putExtra("PIN_LOGIN_CONFIRM_TRXID_KEY", pin.getStringExtra("PIN_LOGIN_TRXID_KEY"))
                .putExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY", pin.getStringExtra("PIN_LOGIN_RESOURCE_ID_KEY"));
        return Robolectric.buildActivity(EDDAStatusActivity.class, intent).setup().get();
    }

    private static void assertSubmitted(Activity status) {
        // The next button appearing marks the end of the confirm; success leaves the error text
        // empty and the status visible.
        idleUntil(() -> status.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        assertEquals("", text(status, R.id.lblErrorMessage));
        assertEquals(View.VISIBLE, status.findViewById(R.id.lblStatus).getVisibility());
    }

    private static void idle(int rounds) {
        // Each round runs only due looper tasks, then sleeps 20 ms so server answers can land; the
        // looper clock never moves.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void idleUntil(BooleanSupplier condition) {
        // await's 20 s limit applies. When the condition still fails, the failure message holds
        // every visible text of the latest dialog if it is showing, and is empty otherwise.
        Screens.await(condition);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView()).toString(),
                condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth first over visible views, collecting non-empty texts in child order; a hidden view
     * drops its whole subtree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
