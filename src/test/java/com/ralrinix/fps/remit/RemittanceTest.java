/*
 * Drives the remittance screens under Robolectric against a PaymentServer started fresh for each
 * test, and seeds and reads that server's state over HTTP through call and send. setUp signs the
 * user in with EMQ_ALLOWED_IND set to "Y" and installs a profile that lists two remittance
 * countries; tearDown stops the server and clears the profile again. Screens are built through
 * controller, which marks the session as updated between create and start. Tests wait through
 * until, which waits for a condition, runs pending main-thread work and then asserts that the
 * condition holds. The static token counter is the only state kept from one test to the next.
 */
package com.ralrinix.fps.remit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.Tokens;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Remittance: receivers, adding, viewing/editing/deleting, sending, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class RemittanceTest {

    private static final String USER = "chan";
    /**
     * Counts every token issued in the JVM and is never reset, so each token() call carries a
     * claim value no earlier call has used.
     */
    private static int tokens;
    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new server per test means no receiver, transfer or friend entry carries over between
        // tests.
        server = new PaymentServer().start();
        context = RuntimeEnvironment.getApplication();
        SignIn.as(context, USER, new HashMap<>(Collections.singletonMap("EMQ_ALLOWED_IND", "Y")));
        // The profile that MainActivity keeps after the login.
        FpsUtils.currentUser = new Gson().fromJson("{\"remittanceCountryList\":[\"IDN\",\"PHL\"]}", UserProfile.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // currentUser is static, so it is cleared here or the next test would start with this
        // test's profile.
        FpsUtils.currentUser = null;
    }

    @Test
    public void receiversSearchAndRemoveRecent() throws Exception {
        // Two receivers are seeded, and a confirmed transfer to the first makes it the one recent
        // receiver.
        String ana = seed("PHL", "Ana", "Cruz", "PH010", "12345678");
        seed("IDN", "Siti", "Rahma", "ID014", "87654321");
        confirm(quote(ana, 1000), token());

        Activity list = start(EmqListActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        RecyclerView recent = list.findViewById(R.id.recentReceiverRecyclerView);
        until(() -> rows.getAdapter().getItemCount() == 3 && recent.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.csRecent).getVisibility());

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("siti", true);
        // After searching for the second receiver the list drops to two items, and the item at
        // position 1 opens that receiver's screen.
        until(() -> rows.getAdapter().getItemCount() == 2);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(EmqSelectReceiverActivity.class.getName(), open.getComponent().getClassName());

        // The long press on the photo reveals the cancel control; idle lets that change settle
        // before the tap on imgCancel.
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPhoto).performLongClick();
        idle();
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCancel).performClick();
        until(() -> list.findViewById(R.id.csRecent).getVisibility() == View.GONE);
        // Removing the recent receiver on screen also empties the EMQ friend list on the server,
        // which is checked with a direct call.
        assertEquals(0, call("GET", "friends?type=EMQ", null).getAsJsonArray("friendList").size());
    }

    @Test
    public void addReceiverWithStateCityAndBank() throws Exception {
        Activity countries = start(EmqSelectCountryActivity.class, null);
        RecyclerView rows = countries.findViewById(R.id.recyclerView);
        until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric only records the intent the country row started, so that intent is used to
        // build the form by hand.
        Activity form = start(EmqAddNewReceiverActivity.class,
                shadowOf(countries).getNextStartedActivity());

        // An Indonesian receiver has a structured address: the single Address field and its
        // caption are hidden.
        assertEquals(View.GONE, form.findViewById(R.id.rlAddress).getVisibility());
        text(form, R.id.lblFirstName, "Siti");
        text(form, R.id.lblIDNumber, "3201");
        text(form, R.id.lblMobileNum, "+62812345678");
        text(form, R.id.txtAddressLine, "Jl. Merdeka 1");
        text(form, R.id.lblAccount, "1234567890");
        // pick takes the first row of each picker, so these are the first state, city and bank the
        // server lists.
        assertEquals("Bali", pick(form, R.id.txtAddressState, EmqSelectStateActivity.class));
        assertEquals("Badung", pick(form, R.id.txtAddressCity, EmqSelectCityActivity.class));
        assertEquals("Bank Central Asia", pick(form, R.id.lblBank, EmqSelectBankActivity.class));

        form.findViewById(R.id.btnNext).performClick();
        // The form finishing is the sign that the save went through; a refused save would leave it
        // open behind a dialog.
        until(form::isFinishing);
        JsonObject saved = call("GET", "emq-remittance-payee/list?page=0&size=50", null)
                .getAsJsonArray("remittancePayees").get(0).getAsJsonObject();
        assertEquals("Siti", saved.get("legalNameFirst").getAsString());
        assertEquals("+62812345678", saved.get("mobileNumber").getAsString());
        assertEquals("Bali", saved.get("addressState").getAsString());
        assertEquals("Badung", saved.get("addressCity").getAsString());
        // The bank is chosen by name on screen but stored on the receiver by its bank id.
        assertEquals("ID014", saved.get("emqBankId").getAsString());
        // After saving, the form opens the receiver list.
        assertEquals(EmqListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachCountrySearchLooksThroughEveryCountry() throws Exception {
        Activity countries = start(EmqSelectCountryActivity.class, null);
        RecyclerView rows = countries.findViewById(R.id.recyclerView);
        SearchView search = countries.findViewById(R.id.searchView);
        search.setQuery("IDN", true);
        // Searching by the code IDN leaves exactly one row.
        until(() -> rows.getAdapter().getItemCount() == 1);
        search.setQuery("PHL", true);
        // The wait is for a row of view type 1, so the assertion reads a country row and not some
        // other kind of row at the top.
        until(() -> rows.findViewHolderForAdapterPosition(0) != null
                && rows.findViewHolderForAdapterPosition(0).getItemViewType() == 1);
        assertEquals(context.getString(R.string.emq_country_name_php) + " - PHL", Screens.texts(
                rows.findViewHolderForAdapterPosition(0).itemView, R.id.lblCountryName));
    }

    @Test
    public void aReceiverPageThatFailedIsAskedForAgain() throws Exception {
        seed("PHL", "Ana", "Cruz", "PH010", "12345678");
        EmqViewModel model = new EmqViewModel(RuntimeEnvironment.getApplication());
        model.resetData();
        // The first page request is made offline and fails. The second call must request it again,
        // so the model ends up with the expected two payees.
        Screens.offline(() -> model.loadPayees(null));
        model.loadPayees(null);
        until(() -> model.getPayees().size() == 2);
    }

    @Test
    public void viewEditAndDeleteReceiver() throws Exception {
        String id = seed("IDN", "Siti", "Rahma", "ID014", "87654321");
        Activity view = start(EmqSelectReceiverActivity.class,
                new Intent(context, EmqSelectReceiverActivity.class).putExtra("EMQ_SELECT_RECEIVER_ID", id));
        until(() -> "Siti".equals(Screens.text(view, R.id.lblFirstName)));
        assertEquals("Bank Central Asia", Screens.text(view, R.id.lblBank));
        // The receiver screen shows its fields disabled, as read-only.
        assertFalse(view.findViewById(R.id.lblFirstName).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.rlAddress).getVisibility());

        view.findViewById(R.id.btnReceiverEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
        Activity editor = start(EmqEditReceiverActivity.class, edit.intent);
        until(() -> "Siti".equals(Screens.text(editor, R.id.lblFirstName)));
        text(editor, R.id.lblFirstName, "Sari");
        text(editor, R.id.lblAccount, "11112222");
        editor.findViewById(R.id.btnNext).performClick();
        until(editor::isFinishing);
        JsonObject payee = call("GET", "emq-remittance-payee/get/" + id, null).getAsJsonObject("remittancePayee");
        assertEquals("Sari", payee.get("legalNameFirst").getAsString());
        assertEquals("11112222", payee.get("accountNumber").getAsString());
        // The bank id is not edited and must survive the save unchanged.
        assertEquals("ID014", payee.get("emqBankId").getAsString());

        // Handing the editor's result back makes the receiver screen reload and show the new name.
        shadowOf(view).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        until(() -> "Sari".equals(Screens.text(view, R.id.lblFirstName)));

        Activity deleter = start(EmqEditReceiverActivity.class, edit.intent);
        until(() -> "Sari".equals(Screens.text(deleter, R.id.lblFirstName)));
        deleter.findViewById(R.id.btnReceiverDelete).performClick();
        // Delete asks for confirmation first, and the receiver goes only after btn_confirm in that
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        until(deleter::isFinishing);
        assertEquals(0, call("GET", "emq-remittance-payee/list?page=0&size=50", null)
                .getAsJsonArray("remittancePayees").size());
        assertEquals(EmqListActivity.class.getName(), shadowOf(deleter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendMoneyAbroad() throws Exception {
        String id = seed("PHL", "Ana", "Cruz", "PH010", "12345678");
        Activity view = start(EmqSelectReceiverActivity.class,
                new Intent(context, EmqSelectReceiverActivity.class).putExtra("EMQ_SELECT_RECEIVER_ID", id));
        until(() -> "Ana".equals(Screens.text(view, R.id.lblFirstName)));
        view.findViewById(R.id.btnNext).performClick();
        Activity remark = start(EmqRemarkActivity.class, shadowOf(view).getNextStartedActivity());
        assertEquals("Ana Cruz", Screens.text(remark, R.id.lblName));
        text(remark, R.id.txtAmount, "1000");
        remark.findViewById(R.id.btnNext).performClick();
        // The loading screen may come first while the quote is asked for.
        Activity summary = start(EmqConfirmActivity.class, Screens.started(EmqConfirmActivity.class));
        // The amount sent is the 1000 entered plus the 50 fee, 1,050.00 in all.
        assertEquals("HKD 1,050.00", Screens.text(summary, R.id.lblSendAmount));
        assertEquals("HKD 50.00", Screens.text(summary, R.id.lblFee));
        assertEquals("7.05", Screens.text(summary, R.id.lblRate));
        assertEquals("PHP 7,000.00", Screens.text(summary, R.id.lblReceiveAmount));
        summary.findViewById(R.id.lblTerm).performClick();
        assertEquals(EmqTermConditionActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        summary.findViewById(R.id.btnConfirm).performClick();
        Intent pin = shadowOf(summary).getNextStartedActivity();
        assertEquals(PINLoginActivity.class.getName(), pin.getComponent().getClassName());
        // The PIN screen is opened with login type 6 and carries the trxId and resourceId that the
        // status screen needs.
        assertEquals(6, pin.getIntExtra("PIN_LOGIN_TYPE_KEY", 0));

        // afterPin plays the PIN step's return: it stores a transaction token and opens the status
        // screen with the same ids.
        Activity status = afterPin(pin.getStringExtra("PIN_LOGIN_TRXID_KEY"), pin.getStringExtra("PIN_LOGIN_RESOURCE_ID_KEY"));
        until(() -> context.getString(R.string.pay_submitted_success).equals(Screens.text(status, R.id.lblStatus)));
        // The transaction token is used for this one submission and is dropped after it.
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        // A completed transfer adds its receiver to the server's EMQ friend list, which feeds the
        // recent receivers strip.
        assertEquals(id, call("GET", "friends?type=EMQ", null).getAsJsonArray("friendList")
                .get(0).getAsJsonObject().get("proxyId").getAsString());

        // The transfer is in the history, with what it cost in all.
        RecyclerView history = start(TransactionListActivity.class, null).findViewById(R.id.recyclerView);
        // The transfer is expected as the second of two history items.
        until(() -> history.getAdapter().getItemCount() == 2 && history.findViewHolderForAdapterPosition(1) != null);
        // History shows the fee-inclusive total as a debit next to the receiver's name.
        assertEquals("Ana Cruz -HKD 1,050.00", Screens.texts(history.findViewHolderForAdapterPosition(1).itemView,
                R.id.lblName, R.id.lblDollarSign, R.id.lblDollar));
    }

    @Test
    public void receiverFormStopsAtEachEmptyField() throws Exception {
        Activity form = form("IDN");
        // Tapping City before a State is chosen shows the empty-state error and starts no picker.
        form.findViewById(R.id.txtAddressCity).performClick();
        assertEquals(context.getString(R.string.error_emq_empty_address_state), shown());
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        // Each save attempt reports only the first empty field. The order is first name, ID
        // number, mobile, address line, state, city, bank and then account.
        save(form, R.string.error_emq_empty_legal_name_first);
        text(form, R.id.lblFirstName, "Siti");
        save(form, R.string.error_emq_empty_id_number);
        text(form, R.id.lblIDNumber, "3201");
        // The mobile field is cleared explicitly, so the check does not depend on whatever the
        // form filled in.
        text(form, R.id.lblMobileNum, "");
        save(form, R.string.error_emq_empty_mobile_number);
        text(form, R.id.lblMobileNum, "+62812345678");
        save(form, R.string.error_emq_empty_address_line);
        text(form, R.id.txtAddressLine, "Jl. Merdeka 1");
        save(form, R.string.error_emq_empty_address_state);
        // State and city are set as text, since validation reads what the fields show.
        text(form, R.id.txtAddressState, "Bali");
        save(form, R.string.error_emq_empty_address_city);
        text(form, R.id.txtAddressCity, "Denpasar");
        save(form, R.string.error_emq_empty_bank);
        form.findViewById(R.id.lblBank).performClick();
        // The bank can only come back as a picker result, so a Bank parcel is delivered under
        // EMQ_SELECT_BANK.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("EMQ_SELECT_BANK", new Gson().fromJson("{\"bankId\":\"ID014\",\"bankName\":\"BCA\"}", Bank.class)));
        save(form, R.string.error_emq_empty_account_number);

        Activity phl = form("PHL");
        text(phl, R.id.lblFirstName, "Ana");
        // A Philippine receiver also needs a last name, checked right after the first name.
        save(phl, R.string.error_emq_empty_legal_name_last);
        text(phl, R.id.lblLastName, "Cruz");
        // With both names given, the next refusal for this form is the address line.
        save(phl, R.string.error_emq_empty_address_line);
    }

    @Test
    public void amountMustBeGivenAndFrom500To8000() throws Exception {
        PayeeInfo receiver = new Gson().fromJson("{\"payeeId\":\"EMQ9\",\"country\":\"PHL\",\"legalNameFirst\":\"Ana\"}", PayeeInfo.class);
        Activity remark = start(EmqRemarkActivity.class,
                new Intent(context, EmqRemarkActivity.class).putExtra("EMQ_SELECT_RECEIVER", receiver));
        remark.findViewById(R.id.btnNext).performClick();
        // An empty amount has its own message, separate from the out-of-range one.
        assertEquals(context.getString(R.string.error_emq_empty_amount), shown());
        // The first two values lie just outside the allowed range on either side, and "." is not a
        // number at all. All three give the same invalid-amount message.
        for (String amount : new String[]{"499.99", "8,000.01", "."}) {
            text(remark, R.id.txtAmount, amount);
            remark.findViewById(R.id.btnNext).performClick();
            assertEquals(context.getString(R.string.error_emq_invalid_amount), shown());
        }
        idle();
        // No refusal may start a screen, and idle first lets any posted work run.
        assertNull(shadowOf(remark).getNextStartedActivity());
    }

    @Test
    public void nextWithoutAReceiverAsksForNoQuote() throws Exception {
        // Without an EMQ_SELECT_RECEIVER extra, Next starts nothing, not even the quote request.
        Activity remark = start(EmqRemarkActivity.class, new Intent(context, EmqRemarkActivity.class));
        text(remark, R.id.txtAmount, "1000");
        remark.findViewById(R.id.btnNext).performClick();
        idle();
        assertNull(shadowOf(remark).getNextStartedActivity());
    }

    @Test
    public void turningTheStatusScreenKeepsItsOutcomeAndSubmitsOnce() throws Exception {
        JsonObject quote = quote(seed("PHL", "Ana", "Cruz", "PH010", "12345678"), 600);
        ActivityController<EmqStatusActivity> screen = controller(EmqStatusActivity.class,
                pinDone(quote.get("trxId").getAsString(), quote.get("resourceId").getAsString()));
        until(() -> screen.get().findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        // Recreating the screen must keep the shown success. A second confirm would be refused as
        // already submitted, as the next test shows, and would fill lblErrorMessage.
        screen.recreate();
        until(() -> screen.get().findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.pay_submitted_success), Screens.text(screen.get(), R.id.lblStatus));
        assertEquals("", Screens.text(screen.get(), R.id.lblErrorMessage));
    }

    @Test
    public void failedConfirmShowsTheServersReasonAndDropsTheToken() throws Exception {
        JsonObject quote = quote(seed("PHL", "Ana", "Cruz", "PH010", "12345678"), 600);
        // The transfer is confirmed here with a separate token, so the status screen's own confirm
        // is the second one and the server refuses it.
        confirm(quote, token());
        Activity status = afterPin(quote.get("trxId").getAsString(), quote.get("resourceId").getAsString());
        until(() -> status.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        // The server's message is shown with its code in brackets on a new line.
        assertEquals("The transfer has already been submitted.\n[EMQ0005]", Screens.text(status, R.id.lblErrorMessage));
        // The transaction token is dropped even when the confirm fails.
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        status.findViewById(R.id.btnNext).performClick();
        // The button under a failed status leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts a screen as the app does. The first screen of a run is slow to create on a loaded
     * host, so the session is marked as fresh as the login left it before the screen's requests.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        AuthStateManager.getInstance(context).markUpdated();
        // The remaining lifecycle steps run in the order the framework uses, so the screen is
        // resumed and visible when it is returned.
        return screen.start().postCreate(null).resume().visible();
    }

    /** Where the transaction PIN step returns: its token stored, the status screen started. */
    private Activity afterPin(String trxId, String resourceId) {
        return start(EmqStatusActivity.class, pinDone(trxId, resourceId));
    }

    /** The transaction PIN step's token stored; the intent with which it opens the status screen. */
    private Intent pinDone(String trxId, String resourceId) {
        // The token has to be stored before the status screen starts, because that screen submits
        // the transfer when it opens.
        SignIn.transaction(context, token());
        return new Intent(context, EmqStatusActivity.class)
                .putExtra("PIN_LOGIN_CONFIRM_TRXID_KEY", trxId)
                .putExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY", resourceId)
                .putExtra("PIN_LOIGN_SET_TITLE", R.string.menu_remit);
    }

    private Activity form(String country) {
        // Any code other than PHL gives the Indonesian form.
        Country c = country.equals("PHL") ? Country.createPhilippines() : Country.createIndonesia();
        return start(EmqAddNewReceiverActivity.class,
                new Intent(context, EmqAddNewReceiverActivity.class).putExtra("EMQ_SELECTED_COUNTRY", c));
    }

    private void save(Activity form, int error) {
        form.findViewById(R.id.btnNext).performClick();
        // shown() dismisses the dialog, so the next save's dialog is the latest one again.
        assertEquals(context.getString(error), shown());
    }

    /** Opens a picker from the form, taps its first row and hands the result back. */
    private String pick(Activity form, int field, Class<? extends Activity> picker) throws Exception {
        form.findViewById(field).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // This fails if the field opened a different picker than expected.
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        Activity list = start(picker, request.intent);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The picker's own result code and intent are passed back as the framework would pass
        // them. idle then lets the form apply them before its text is read.
        shadowOf(form).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        return Screens.text(form, field);
    }

    /** The text of the message dialog on screen, which is closed. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a MessageDialog that is still showing counts, so a dialog left over from an earlier
        // step cannot satisfy the check.
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.lblMessage)).getText().toString();
        dialog.dismiss();
        return text;
    }

    private static void text(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) {
        // The final assertion makes a condition that never came true fail the test at this point.
        Screens.await(done);
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** A token of the user's own, told apart from the others by its number. */
    private static String token() {
        // Each token carries the claim "n" with the next counter value, so no two tokens are
        // alike.
        return Tokens.issue(USER, new HashMap<>(Collections.singletonMap("n", ++tokens)), 300000);
    }

    /** Server state set up for a test the way the app's own calls would leave it. */
    private String seed(String country, String first, String last, String bank, String account) throws Exception {
        // The JSON is built by concatenation without escaping, so the arguments must not contain
        // quotes or backslashes. The mobile number and the address line are fixed, and the new
        // payeeId is returned.
        return call("POST", "emq-remittance-payee/create", "{\"country\":\"" + country + "\",\"legalNameFirst\":\"" + first
                + "\",\"legalNameLast\":\"" + last + "\",\"emqBankId\":\"" + bank + "\",\"accountNumber\":\"" + account
                + "\",\"mobileNumber\":\"+63912345678\",\"addressLine\":\"1 Main St\"}").get("payeeId").getAsString();
    }

    private JsonObject quote(String payeeId, double amount) throws Exception {
        // A double is written into the JSON as it prints, so 1000 becomes 1000.0. The quote
        // returned carries the trxId and resourceId that confirm and the status screen use.
        return call("POST", "emq-remittance-transfer/create",
                "{\"payeeId\":\"" + payeeId + "\",\"amount\":" + amount + ",\"tcVersion\":\"0\"}");
    }

    private void confirm(JsonObject quote, String transactionToken) throws Exception {
        // The bearer here is the given transaction token, not a fresh user token.
        send("POST", "emq-remittance-transfer/" + quote.get("resourceId").getAsString() + "/confirm",
                "{\"trxId\":\"" + quote.get("trxId").getAsString() + "\"}", transactionToken);
    }

    private JsonObject call(String method, String path, String json) throws Exception {
        // Every call uses a new user token and so advances the counter.
        return send(method, path, json, token());
    }

    private JsonObject send(String method, String path, String json, String bearer) throws Exception {
        // The base URL comes from the fps.api.url system property. A null json gives a request
        // with no body, which OkHttp requires for GET.
        Request request = new Request.Builder()
                .url(System.getProperty("fps.api.url") + "gw/ifpsmicroservice/api/ifps/" + path)
                .header("Authorization", "Bearer " + bearer)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json))
                .build();
        // try-with-resources closes the response after its body has been read.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return PaymentServer.parse(response.body().string());
        }
    }
}
