/*
 * Payee details for a remittance form, filled either by Gson or by the constructor from entered
 * fields, and later overwritten as a whole by updateFields. Fields marked @Expose take part in
 * JSON when Gson is set to require that marker; payeeId and quote lack it and are then left out. A
 * TransferQuote can be attached with setQuote, and the two legal-name getters turn null into "".
 */
package com.ralrinix.fps.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;

public class PayeeInfo extends ListItem implements Serializable {
    @SerializedName("payeeId")
    private String payeeId;

    /**
     * idCountry is filled only by Gson, since neither constructor nor any setter touches it.
     */
    @Expose
    @SerializedName("idCountry")
    private String idCountry;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("legalNameFirst")
    private String legalNameFirst;

    @Expose
    @SerializedName("legalNameLast")
    private String legalNameLast;

    @Expose
    @SerializedName("idNumber")
    private String idNumber;

    @Expose
    @SerializedName("mobileNumber")
    private String mobileNumber;

    @Expose
    @SerializedName("addressLine")
    private String addressLine;

    @Expose
    @SerializedName("addressCity")
    private String addressCity;

    @Expose
    @SerializedName("addressState")
    private String addressState;

    @Expose
    @SerializedName("emqBankId")
    private String emqBankId;

    @Expose
    @SerializedName("bankName")
    private String bankName;

    @Expose
    @SerializedName("accountNumber")
    private String accountNumber;

    /**
     * Has no Gson annotation and is set only through setQuote.
     */
    private TransferQuote quote;

    @Expose
    @SerializedName("lang")
    private String lang;

    public PayeeInfo() {

    }

    /**
     * countryIso goes to country, not idCountry, which stays null along with payeeId and quote.
     */
    public PayeeInfo(String lang, String countryIso, String firstName, String lastName, String idNumber
            , String mobile, String addressLine, String addressCity, String addressState, String emqBankId
            , String bankName, String accountNumber, String partnerCode) {
        this.lang = lang;
        this.country = countryIso;
        this.legalNameFirst = firstName;
        this.legalNameLast = lastName;
        this.idNumber = idNumber;
        this.mobileNumber = mobile;
        this.addressLine = addressLine;
        this.addressCity = addressCity;
        this.addressState = addressState;
        this.emqBankId = emqBankId;
        this.bankName = bankName;
        this.accountNumber = accountNumber;
    }

    public String getPayeeId() {
        return payeeId;
    }

    public void setEmqBankId(String emqBankId) {
        this.emqBankId = emqBankId;
    }

    /**
     * Replaces the same twelve fields the constructor sets and leaves payeeId, idCountry and quote
     * as they were, so an existing payee keeps its id.
     */
    public void updateFields(String lang, String country, String legalNameFirst, String legalNameLast, String idNumber
            , String mobileNumber, String addressLine, String addressCity, String addressState, String emqBankId
            , String bankName, String accountNumber) {
        this.lang = lang;
        this.country = country;
        this.legalNameFirst = legalNameFirst;
        this.legalNameLast = legalNameLast;
        this.idNumber = idNumber;
        this.mobileNumber = mobileNumber;
        this.addressLine = addressLine;
        this.addressCity = addressCity;
        this.addressState = addressState;
        this.emqBankId = emqBankId;
        this.bankName = bankName;
        this.accountNumber = accountNumber;
    }

    public String getCountry() {
        return country;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /**
     * Maps null or empty to "", so callers always get a non-null string.
     */
    public String getLegalNameFirst() {
        return (TextUtils.isEmpty(legalNameFirst)) ? "" : legalNameFirst;
    }

    public String getLegalNameLast() {
        return (TextUtils.isEmpty(legalNameLast)) ? "" : legalNameLast;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public String getEmqBankId() {
        return emqBankId;
    }

    public String getBankName() {
        return bankName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public TransferQuote getQuote() {
        return quote;
    }

    public void setQuote(TransferQuote quote) {
        this.quote = quote;
    }

    /**
     * Reads the raw fields rather than the guarded getters. An empty legalNameLast gives
     * legalNameFirst alone, such as "First"; otherwise "First" and "Last" give "First Last".
     */
    public String getFullName() {
        return (TextUtils.isEmpty(legalNameLast)) ? legalNameFirst : (legalNameFirst + " " + legalNameLast);
    }
}
