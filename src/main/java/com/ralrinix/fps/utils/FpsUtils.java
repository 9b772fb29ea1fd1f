/*
 * Static helpers for an Android payments app, together with mutable static session state that
 * several of the methods read and reset. Photo loading runs from loadContactPhoto to
 * getContactPhotoUri. On a retry, getContactPhotoUri decrypts the stored mobile number and
 * searches the contacts through findContactByQuery. Device identity flows from getDeviceUuid into
 * JWTs signed with a keystore key under the alias "FPS", and getAccessToken keeps its token in
 * cachedToken until clearSession or resetRegistration empties it. QR bitmaps come from
 * generateQrCode, with an optional centred logo added by overlayLogo, and the remaining members
 * are input filters, regex validators and formatters that stand alone.
 */
package com.ralrinix.fps.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.keystore.KeyStoreAccess;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.UserProfile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FpsUtils {
    /**
     * Empty means no token is held. getAccessToken fills it on demand, and clearSession and
     * resetRegistration set it back to empty, so the next call signs a fresh token.
     */
    public static String cachedToken = "";
    public static String lastLoginTime = "";
    public static Boolean activeHkiclAcc = true;
    public static boolean settingsLoaded = false;
    public static boolean pinResetPending = false;
    public static int qrLogoSize = 0;
    public static int qrCodeSize = 0;
    /**
     * getContactPhotoUri decrypts this value together with mobileNoKey on its retry path, so both
     * fields must be set as a pair before a retry lookup can succeed.
     */
    public static String encryptedMobileNo = "";
    public static String mobileNoKey = "";
    public static UserProfile currentUser;
    /**
     * Only isInitialized has an explicit initialiser here, but all five fields take false by
     * default. clearSession resets isLoggedIn, isInitialized and pinResetDialogShown, and leaves
     * upgradeDeferred and addressingDialogShown as they are.
     */
    public static boolean upgradeDeferred, pinResetDialogShown, isLoggedIn, addressingDialogShown, isInitialized = false;
    public static float pxToDp(Context context, float px){
        // Divides by the density scale, which is densityDpi over the 160 dpi baseline. On a 480
        // dpi screen the scale is 3, so 300 px becomes 100 dp.
        return px / ((float)context.getResources().getDisplayMetrics().densityDpi /
                ((float)DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Resolves a string resource by its name at run time. The platform lookup returns 0 when the
     * app package has no string with that name.
     */
    public static int getStringResId(Context c, String id) {
        String packageName = c.getPackageName();
        return c.getResources().getIdentifier(id, "string", packageName);
    }

    /**
     * When logoSize is 0, the logo is scaled to 15.6 percent of each side of the code; any other
     * value gives a square logo of that many pixels.
     */
    public static Bitmap overlayLogo(Bitmap code, Bitmap logo, int logoSize) {
        int bmOverlayHeight = code.getHeight();
        int bmOverlayWidth = code.getWidth();

        // The overlay copies the code's size and config, and the code is drawn unscaled.
        Bitmap bmOverlay = Bitmap.createBitmap(bmOverlayWidth, bmOverlayHeight, code.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        int actualWidth = canvas.getWidth();
        int actualHeight = canvas.getHeight();

        canvas.drawBitmap(code, new Matrix(), null);
        Bitmap scaledLogo;
        if (logoSize == 0) {
            // Worked case: a 500 by 500 code gives 78.0 by 78.0, and the int casts below truncate
            // any fraction.
            double logoWidth = (bmOverlayWidth * 0.156);
            double logoHeight = (bmOverlayHeight * 0.156);
            scaledLogo = Bitmap.createScaledBitmap(logo, (int) logoWidth, (int) logoHeight, true);
        }
        else {
            scaledLogo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);
        }

        // Halving the leftover space centres the logo. With a 500 px code and a 78 px logo, both
        // offsets are (500 - 78) / 2 = 211. A logo larger than the code gives negative offsets and
        // is clipped at the edges.
        int centreX = (actualWidth - scaledLogo.getWidth()) / 2;
        int centreY = (actualHeight - scaledLogo.getHeight()) / 2;

        canvas.drawBitmap(scaledLogo, centreX, centreY, null);

        return bmOverlay;
    }

    /**
     * Returns null if encoding or drawing throws, so callers must be ready for a missing bitmap.
     * The bitmap takes the matrix's own width and height rather than w and h directly.
     */
    public static Bitmap generateQrCode(String myCodeText, int w, int h, boolean withLogo, Bitmap logo, int logoSize) {
        try {
            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is the highest QR error correction level, so the code can still be read with
            // part of its centre covered by the logo.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A margin of 0 drops the quiet zone, so the modules run to the edge of the bitmap.
            hintMap.put(EncodeHintType.MARGIN, 0);
            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText, BarcodeFormat.QR_CODE, w, h, hintMap);
            int mw = bitMatrix.getWidth();
            int mh = bitMatrix.getHeight();
            // Row-major buffer: column x of row y sits at y * mw + x, which is the layout
            // setPixels reads with a stride of mw.
            int[] pixels = new int[mw * mh];
            for (int y = 0; y < mh; y++) {
                int offset = y * mw;
                for (int x = 0; x < mw; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ?
                                    Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, mw, 0, 0, mw, mh);
            if (withLogo) {
                return overlayLogo(bitmap, logo, logoSize);
            }
            return bitmap;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * There are two strategies. Without retry, it reads the device owner's profile and builds a
     * display-photo URI from its _id. With retry, it looks up a contact by the decrypted mobile
     * number. Any exception, including one from a null cursor, ends in null.
     */
    public static Uri getContactPhotoUri(Context context, boolean retry) {
        try {
            String your_number = "";
            if (!retry) {
                Cursor phones = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
                int count = phones.getCount();
                phones.moveToFirst();
                String[] columnNames = phones.getColumnNames();
                int position = phones.getPosition();
                // The profile is used only when it has exactly one row and the cursor landed on
                // it. Zero or several rows leave the id empty, and the method falls through to
                // return null.
                if (count == 1 && position == 0) {
                    for (int i = 0; i < columnNames.length; i++) {
                        String columnIndex = columnNames[i];
                        String columnValue = phones.getString(phones.getColumnIndex(columnIndex));
                        // The scan stops at the _id column. That value is the contact id appended
                        // to the contacts URI below.
                        if (columnIndex.equals("_id")) {
                            your_number = columnValue;
                            break;
                        }
                    }
                }
                phones.close();

                if (!TextUtils.isEmpty(your_number)) {
                    // Long.valueOf throws on a non-numeric id, and the outer catch turns that into
                    // a null result.
                    long profile_contact_id = Long.valueOf(your_number);
                    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, profile_contact_id), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                    if (photoUri == null) {
                        return null;
                    }
                    return photoUri;
                }
            } else {
                // The stored number is decrypted with its key, and the plain number is then used
                // as the contact search query.
                String contactNumber = CryptoUtils.getInstance().decrypt(encryptedMobileNo, mobileNoKey);
                Log.d("DEBUG", "photo lookup by the contact number");
                if (!TextUtils.isEmpty(contactNumber)) {
                    Payee payee = findContactByQuery(context, contactNumber);
                    // The photo URI string is the one set by findContactByQuery. If no contact
                    // matched, it is unset and the exception ends in the catch, returning
                    // null.
                    return Uri.parse(payee.getPhotoUri());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the edit to a copy of the current text, then removes commas and checks the result.
     * It must be up to five integer digits, optionally followed by a point and up to two decimals.
     * For example, "12345.67" and ".5" pass, while "123456" and "1.234" are rejected.
     */
    public static InputFilter amountInputFilter() {
        return new InputFilter() {

            final int decimalDigits;
            final int integerDigits;

            {
                integerDigits = 5;
                decimalDigits = 2;
            }

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder builder = new StringBuilder(dest);
                builder.replace(dstart, dend, source.subSequence(start, end).toString());

                if (!builder.toString().replace(",", "").matches("(([0-9]{1})([0-9]{0,4})?)?(\\.[0-9]{0,2})?")) {

                    // An empty source means a deletion. Returning the replaced slice of dest puts
                    // that text back, so a deletion that would break the format is undone. A
                    // rejected insertion is dropped by returning an empty string.
                    if (source.length() == 0) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
                // Null tells the framework to accept the edit as typed.
                return null;
            }
        };
    }

    /**
     * The id is made once and persisted: ANDROID_ID with a random UUID appended, saved under the
     * "uuid" preference. Later calls return the saved value until clearDeviceUuid empties it.
     * After that a new random suffix is made, and the deviceId claim in signed tokens changes with
     * it.
     */
    public static String getDeviceUuid(Context context) {
        String uuid = PreferencesUtils.getString(context, "uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            uuid += UUID.randomUUID().toString();
            PreferencesUtils.saveString(context, "uuid", uuid);
        }
        return uuid;
    }

    public static String formatAmount(String amount) {
        String output = "";
        try {
            // The amount is reformatted with grouping and 2 decimals, so "1234.5" becomes
            // "1,234.50". The separators are "," and "." in every locale. Null or unparseable
            // input gives "".
            output = String.format(Locale.US, "%,.2f", Double.parseDouble(amount.replace(",", "")));
        } catch (Exception err) {

        }
        return output;
    }

    public static void hideKeyboard(Activity activity) {
        // Only hide when a view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Picasso shows the contact placeholder while loading and on error. A failed first attempt
     * starts a second attempt with retry set to true, which looks the photo up by the stored
     * mobile number. Because that call passes true, its own onError does not start another
     * attempt.
     */
    public static void loadContactPhoto(Context context, ImageView imageView, boolean retry) {
        final Uri photoUri = getContactPhotoUri(context, retry);
        Picasso.get()
                .load(photoUri)
                .placeholder(R.drawable.contact)
                .error(R.drawable.contact)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // After Picasso succeeds, the view is set again directly from the URI.
                            // If that throws, a lookup by mobile number runs instead.
                            imageView.setImageURI(photoUri);
                        } catch (Exception e) {
                            loadContactPhoto(context, imageView, true);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        if (!retry) {
                            loadContactPhoto(context, imageView, true);
                        }
                    }
                });
    }

    public static void disableLongClickSelection(final EditText editText) {
        editText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                // Clearing the menu and returning false stops the selection action mode from
                // starting, so no copy or paste items appear. setLongClickable(false) below also
                // stops long-press selection.
                menu.clear();
                return false;
            }
            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                menu.clear();
                return false;
            }
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }
        });
        editText.setLongClickable(false);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern runs.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static boolean isValidText(String text, int min ,int max) {
        // matches() anchors both ends, so every character must come from the listed set and there
        // must be min to max of them. min and max are spliced into the pattern as they are, so min
        // greater than max makes an invalid pattern that throws.
        return text.matches("(([ A-Za-z0-9 \\. \\& \\+ \\- \\, \\{ \\} \\! \\@ \\# \\$ \\% \\^ \\* \\( \\) \\; \\\\ \\/ \\| \\< \\> \\\" \\' \\? \\= \\: \\[ \\] \\~ \\_ \\` \\\\u0020]){" + min + "," + max + "})");
    }

    /**
     * Contacts are looked up by phone number first, then by name or email substring. An empty
     * Payee comes back on failure, never null.
     */
    public static Payee findContactByQuery(Context context,String query) {
        try {
            String contactId = null;
            Payee payee = new Payee();

            ContentResolver cr = context.getContentResolver();//Activity/Application android.content.Context

            /**
             * First Query, Search contact based on the phone number!
             */
            Cursor cursor = cr.query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(query)),
                    new String[]{
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID},
                    null,
                    null,
                    null);

            if (cursor != null) {
                // When several rows match, each one overwrites the previous, so the last row's id
                // and name are kept.
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                    payee.setName(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                }
                cursor.close();
            }

            /* ##### Second Query, If nothing returned from First Query,############## */
            /* ######  then search the contact based on the name or Email address!##### */
            if (contactId == null) {
                // Wrapping the query in % on both sides matches it anywhere in the display name or
                // the email address. The query is passed as a bound argument rather than being
                // joined into the selection string.
                Cursor emailContactCursor = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Email.DATA,
                                ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI
                        },
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                        new String[]{"%" + query + "%", "%" + query + "%"},
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");

                // Rows are sorted by display name ascending, so the alphabetically last match
                // supplies the id and name. Unlike the first query, this cursor is not checked for
                // null, and a null cursor is caught below, giving an empty Payee.
                while (emailContactCursor.moveToNext()) {
                    contactId = emailContactCursor.getString(
                            emailContactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));

                    payee.setName(emailContactCursor.getString(
                            emailContactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
                }
                emailContactCursor.close();
            }

            if (contactId != null) {
                long personId = Long.valueOf(contactId);
                // The URI points at the contact's photo directory, built from the numeric contact
                // id.
                Uri person = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId),
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                if (person != null) {
                    // getContactPhotoUri reads this URI string back from the payee.
                    payee.setPhotoUri(person.toString());
                }
            }
            return payee;
        } catch (Exception ex) {

        }
        return new Payee();

    }

    public static String sha256Base64(String message) {
        try{
            // Worked size: the SHA-256 digest is 32 bytes, which Base64 encodes to 44 characters
            // including one "=". NO_PADDING trims that to 43, and NO_WRAP keeps it on one line. A
            // null message throws inside the try, and the result is an empty string.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(message.getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch(Exception ex){
            return "";
        }
    }

    public static void clearCookies() {
        try {
            // From API 21 onwards the removal is asynchronous with an empty callback, so it may
            // not have finished when this method returns. Older versions use the synchronous call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                    }
                });
            }else {
                CookieManager.getInstance().removeAllCookie();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void clearDeviceUuid(Context context) {
        // Saving an empty string makes the next getDeviceUuid call generate and save a new id.
        PreferencesUtils.saveString(context, "uuid", "");
    }

    public static boolean isValidAlphanumeric(String text, int min ,int max) {
        // Letters and digits only, min to max of them. With 1 and 3, "a1" passes and "a-1" fails.
        return text.matches("(([A-Za-z0-9]){" + min + "," + max + "})");
    }

    public static ActionMode.Callback disabledActionModeCallback() {
        // Has the same effect as the callback set in disableLongClickSelection, but is returned so
        // callers can attach it to other views themselves.
        ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.clear();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.clear();
                return false;
            }
        };
        return actionModeCallback;
    }

    /**
     * The "FPS" key pair is created on first use, and this method shares it with getAccessToken.
     * The token carries deviceId and codeChallenge claims and is signed RS256 with the private
     * key. An empty challenge or any failure returns an empty string.
     */
    public static String createCodeChallengeJwt(Context context, String codeChallenge) {
        if (!TextUtils.isEmpty(codeChallenge)) {
            try {
                KeyStoreAccess keyStoreAccess = CryptoHelper.getKeyStoreAccess(context);

                if (!keyStoreAccess.containsKey("FPS")) {
                    keyStoreAccess.generateKey("FPS");
                }

                Map<String, Object> claims = new HashMap<String, Object>();
                claims.put("deviceId", getDeviceUuid(context));
                claims.put("codeChallenge", codeChallenge);
                String jws = Jwts.builder()
                        .setClaims(claims)
                        .signWith(
                                SignatureAlgorithm.RS256,
                                ((KeyStore.PrivateKeyEntry) keyStoreAccess.getEntry("FPS")).getPrivateKey()
                        ).compact();
                return jws;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Reformats a timestamp that has a T separator and seconds so that it has a space instead of
     * the T and no seconds. Text that fails to parse comes back unchanged. A null input throws a
     * non-parse exception and gives an empty string.
     */
    public static String formatDateTime(String dateTime) {
        String output = "";
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            java.util.Date date = parserSDF.parse(dateTime);
            SimpleDateFormat displaySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            output = displaySDF.format(date);
        } catch (ParseException e) {
            output = dateTime;
        } catch (Exception ex) {

        }
        return output;
    }

    public static void resetRegistration(Context context){
        // Clearing the token and the device id together means the next getAccessToken call signs a
        // token with the newly generated id.
        FpsUtils.cachedToken = "";
        PreferencesUtils.saveBoolean(context,"isRegistered",false);
        clearDeviceUuid(context);
    }

    public static boolean isValidName(String text, int min ,int max) {
        // Like isValidText but with a smaller punctuation set. The whole string must be min to max
        // characters from the set.
        return text.matches("(([ A-Za-z0-9 \\. \\& \\+ \\- \\, \\! \\$ \\* \\( \\) \\/ \\' \\= \\\\u0020]){" + min + "," + max + "})");
    }

    public static int getPaymentIconRes(String paracod) {
        // Codes are compared ignoring case. Null or any code not listed here gives the unknown
        // icon.
        if (paracod != null) {
            if (paracod.equalsIgnoreCase("MOBN")) {
                return R.drawable.phone;
            } else if (paracod.equalsIgnoreCase("EMAL")) {
                return R.drawable.mail;
            } else if (paracod.equalsIgnoreCase("SVID")) {
                return R.drawable.fps;
            } else if (paracod.equalsIgnoreCase("BBAN")) {
                return R.drawable.bank_ic;
            } else if (paracod.equalsIgnoreCase("AIIN")) {
                return R.drawable.credit;
            }
        }
        return R.drawable.unknown;
    }

    public static void clearSession(Context context) {
        // Resets the auth state managers, cookies and the in-memory session fields. Unlike
        // resetRegistration, it keeps the device id and the registration flag.
        AuthStateManager.getInstance(context).refreshState();
        TransactionAuthStateManager.getInstance(context).invalidateAccessToken();
        FpsUtils.clearCookies();
        currentUser = null;
        isLoggedIn = false;
        isInitialized = false;
        pinResetDialogShown = false;
        cachedToken = "";
        settingsLoaded = false;
    }

    public static boolean isValidNameWithHyphens(String text, int min ,int max) {
        // The first character must be a letter, followed by min to max letters, digits, spaces,
        // points or hyphens, so the total length is min+1 to max+1. With 2 and 4, "Ab-c" passes
        // and "1Abc" fails.
        return text.matches("(^[A-Za-z][A-Za-z0-9 \\.\\-]{" + min + "," + max + "})");
    }

    public static boolean areNotificationsEnabled(Context context){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static boolean isValidLetterName(String text, int min ,int max) {
        // The length rule is as in isValidNameWithHyphens: one letter plus min to max more.
        return text.matches("(^[A-Za-z][A-Za-z0-9 \\.]{" + min + "," + max + "})");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected only when an active network exists and reports itself both available and
        // connected. A null network info short-circuits before the later calls.
        boolean connected = mgr.getActiveNetworkInfo() != null
                && mgr.getActiveNetworkInfo().isAvailable()
                && mgr.getActiveNetworkInfo().isConnected();
        return connected;
    }

    public static InputFilter unsafeCharFilter =  new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend) {

            // If any character is a surrogate half or an other-symbol character, the whole
            // insertion is dropped, not just that character. Characters outside the basic plane
            // arrive as surrogate pairs, so they always trip the check.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE
                        || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    };

    public static InputFilter safeInputFilter =  new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend) {

            for (int i = start; i < end; i++) {
                // Each character is first checked against the allowed set and then against the
                // same type rule as unsafeCharFilter. One failure drops the entire insertion.
                if (!isAllowedCharset(String.valueOf(source.charAt(i))))
                {
                    return "";
                }
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE
                        || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    };

    private static boolean isAllowedCharset(String text){
        if (text == null) return false;
        // Because of the *, an empty string matches, and safeInputFilter passes one character at a
        // time.
        return text.matches("^[ A-Za-z0-9 \\. \\& \\+ \\- \\, \\! \\@ \\# \\$ \\% \\^ \\* \\( \\) \\; \\\\ \\/ \\| \\< \\> \\\" \\' \\? \\= \\: \\[ \\] \\~ \\_ \\` ]*$");
    }

    public static boolean isValidPhoneNumber(String text, int min ,int max) {
        // An optional leading plus, a first digit from 1 to 9, then min to max further digits.
        // With 6 and 10, "+1234567" passes and "0123456" fails on its leading zero.
        return text.matches("(^\\+?[1-9]\\d{" + min + "," + max + "})");
    }

    public static String getAccessToken(Context context) {
        // A token is signed only when none is cached; later calls return cachedToken as it is. On
        // failure the cache stays empty and empty is returned, so the next call tries again. The
        // token holds only the deviceId claim.
        if (TextUtils.isEmpty(cachedToken)) {
            try {
                KeyStoreAccess keyStoreAccess = CryptoHelper.getKeyStoreAccess(context);

                if (!keyStoreAccess.containsKey("FPS")) {
                    keyStoreAccess.generateKey("FPS");
                }

                Map<String, Object> claims = new HashMap<String, Object>();
                claims.put("deviceId", getDeviceUuid(context));

                cachedToken = Jwts.builder()
                        .setClaims(claims)
                        .signWith(
                                SignatureAlgorithm.RS256,
                                ((KeyStore.PrivateKeyEntry) keyStoreAccess.getEntry("FPS")).getPrivateKey()
                        ).compact();

                return cachedToken;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedToken;

    }

    public static boolean isValidAddress(String text, int min ,int max) {
        // The first character must be a letter or digit, followed by min to max letters, digits,
        // spaces, commas, points, hyphens or slashes.
        return text.matches("(^[A-Za-z0-9][A-Za-z0-9 ,\\.\\-\\/]{" + min + "," + max + "})");
    }

    public static boolean isValidAddressCity(String text, int min ,int max) {
        // There is no first-character rule here: the whole string must be min to max characters
        // from the class.
        return text.matches("[A-Za-z0-9 \\.\\/\\(\\)\\-]{" + min + "," + max + "}");
    }

    public static boolean isValidAddressState(String text, int min ,int max) {
        // Uses the same character class and length rule as isValidAddressCity.
        return text.matches("[A-Za-z0-9 \\.\\/\\(\\)\\-]{" + min + "," + max + "}");
    }

    public static boolean isValidIdNumber(String text, int min ,int max) {
        // The whole string must be min to max characters from this class, since matches() anchors
        // both ends.
        return text.matches("(^[A-Za-z0-9 \\\\.]{" + min + "," + max + "})");
    }

    public static boolean isValidDigits(String text, int min ,int max) {
        // Digits only, min to max of them. With 4 and 6, "1234" passes and "123" fails.
        return text.matches("(^[0-9]{" + min + "," + max + "})");
    }
}
