/*
 * Combines a server request for recent FPS payees with reads of the device address book.
 * requestFriendList enqueues the call and returns it; storeFriendList then copies address-book
 * photos onto the parsed payees by matching display numbers. getStoredContacts and
 * findStoredContacts both use queryContacts, which turns each phone row into a Payee through
 * toPayee and returns one page of at most 50. Callers request page 0, then 1, then 2, and so on.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * Contacts of the pay screen: the recent FPS payees kept by the server (the friend calls of
 * FriendService, with their own list type) and the phone numbers of the device address book, read
 * page by page. Reading the address book needs READ_CONTACTS; without it every read gives an
 * empty page.
 */
public class ContactRepository extends FriendService {

    /**
     * Page size of the address-book reads, the same as the server lists.
     */
    private static final int PAGE_SIZE = 50;

    public ContactRepository(Context context) {
        super(context);
    }

    /**
     * The context passed here, not the one given to the constructor, is the one used to reach
     * ApiClient.
     */
    public Call<JsonObject> requestFriendList(Context context, final ApiResponseCallback callback) {
        // "FPS" asks for the recent payees paid by proxy (MOBN/EMAL/SVID), unlike "ACCT" (bank
        // accounts) and "EMQ" (remittance receivers).
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getFriends(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), "FPS");
        // enqueue runs the request asynchronously and delivers the outcome to callback on the
        // Android main thread, and the returned Call can be cancelled.
        call.enqueue(callback);
        return call;
    }

    /**
     * One page of the address book, sorted by name; an empty list means there are no more pages.
     */
    public ArrayList<Payee> getStoredContacts(Context context, int page) {
        // A null selection with null arguments reads every phone row.
        return queryContacts(context, null, null, page);
    }

    /**
     * One page of the address-book numbers whose name or number contains query.
     */
    public ArrayList<Payee> findStoredContacts(Context context, String query, int page) {
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
        // query is bound as an argument and is not pasted into the selection, but % and _ inside
        // it still act as LIKE wildcards. For example, "91" becomes "%91%", and a null query
        // becomes "%null%".
        String like = "%" + query + "%";
        // The same pattern is bound to all three placeholders, one for each column.
        return queryContacts(context, selection, new String[]{like, like, like}, page);
    }

    /**
     * Gives each payee of the list the photo of the address-book contact with the same number,
     * so the recent payees show the user's own contact pictures. Payees without a match keep
     * their photo URI.
     */
    public void storeFriendList(Context context, ArrayList<Payee> friends) {
        // Updates the given payees in place; the order and size of the list do not change.
        for (int i = 0; i < friends.size(); i++) {
            Payee friend = friends.get(i);
            // A phone payee whose number does not parse gives "" here and is skipped.
            String number = friend.getDisplayNumber();
            if (TextUtils.isEmpty(number))
                continue;
            Payee localContact = FpsUtils.findContactByQuery(context, number);
            if (localContact.getPhotoUri() != null)
                friend.setPhotoUri(localContact.getPhotoUri());
        }
    }

    /**
     * Every page runs the full sorted query again and then moves to its starting row, so page 2
     * first skips 100 rows.
     */
    private ArrayList<Payee> queryContacts(Context context, String selection, String[] selectionArgs, int page) {
        ArrayList<Payee> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                    selection,
                    selectionArgs,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

            // The page starts at row page * PAGE_SIZE; a start past the last row gives an empty page.
            if (cursor != null && page >= 0 && cursor.moveToPosition(page * PAGE_SIZE)) {
                // The loop stops once 50 payees are kept or the last row is reached. Rows with an
                // empty number are skipped and do not count toward the 50.
                do {
                    // getColumnIndexOrThrow throws if a column is missing; the catch then lets the
                    // method return whatever was collected up to that point.
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String photo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    if (!TextUtils.isEmpty(number))
                        contacts.add(toPayee(name, number, photo));
                } while (contacts.size() < PAGE_SIZE && cursor.moveToNext());
            }
        } catch (Exception e) {
            // no permission or no contacts provider: nothing to show
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (cursor != null)
                cursor.close();
        }
        return contacts;
    }

    /**
     * A number in international form ("+852 9123 4567") becomes a PHONE payee. Any other number
     * becomes UNKNOWN with its digits only, so the picker lets the user add the area code or
     * choose FPS ID. The photo URI is what ContactAdapter loads.
     */
    private Payee toPayee(String name, String number, String photo) {
        // Keeps only digits and "+", so "+852 9123-4567" becomes "+85291234567".
        String digits = number.replaceAll("[^0-9+]", "");
        Payee payee = new Payee(Payee.ProxyType.PHONE, name, digits, photo);
        // For example, "+85291234567" parses and stays PHONE, while "91234567" has no "+" and
        // becomes UNKNOWN. A "+" number that libphonenumber cannot parse also becomes UNKNOWN,
        // with its "+" removed.
        if (!digits.startsWith("+") || TextUtils.isEmpty(payee.formatPhone())) {
            payee = new Payee(Payee.ProxyType.UNKNOWN, name, digits.replace("+", ""), photo);
        }
        return payee;
    }
}
