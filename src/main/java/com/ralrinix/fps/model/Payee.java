/*
 * Represents a payee that is built either from a server Friend record, whose four-letter proxy
 * type code is mapped to ProxyType, or directly from a type, name, number and photo. Phone values
 * are split and rebuilt through libphonenumber: getCountryCode parses the stored value,
 * getLocalNumber strips that prefix and the dashes, and formatPhone joins the two as "+cc-local".
 * getDisplayNumber and copy both rely on that form. getTypeCode maps the type back to its
 * four-letter code.
 */
package com.ralrinix.fps.model;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;

/**
 * List row for one payee: the proxy type, display name and proxy value, plus the contact it came
 * from when built from a Friend.
 */
public class Payee extends ListItem implements Serializable {
    /**
     * The type is null after the no-argument constructor until setType is called, and getTypeCode
     * switches on it just as getDisplayNumber does.
     */
    private ProxyType type;
    private String name;
    /**
     * Holds the raw proxy value, whatever the type. setNumber writes this field, and
     * getDisplayNumber reads it.
     */
    private String proxyId;
    private String reference;
    private String photoUri;
    private boolean hidden = false;
    /**
     * This is true only for the two Friend constructors. The direct constructors, and therefore
     * copy, set it to false.
     */
    private boolean fromContact = false;
    private Friend contact;

    public Payee() {
    }

    public Payee(Friend info) {
        this.contact = info;
        // The proxy type code must be non-null, because typeFromCode calls equalsIgnoreCase on it.
        this.type = typeFromCode(info.proxyIdType);
        this.name = info.name;
        this.proxyId = info.proxyId;
        fromContact = true;
    }

    public Payee(Friend info, boolean outgoing) {
        this.contact = info;
        this.type = typeFromCode(info.proxyIdType);
        this.name = info.name;
        this.proxyId = info.proxyId;
        fromContact = true;
    }

    /**
     * The number is stored as given, without parsing, so a phone value can be in any form until it
     * is read back through getDisplayNumber.
     */
    public Payee(ProxyType type, String name, String number, String photoUri) {
        this.type = type;
        this.name = name;
        this.proxyId = number;
        this.photoUri = photoUri;
        fromContact = false;
    }

    public Payee(ProxyType type, String name, String number, String reference, String photoUri) {
        this.type = type;
        this.name = name;
        this.proxyId = number;
        this.reference = reference;
        this.photoUri = photoUri;
        fromContact = false;
    }

    public ProxyType getType() {
        return type;
    }

    public void setType(ProxyType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setNumber(String number) {
        this.proxyId = number;
    }

    /**
     * Phone values are reformatted as "+country-local", or "" when they cannot be parsed. type
     * must be set first, because the switch on a null type throws.
     */
    public String getDisplayNumber() {
        switch (this.type) {
            case PHONE:
                return formatPhone();
        }
        // Every type other than PHONE, UNKNOWN included, returns the stored value unchanged, and
        // that value may be null.
        return proxyId;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns the result of copy() instead of doing a field-by-field Object.clone, so the
        // clone has the same limits that copy has.
        return copy();
    }

    /**
     * UNKNOWN is what typeFromCode returns for an unrecognised code, and what ContactRepository
     * uses for address-book numbers that are not in international form.
     */
    public enum ProxyType {PHONE, EMAIL, FPS, BANK, CREDIT_CARD, UNKNOWN};

    /**
     * Matching is case-insensitive, so "mobn" also gives PHONE. Any other code, including "",
     * gives UNKNOWN. getTypeCode maps back and returns "" for UNKNOWN.
     */
    public ProxyType typeFromCode(String code) {
        if (code.equalsIgnoreCase("MOBN"))
            return ProxyType.PHONE;
        else if(code.equalsIgnoreCase("EMAL"))
            return ProxyType.EMAIL;
        else if(code.equalsIgnoreCase("SVID"))
            return ProxyType.FPS;
        else if(code.equalsIgnoreCase("BBAN"))
            return ProxyType.BANK;
        else if(code.equalsIgnoreCase("AIIN"))
            return ProxyType.CREDIT_CARD;
        else
            return ProxyType.UNKNOWN;
    }

    public String getReference() {
        return reference;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * With region "" libphonenumber accepts only numbers in international form with a leading "+".
     * Any parse failure is swallowed and gives "". Example: "+852-12345678" gives "852".
     */
    public String getCountryCode() {
        if (type == ProxyType.PHONE) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // The value is parsed again on every call; a single formatPhone call reaches this
                // line up to four times.
                PhoneNumber number = phoneUtil.parse(this.proxyId, "");

                return "" + number.getCountryCode();
            } catch (Exception e) {

            }
        }

        return "";
    }

    public String getLocalNumber() {
        // If parsing failed, the country code is "", so the first replace only drops every "+" and
        // any prefix digits stay in the local number.
        if (type == ProxyType.PHONE && !TextUtils.isEmpty(proxyId)) {
            // Removes every "+cc", then every "-", then any leftover "+". Example: "+852-12345678"
            // becomes "12345678".
            return proxyId.replace("+" + getCountryCode(), "").replace("-", "").replace("+", "");
        }

        return "";
    }

    public String formatPhone() {
        // Both parts must be non-empty. Example: country "852" and local "12345678" give
        // "+852-12345678".
        if (type == ProxyType.PHONE && !TextUtils.isEmpty(getCountryCode()) && !TextUtils.isEmpty(getLocalNumber())) {
            // Calls getCountryCode and getLocalNumber again instead of reusing the values just
            // checked; nothing changes in between, so they return the same results.
            return "+" + getCountryCode() + "-" + getLocalNumber();
        }
        return "";
    }

    public String getTypeCode() {
        switch (this.type) {
            case PHONE:
                return "MOBN";
            case EMAIL:
                return "EMAL";
            case FPS:
                return "SVID";
            case BANK:
                return "BBAN";
            case CREDIT_CARD:
                return "AIIN";
        }

        // UNKNOWN falls through to "". A null type throws in the switch before this line is
        // reached.
        return "";
    }

    /**
     * Uses the display number, so a phone value comes back as "+cc-local", or "" if unparsable.
     * Reference and contact are not carried over, and the copy has fromContact false.
     */
    public Payee copy() {
        return new Payee(getType(),
                getName(),
                getDisplayNumber(),
                getPhotoUri());
    }

    public boolean isFromContact() {
        return fromContact;
    }

    public Friend getContact() {
        return contact;
    }
}
