/*
 * Tests the personal QR code, the request-money form and the request code screen under
 * Robolectric, with native graphics so that the drawn code can be decoded back to text by zxing.
 * setUp registers an addressing record for the user in QrRoutes.REGISTRATIONS, which the server
 * answers from, then signs the user in and gives the profile a nickname. tearDown clears that
 * record and stops the server. One test then signs in as a second user and passes the decoded
 * request code to PayTest.scan, which joins requesting money to paying it.
 */
package com.ralrinix.fps.requestmoney;

import static com.ralrinix.fps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.pay.PayActivity;
import com.ralrinix.fps.pay.PayTest;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.stub.QrRoutes;
import com.ralrinix.fps.utils.FpsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

/** Request money: the personal QR code, a payment request and the rules of its form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestMoneyTest {

    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        JsonObject owner = new JsonObject();
        owner.addProperty("proxyIdType", "MOBN");
        owner.addProperty("proxyId", "+852-91234567");
        owner.addProperty("name", "CHAN TAI MAN");
        owner.addProperty("nameZh", "陳大文");
        owner.addProperty("agent", "003");
        // The record is kept under the user name, and its proxy id and names reappear in the codes
        // and on the pay screen.
        QrRoutes.REGISTRATIONS.put("chan", owner);
        SignIn.as(RuntimeEnvironment.getApplication(), "chan", new java.util.HashMap<>());
        FpsUtils.currentUser = new UserProfile();
        // The nickname is the name the personal code screen shows.
        FpsUtils.currentUser.setNickname("Tai Man");
    }

    @After
    public void tearDown() throws Exception {
        QrRoutes.REGISTRATIONS.clear();
        server.stop();
    }

    @Test
    public void personalCodeThenRequestForEachOfThree() throws Exception {
        Activity personal;
        // The screen sizes the code by the image's width: hold the stand-in's answer (its
        // dispatch is synchronized on it) until the screen is laid out, as a phone would.
        synchronized (server) {
            personal = Robolectric.buildActivity(PersonalQRCodeActivity.class).setup().get();
            idle();
        }
        String raw = decode(waitForCode(personal));
        // The personal code must begin with the fixed prefix, carry the registered proxy id and
        // name the currency, but carry no amount field.
        assertTrue(raw, raw.startsWith("000201010211") && raw.contains("0313+852-91234567"));
        assertTrue(raw, raw.contains("5303344") && !raw.contains("5406"));
        assertEquals("Tai Man", text(personal, R.id.lblName));

        personal.findViewById(R.id.btnNext).performClick();
        Intent next = Screens.started(RequestMoneyActivity.class);
        Activity form = Robolectric.buildActivity(RequestMoneyActivity.class, next).setup().get();
        ((EditText) form.findViewById(R.id.txtAmount)).setText("1000");
        form.findViewById(R.id.btnAdd).performClick();
        // Two presses of btnAdd take the split to three payers, so 1000 / 3 gives a share of
        // 333.33 at two decimals.
        form.findViewById(R.id.btnAdd).performClick();
        assertEquals("333.33", text(form, R.id.lblAmount));
        form.findViewById(R.id.btnNext).performClick();
        Intent shown = Screens.started(RequestMoneyQRCodeActivity.class);

        Activity request = Robolectric.buildActivity(RequestMoneyQRCodeActivity.class, shown)
                .setup().get();
        raw = decode(waitForCode(request));
        // The bitmap must encode exactly the raw data the form passed along.
        assertEquals(shown.getStringExtra("REQUEST_MONEY_QRCODE_RAWDATA_KEY"), raw);
        // dynamic, HKD, and the share of each of the three payers as the amount
        assertTrue(raw, raw.startsWith("000201010212") && raw.contains("53033445406333.33"));
        assertEquals("HKD", text(request, R.id.lblCurrency));
        assertEquals("333.33", text(request, R.id.lblAmount));

        // A code made here pays there: another user of FPS scans it to pay the requester.
        SignIn.as(RuntimeEnvironment.getApplication(), "amy",
                new java.util.HashMap<>(Collections.singletonMap("PAYMENT_ALLOWED_IND", "Y")));
        // The code is scanned as the second user, and the pay screen must show the requester's
        // registered names, the share and the currency.
        PayActivity pay = PayTest.scan(raw);
        assertEquals("CHAN TAI MAN (陳大文) 333.33 HKD Harbour Bank", text(pay, R.id.lblName) + " "
                + text(pay, R.id.txtAmount) + " " + text(pay, R.id.btnCurrency) + " "
                + text(pay, R.id.lblBankName));
    }

    @Test
    public void formRefusesWhatItCannotRequest() {
        Activity form = Robolectric.buildActivity(RequestMoneyActivity.class).setup().get();
        EditText amount = form.findViewById(R.id.txtAmount);
        // The refusals come in order: no amount, an amount that is not a number, no split count,
        // and then a share below one dollar.
        assertEquals(R.string.error_request_empty_amount, refusal(form));
        amount.setText(".");
        assertEquals(R.string.error_request_valid_amount, refusal(form));
        amount.setText("2");
        ((EditText) form.findViewById(R.id.lblSplitCount)).setText("");
        assertEquals(R.string.error_request_at_least_one_people, refusal(form));
        ((EditText) form.findViewById(R.id.lblSplitCount)).setText("3");
        // An amount of 2 split three ways gives 0.67 per payer, which is below the minimum.
        assertEquals("0.67", text(form, R.id.lblAmount));
        assertEquals(R.string.error_request_at_least_one_dollar, refusal(form));

        form.findViewById(R.id.btnCurrency).performClick();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        idle();
        // The second row of the currency sheet switches the form to CNY, and that currency has a
        // refusal message of its own.
        sheet.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("CNY", text(form, R.id.lblCurrency));
        assertEquals(R.string.error_request_at_least_one_dollar_cny, refusal(form));
    }

    @Test
    public void shareUnderAGermanLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is shared across the whole JVM, so it is restored in finally even if
        // the test fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity form = Robolectric.buildActivity(RequestMoneyActivity.class).setup().get();
            ((EditText) form.findViewById(R.id.txtAmount)).setText("1000");
            ((EditText) form.findViewById(R.id.lblSplitCount)).setText("3");
            form.findViewById(R.id.btnNext).performClick();
            // A German locale would write the decimal as a comma, but the amount passed on must
            // still use a dot.
            assertEquals("333.33", Screens.started(RequestMoneyQRCodeActivity.class)
                    .getStringExtra("REQUEST_MONEY_AMOUNT_KEY"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void requestCodeScreenRotated() {
        Intent shown = new Intent(RuntimeEnvironment.getApplication(), RequestMoneyQRCodeActivity.class)
                .putExtra("REQUEST_MONEY_CCY_KEY", "CNY").putExtra("REQUEST_MONEY_AMOUNT_KEY", "50")
                .putExtra("REQUEST_MONEY_QRCODE_RAWDATA_KEY", "000201010212");
        Activity request = Robolectric.buildActivity(RequestMoneyQRCodeActivity.class, shown)
                .setup().recreate().get();
        assertEquals("CNY 50.00", text(request, R.id.lblCurrency) + " " + text(request, R.id.lblAmount));
    }

    @Test
    public void userWithoutAddressingIsSentToReRegister() {
        // With no addressing record the personal screen shows an error in place of a code.
        QrRoutes.REGISTRATIONS.clear();
        Activity personal = Robolectric.buildActivity(PersonalQRCodeActivity.class).setup().get();
        Screens.until(() -> Screens.dialog() != null);
        Dialog dialog = Screens.dialog();
        assertEquals(personal.getString(R.string.error_addressing_cancelled),
                ((TextView) dialog.findViewById(R.id.lblMessage)).getText().toString());
        assertNull(((ImageView) personal.findViewById(R.id.imgQRCode)).getDrawable());
        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent reset = Screens.started(RegAmendmentActivity.class);
        // Confirming the error starts re-registration of the reset type.
        assertEquals("PROFILE_REG_TYPE_RESET", reset.getStringExtra("PROFILE_REG_TYPE"));
    }

    /** Presses Next; returns the message of the dialog shown, having checked nothing was sent. */
    private static int refusal(Activity form) {
        // The reset makes the latest dialog the one raised by this press.
        ShadowDialog.reset();
        form.findViewById(R.id.btnNext).performClick();
        idle();
        // Every intent the press started is checked, and each must have no component, so no screen
        // of the app was opened.
        for (Intent started; (started = shadowOf(form).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage))
                .getText().toString();
        for (int id : new int[]{R.string.error_request_empty_amount, R.string.error_request_valid_amount,
                R.string.error_request_at_least_one_people, R.string.error_request_at_least_one_dollar,
                R.string.error_request_at_least_one_dollar_cny}) {
            // The message is mapped back to its string id. It returns 0 when nothing matches,
            // which fails the caller's assertEquals.
            if (form.getString(id).equals(message)) {
                return id;
            }
        }
        return 0;
    }

    private static Bitmap waitForCode(Activity activity) {
        ImageView image = activity.findViewById(R.id.imgQRCode);
        Screens.until(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The text of a QR code drawn edge to edge, read by zxing after adding a quiet zone. */
    private static String decode(Bitmap bitmap) throws Exception {
        // The code is drawn up to its edges, so a white border of one eighth of the width is added
        // on every side. For a 400-pixel-wide code the border is 50 and the buffer 500 pixels
        // wide.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), border = w / 8;
        int[] pixels = new int[(w + 2 * border) * (h + 2 * border)];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        // The offset puts the first pixel at (border, border), and the stride is the padded width,
        // so each row lands inside the white frame.
        bitmap.getPixels(pixels, border * (w + 2 * border) + border, w + 2 * border, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w + 2 * border, h + 2 * border, pixels)));
        // TRY_HARDER makes zxing search more thoroughly before it gives up.
        return new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
