/*
 * Walks the Pay screens in order: contact picker, Pay screen, review, PIN step, status. Each
 * screen is built from the intent the previous one started, against a PaymentServer started for
 * each test, with payments allowed for the signed-in user. openPay, review and confirm chain these
 * steps. confirmWithPin skips the PIN screen by storing a transaction token and building the
 * status screen from the ids the PIN intent carried. until polls by moving the looper clock and
 * sleeping, so replies from the background can land. next drops started intents until it reaches
 * the wanted screen. Tests then read server.payments to see what was sent. AddressBook serves one
 * phone contact to the picker.
 */
package com.ralrinix.fps.pay;

import static com.ralrinix.fps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrinix.fps.R;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.model.AccountSelection;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.stub.PayRoutes;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.Tokens;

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
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The Pay jobs against the payment server stand-in, behind the PIN login: the screens are started
 * the way the app starts them, with the intents the previous screen sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private PaymentServer server;
    /**
     * Robolectric sets up a new application for each test, so this context belongs to the current
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        // The single extra value is copied into a HashMap, so the map handed to SignIn is mutable.
        SignIn.as(context, "amy", new HashMap<>(Collections.singletonMap("PAYMENT_ALLOWED_IND", "Y")));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms looper time and 20 ms real sleep, which is at
        // most 5 s on the clock and about 10 s of real time. It stops as soon as the condition
        // holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        // A final check after the loop, so a condition that never came true fails the test instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so the callers' contains checks just
        // come out false without null handling.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        // Hidden or gone views are skipped together with everything beneath them.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and edit fields are TextViews too, so they count. Each text ends with a newline:
        // a row holding one label "A" gives "A\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The screen that activity started last, started as the app would. */
    static <T extends Activity> T next(Activity activity, Class<T> type) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued. Intents with no component, such as
        // choosers, are dropped, as are intents for other screens, until the wanted one is at the
        // head or the queue is empty. The wanted intent is still queued, so it is taken below. If
        // it never turns up, until fails the test.
        until(() -> {
            Intent intent;
            while ((intent = shadowOf(activity).peekNextStartedActivity()) != null
                    && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
                shadowOf(activity).getNextStartedActivity();
            }
            return intent != null;
        });
        // The screen is created, started and resumed from that exact intent, so its extras are the
        // ones the previous screen sent.
        return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static void clickRow(Activity activity, int recyclerId, int position) throws InterruptedException {
        clickRow(activity.findViewById(recyclerId), position);
    }

    private static void clickRow(RecyclerView list, int position) throws InterruptedException {
        // Waits until the row at that adapter position is bound, since a click on a row not yet
        // laid out would find no view.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** What the transaction PIN step leaves behind: the one-shot token, then the status screen. */
    static ActivityController<PayStatusActivity> confirmWithPin(Activity detail, String user) throws InterruptedException {
        // The PIN screen is taken off the queue without running. In its place SignIn.transaction
        // stores a freshly issued token for the user. The status intent copies the transaction id,
        // resource id and title from the PIN intent into the keys the status screen reads. A
        // missing title becomes 0. The controller is returned so that a caller can recreate the
        // screen.
        until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent pin = shadowOf(detail).getNextStartedActivity();
        SignIn.transaction(detail, Tokens.issue(user, new HashMap<>(), 60000));
        Intent status = new Intent(detail, PayStatusActivity.class)
                .putExtra("PIN_LOGIN_CONFIRM_TRXID_KEY", pin.getStringExtra("PIN_LOGIN_TRXID_KEY"))
                .putExtra("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY", pin.getStringExtra("PIN_LOGIN_RESOURCE_ID_KEY"))
                .putExtra("PIN_LOIGN_SET_TITLE", pin.getIntExtra("PIN_LOIGN_SET_TITLE", 0));
        return Robolectric.buildActivity(PayStatusActivity.class, status).setup();
    }

    /** The Pay screen for what the user typed in the search box of the contact picker. */
    static PayActivity openPay(String typed) throws InterruptedException {
        // The query is submitted (true), and adapter position 1 of the results is the entry
        // picked.
        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery(typed, true);
        clickRow(contacts, R.id.recyclerView, 1);
        return next(contacts, PayActivity.class);
    }

    static PayDetailActivity review(PayActivity pay, String amount) throws InterruptedException {
        ((TextView) pay.findViewById(R.id.txtAmount)).setText(amount);
        // next waits for the review screen, so validation dialogs in place of it make the wait
        // fail.
        pay.findViewById(R.id.btnNext).performClick();
        return next(pay, PayDetailActivity.class);
    }

    static PayStatusActivity confirm(PayDetailActivity detail) throws InterruptedException {
        detail.findViewById(R.id.btnPayDetail).performClick();
        // Confirms as the same user that setUp signed in.
        return confirmWithPin(detail, "amy").get();
    }

    static void pickInSheet(int position) throws InterruptedException {
        // The latest dialog is the bottom sheet the last click opened; its list is searched inside
        // that dialog's window.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickRow(sheet.findViewById(R.id.recyclerView), position);
    }

    /** What the contact picker hands the Pay screen for mary@example.com, with her bank's code. */
    private static AccountSelection mary(String agent) {
        // One payee account is parsed from lenient JSON, with unquoted names and single quotes,
        // which Gson reads. The agent code is spliced into the string, and an empty code leaves
        // the payee with no bank. The receiving account is left with empty values.
        AccountSelection selection = new AccountSelection();
        selection.setPayee(new Payee(Payee.ProxyType.EMAIL, "", "mary@example.com", null));
        selection.setAccounts(new ArrayList<>(Collections.singletonList(new Gson().fromJson(
                "{proxyId:'mary@example.com',cusDisplayedNameEn:'WONG MEI LING',agent:'" + agent + "',customerType:'PERS'}",
                PayeeAccount.class))));
        selection.setBankAccount(new ReceiverAccount("", ""));
        return selection;
    }

    @Test
    public void sendMoneyToATypedEmail() throws Exception {
        PayActivity pay = openPay("mary@example.com");
        assertEquals("WONG MEI LING (黃美玲)", text(pay, R.id.lblName));
        ((TextView) pay.findViewById(R.id.txtRemark)).setText("Dinner");
        // The typed amount "1234.5" must show with grouping and two decimals, and be sent as
        // "1234.50".
        PayDetailActivity detail = review(pay, "1234.5");
        assertEquals("1,234.50", text(detail, R.id.lblDollar));
        assertEquals("Default receiving bank account", text(detail, R.id.lblReceiverBank));

        PayStatusActivity status = confirm(detail);
        until(() -> text(status, R.id.lblStatus).equals("Submitted successfully"));
        // The one-shot transaction token is gone once the payment is submitted.
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        JsonObject paid = server.payments.get(0);
        // The fields are joined into one string, so a single assertion covers every sent value in
        // order. "Y" marks the payee's default bank.
        assertEquals("amy EMAL mary@example.com Peak Savings Bank Y HKD 1234.50 Dinner C",
                String.join(" ", paid.get("user").getAsString(), paid.get("cpProxyIdType").getAsString(),
                        paid.get("cpProxyId").getAsString(), paid.get("cpAgentNameEn").getAsString(),
                        paid.get("isDefaultAgent").getAsString(), paid.get("ccy").getAsString(),
                        paid.get("amount").getAsString(), paid.get("remarks").getAsString(),
                        paid.get("status").getAsString()));
    }

    @Test
    public void chooseTheReceivingBank() throws Exception {
        PayActivity pay = openPay("mary@example.com");
        pay.findViewById(R.id.btnSelectBank).performClick();
        // The bank picker is opened for a result, so its request is read from the result queue,
        // not the plain started queue.
        ShadowActivity.IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
        PaySelectBankActivity banks = Robolectric.buildActivity(PaySelectBankActivity.class, request.intent).setup().get();
        // A one-element array, because the lambda can capture only effectively final locals. It
        // stays at -1 until a bound row's only text is the wanted bank name. Only rows already
        // laid out are scanned.
        int[] harbour = {-1};
        until(() -> {
            RecyclerView list = banks.findViewById(R.id.recyclerView);
            for (int i = 0; i < list.getChildCount() && harbour[0] < 0; i++) {
                if (texts(list.getChildAt(i)).equals("Harbour Bank\n")) {
                    harbour[0] = list.getChildAdapterPosition(list.getChildAt(i));
                }
            }
            return harbour[0] >= 0;
        });
        clickRow(banks, R.id.recyclerView, harbour[0]);
        until(banks::isFinishing);
        // The picker's result code and data are handed back to the Pay screen as the system would
        // on return.
        shadowOf(pay).receiveResult(request.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        assertEquals("Harbour Bank", text(pay, R.id.lblBankName));

        PayDetailActivity detail = review(pay, "50");
        assertEquals("Harbour Bank", text(detail, R.id.lblReceiverBank));
        PayStatusActivity status = confirm(detail);
        until(() -> text(status, R.id.lblStatus).equals("Submitted successfully"));
        // Once the user has picked a bank, the payment is sent with isDefaultAgent "N".
        assertEquals("Harbour Bank N", server.payments.get(0).get("cpAgentNameEn").getAsString() + " "
                + server.payments.get(0).get("isDefaultAgent").getAsString());
    }

    @Test
    public void mendAnUnknownNumber() throws Exception {
        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("91234567", true);
        clickRow(contacts, R.id.recyclerView, 1);
        PayModifyMobileActivity mobile = next(contacts, PayModifyMobileActivity.class);
        TextView areaCode = mobile.findViewById(R.id.txtAreaCode);
        // The area code starts at 852, and the country label follows whatever code is typed.
        assertEquals("852", areaCode.getText().toString());
        assertTrue(text(mobile, R.id.lblCountry).startsWith("Hong Kong"));
        areaCode.setText("853");
        assertTrue(text(mobile, R.id.lblCountry).startsWith("Macao"));
        // An empty area code must stop the next step with a dialog.
        areaCode.setText("");
        mobile.findViewById(R.id.btnNext).performClick();
        assertTrue(dialogText().contains("Please enter the area code."));

        areaCode.setText("852");
        mobile.findViewById(R.id.btnNext).performClick();
        PayActivity pay = next(mobile, PayActivity.class);
        assertEquals("+852-91234567 CHAN TAI MAN (陳大文)", text(pay, R.id.lblPhoneNo) + " " + text(pay, R.id.lblName));
    }

    @Test
    public void inviteAPayeeWhoIsNotRegistered() throws Exception {
        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("joe@example.com", true);
        clickRow(contacts, R.id.recyclerView, 1);
        PayInvitationActivity invitation = next(contacts, PayInvitationActivity.class);
        // The channel button is hidden for an e-mail invitation, which goes straight to a mail
        // chooser.
        assertEquals(View.GONE, invitation.findViewById(R.id.btnSelectChannel).getVisibility());
        ((TextView) invitation.findViewById(R.id.txtRemark)).setText("Join FPS, Joe!");
        invitation.findViewById(R.id.btnNext).performClick();

        Intent chooser = shadowOf(invitation).getNextStartedActivity();
        // The chooser wraps the mail intent, and the address and the typed remark are read from
        // that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("joe@example.com Join FPS, Joe!", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + " " + mail.getStringExtra(Intent.EXTRA_TEXT));

        // A mobile number: WhatsApp first (not installed here), then the SMS app the user picks.
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("98765432", true);
        clickRow(contacts, R.id.recyclerView, 1);
        PayModifyMobileActivity mobile = next(contacts, PayModifyMobileActivity.class);
        mobile.findViewById(R.id.btnNext).performClick();
        PayInvitationActivity sms = next(mobile, PayInvitationActivity.class);
        ((TextView) sms.findViewById(R.id.txtRemark)).setText("Join FPS,\nplease!");
        sms.findViewById(R.id.btnNext).performClick();
        // The first attempt finds the default messaging app missing and shows a dialog. After it
        // is dismissed, the channel sheet picks position 1.
        assertTrue(dialogText().contains("WhatsApp is not installed on this device."));
        ShadowDialog.getLatestDialog().dismiss();
        sms.findViewById(R.id.btnSelectChannel).performClick();
        pickInSheet(1);
        sms.findViewById(R.id.btnNext).performClick();
        Intent message = shadowOf(sms).getNextStartedActivity();
        // The SMS goes to the number with its area code, and the line break typed in the remark is
        // dropped: "Join FPS,\nplease!" is sent as "Join FPS,please!".
        assertEquals("sms:+852-98765432 Join FPS,please!", message.getDataString() + " "
                + message.getStringExtra("sms_body"));
    }

    /** The Pay screen that the scan screen opens for the QR code held before the camera. */
    public static PayActivity scan(String qrCode) throws Exception {
        // Camera permission is granted before the screen is built. The detector is then taken from
        // the fragment's barcodeDetector field by reflection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PayScanQRActivity scan = Robolectric.buildActivity(PayScanQRActivity.class).setup().get();
        Fragment fragment = scan.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        BarcodeDetector detector = ReflectionHelpers.getField(fragment, "barcodeDetector");

        // A preview frame (NV21: the luminance plane, then the chroma) showing the QR code.
        BitMatrix code = new QRCodeWriter().encode(qrCode, BarcodeFormat.QR_CODE, 320, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 at 320 by 240 takes 320 * 240 * 3 / 2 = 115200 bytes. The first 76800 bytes are
        // luminance, one per pixel, and byte i maps to column i % 320 and row i / 320, so i = 321
        // is pixel (1, 1). A dark module gets 0 and a light one 128 + 127 = 255. Every chroma byte
        // gets 128, which is neutral colour.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < 320 * 240 && code.get(i % 320, i / 320) ? 0 : 128 + (i < 320 * 240 ? 127 : 0));
        }
        // The frame goes straight to the detector, as a camera preview frame would. next then
        // waits for the Pay screen this starts.
        detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(nv21), 320, 240, ImageFormat.NV21).build());
        return next(scan, PayActivity.class);
    }

    @Test
    public void scanAQrCodeToPay() throws Exception {
        PayActivity pay = scan(PayRoutes.qrCode("02", "1234567", "012", "HKD", "88.00", "INV-1001"));
        TextView amount = pay.findViewById(R.id.txtAmount);
        TextView reference = pay.findViewById(R.id.txtDebtorRef);
        // The amount and the reference come from the code and are locked (not enabled). The
        // currency and bank come from it too, and the bank button is hidden below.
        assertEquals("88.00 false HKD INV-1001 false Kowloon Commercial Bank", amount.getText() + " "
                + amount.isEnabled() + " " + text(pay, R.id.btnCurrency) + " " + reference.getText() + " "
                + reference.isEnabled() + " " + text(pay, R.id.lblBankName));
        assertEquals(View.GONE, pay.findViewById(R.id.btnSelectBank).getVisibility());
        pay.findViewById(R.id.btnNext).performClick();
        PayDetailActivity detail = next(pay, PayDetailActivity.class);
        assertEquals("88.00 INV-1001", text(detail, R.id.lblDollar) + " " + text(detail, R.id.lblDebtorRef));
    }

    @Test
    public void payARecentPayeeThenRemoveIt() throws Exception {
        PayActivity pay = openPay("mary@example.com");
        // Position 1 in the currency sheet is the currency the recent entry must remember later.
        pay.findViewById(R.id.btnCurrency).performClick();
        pickInSheet(1);
        PayDetailActivity detail = review(pay, "20");
        PayStatusActivity status = confirm(detail);
        until(() -> text(status, R.id.lblStatus).equals("Submitted successfully"));

        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        RecyclerView recents = contacts.findViewById(R.id.recentFriendRecyclerView);
        until(() -> recents.findViewHolderForAdapterPosition(0) != null);
        // Tapping the first recent payee's photo opens the Pay screen again, with the currency and
        // bank label of the last payment.
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPhoto).performClick();
        PayActivity again = next(contacts, PayActivity.class);
        assertEquals("CNY Default receiving bank account", text(again, R.id.btnCurrency) + " "
                + text(again, R.id.lblBankName));

        // A long press reveals the cancel mark. Tapping it removes the entry, and the whole recent
        // section must hide.
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPhoto).performLongClick();
        until(() -> recents.findViewHolderForAdapterPosition(0) != null && recents
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCancel).getVisibility() == View.VISIBLE);
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCancel).performClick();
        until(() -> contacts.findViewById(R.id.recentFriendContainer).getVisibility() == View.GONE);
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("w", false);
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("", false);
        assertEquals(View.GONE, contacts.findViewById(R.id.recentFriendContainer).getVisibility());
        PaySelectContactActivity reopened = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        until(() -> reopened.findViewById(R.id.recentFriendContainer).getVisibility() == View.GONE);
    }

    @Test
    public void amountRules() throws Exception {
        PayActivity pay = openPay("mary@example.com");
        TextView amount = pay.findViewById(R.id.txtAmount);
        // Each case is typed, submitted and its message awaited. The dialog is dismissed each time
        // so that the next dialogText reads the next case's dialog.
        String[][] cases = {{"", "Please enter the amount."}, {".", "Please enter a valid amount."},
                {"0.5", "The amount must be at least HKD 1.00."}};
        for (String[] rule : cases) {
            amount.setText(rule[0]);
            pay.findViewById(R.id.btnNext).performClick();
            until(() -> dialogText().contains(rule[1]));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // An amount with more digits than the field takes is refused outright, so the field stays
        // empty.
        amount.setText("123456.789");
        assertEquals("", amount.getText().toString());
        pay.findViewById(R.id.btnCurrency).performClick();
        pickInSheet(1);
        amount.setText("0.99");
        pay.findViewById(R.id.btnNext).performClick();
        // After the currency is switched, the minimum message names the new currency, and no
        // screen has been started.
        until(() -> dialogText().contains("The amount must be at least CNY 1.00."));
        assertTrue(shadowOf(pay).peekNextStartedActivity() == null);
    }

    @Test
    public void noReceivingBankChosen() throws Exception {
        // An empty agent code gives the payee no receiving bank, so Next must stop with a dialog.
        AccountSelection selection = mary("");
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent(context, PayActivity.class).putExtra("SEND_MONEY_DATA", selection)).setup().get();
        ((TextView) pay.findViewById(R.id.txtAmount)).setText("10");
        pay.findViewById(R.id.btnNext).performClick();
        until(() -> dialogText().contains("Please select the receiving bank."));
    }

    @Test
    public void anAddressListSentAsNullLeavesNoAccounts() throws Exception {
        JsonObject answer = new JsonObject();
        answer.add("addressInfoList", JsonNull.INSTANCE);
        // The one-off answer is keyed on the address path, which ends in the URL-safe, unpadded
        // Base64 of the number. A null list in it must give SUCCESS with zero addresses, not a
        // failure.
        server.once.put("/gw/ifpsmicroservice/api/ifps/addressing/MOBN/"
                + Base64.getUrlEncoder().withoutPadding().encodeToString("91234567".getBytes()), answer);
        SendMoneyViewModel model = new SendMoneyViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        model.loadAddresses("MOBN", "91234567", null);
        until(() -> model.getStatus().getValue().status == ApiResult.ResultStatus.SUCCESS);
        assertEquals(ApiResult.ResultStatus.SUCCESS, model.getStatus().getValue().status);
        assertEquals(0, model.getAddresses().size());
    }

    @Test
    public void aReplyWithNullIdsOpensNoPinStep() throws Exception {
        PayDetailActivity detail = review(openPay("mary@example.com"), "10");
        JsonObject ids = new JsonObject();
        ids.add("trxId", JsonNull.INSTANCE);
        ids.add("resourceId", JsonNull.INSTANCE);
        // The next payment reply carries null ids. The wait lasts until that answer has been used
        // and the progress dialog is gone. No PIN screen may have been started by then.
        server.once.put("/gw/ifpsmicroservice/api/ifps/payments", ids);
        detail.findViewById(R.id.btnPayDetail).performClick();
        until(() -> server.once.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void presetAmountWithoutCurrency() throws Exception {
        AccountSelection selection = mary("004");
        PaymentRequest preset = new PaymentRequest();
        preset.setAmount("88.00");
        preset.setDefaultAgent("N");
        selection.setPaymentRequest(preset);
        // A preset amount with no currency still arrives locked.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent(context, PayActivity.class).putExtra("SEND_MONEY_DATA", selection)).setup().get();
        TextView amount = pay.findViewById(R.id.txtAmount);
        assertEquals("88.00 false", amount.getText() + " " + amount.isEnabled());
    }

    @Test
    public void bankWithoutAReceiptMode() throws Exception {
        // put returns the entry it replaces, and finally puts it back so that later tests see the
        // usual bank data.
        String[] peak = PayRoutes.BANKS.put("004", new String[]{"Peak Savings Bank", "山頂儲蓄銀行", "山顶储蓄银行", null, ""});
        try {
            PayActivity pay = openPay("mary@example.com");
            ((TextView) pay.findViewById(R.id.txtAmount)).setText("10");
            pay.findViewById(R.id.btnNext).performClick();
            // With this bank entry, submitting on the Pay screen fails with a dialog and opens no
            // review screen.
            until(() -> dialogText().contains("The payment could not be submitted."));
            assertNull(shadowOf(pay).peekNextStartedActivity());
        } finally {
            PayRoutes.BANKS.put("004", peak);
        }
    }

    @Test
    public void amountUnderAGermanLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is shared by the whole JVM, hence the restore in finally. Under it
        // the amount must still travel with a dot as "1234.50".
        Locale.setDefault(Locale.GERMANY);
        try {
            PayDetailActivity detail = review(openPay("mary@example.com"), "1234.5");
            assertEquals("1234.50", ((PaymentRequest) detail.getIntent()
                    .getSerializableExtra("SEND_MONEY_DATA_KEY")).getAmount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rotateTheReviewAndStatusScreens() throws Exception {
        // Each screen is recreated, as on rotation, right after setup, and must keep the data its
        // intent brought.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, openPay("mary@example.com").getIntent())
                .setup().recreate().get();
        PayDetailActivity detail = Robolectric.buildActivity(PayDetailActivity.class,
                review(pay, "10").getIntent()).setup().recreate().get();
        assertEquals("10.00", text(detail, R.id.lblDollar));
        detail.findViewById(R.id.btnPayDetail).performClick();
        ActivityController<PayStatusActivity> status = confirmWithPin(detail, "amy");
        until(() -> status.get().findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        // The server's request count before recreating the status screen must equal the count
        // after it, so the recreated screen shows the stored result without sending again.
        int requests = server.requestCount();
        status.recreate();
        until(() -> status.get().findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        assertEquals("Submitted successfully|", text(status.get(), R.id.lblStatus) + "|"
                + text(status.get(), R.id.lblErrorMessage));
        assertEquals(requests, server.requestCount());
    }

    @Test
    public void fpsIdNotFound() throws Exception {
        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        ((SearchView) contacts.findViewById(R.id.searchView)).setQuery("7654321", true);
        // Position 1 of the results leads to a sheet, whose position 1 is then picked; the lookup
        // must end in the not-registered dialog.
        clickRow(contacts, R.id.recyclerView, 1);
        pickInSheet(1);
        until(() -> dialogText().contains("This mobile number, e-mail address or FPS ID is not registered for FPS."));
    }

    @Test
    public void failedConfirm() throws Exception {
        // An amount of 60000 is answered by the server as a failure.
        PayStatusActivity status = confirm(review(openPay("mary@example.com"), "60000"));
        // The message shows the text and, on its own line, the bracketed code.
        until(() -> text(status, R.id.lblErrorMessage).equals("Insufficient balance.\n[PY0004]"));
        // The transaction token is cleared on failure as well, and the server records status F
        // with the error code.
        assertNull(TransactionAuthStateManager.getInstance(context).getCurrentState().getAccessToken());
        assertEquals("F PY0004", server.payments.get(0).get("status").getAsString() + " "
                + server.payments.get(0).get("errorCode").getAsString());
    }

    /** The phone's address book (contacts provider), holding one contact. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the caller asked for. A row is added
            // for a phone list query (with no selection args, or when the first one contains the
            // shown name) and for a phone lookup. A lookup matches when the digits of its last
            // segment equal the stored number's, so "+852 9123 4567" matches.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            boolean phones = path.startsWith("/data/phones") && (args == null || args[0].contains("Chan"));
            if (phones || path.startsWith("/phone_lookup/") && uri.getLastPathSegment().replaceAll("[^0-9]", "")
                    .equals("85291234567")) {
                // Only the display name, number and _ID columns get values, and any other
                // requested column is null.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Chan Tai Man"
                            : projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+852 9123 4567"
                            : projection[i].equals(ContactsContract.PhoneLookup._ID) ? "7" : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // The provider keeps no state, and insert, delete and update below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void payAPhoneContact() throws Exception {
        // Contacts permission is granted, and the provider is registered under the contacts
        // authority, so the picker's contact queries reach AddressBook.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        PaySelectContactActivity contacts = Robolectric.buildActivity(PaySelectContactActivity.class).setup().get();
        clickRow(contacts, R.id.recyclerView, 1);
        PayActivity pay = next(contacts, PayActivity.class);
        // The contact's spaced number must reach the Pay screen as "+852-91234567" together with
        // its display name.
        assertEquals("+852-91234567 Chan Tai Man", text(pay, R.id.lblPhoneNo) + " " + text(pay, R.id.lblName));
    }
}
