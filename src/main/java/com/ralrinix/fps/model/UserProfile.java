/*
 * Holds a user's profile as parsed by Gson: nickname, registration and last-login times, mobile
 * numbers, an unread-messages flag, an account flag, a generated id, remittance countries and a
 * list of AccountEntry records. A few setters let the app update the nickname and both flags
 * locally.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.utils.FpsUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class name: UserProfile
 * Package: com.ralrinix.fps.model
 * Function: User Profile
 */
public class UserProfile implements Serializable {

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("regTime")
    private String regTime;

    @SerializedName("mobileNo")
    private String mobileNo;

    @SerializedName("remainUnreadMessages")
    private boolean remainUnreadMessages;

    @SerializedName("lastLoginTime")
    private String lastLoginTime;

    /**
     * Boxed Boolean, so getActiveHkiclAcc returns null when the JSON has no value, although the
     * setter only ever stores true or false.
     */
    @SerializedName("isActiveHkiclAcc")
    private Boolean isActiveHkiclAcc;

    @SerializedName("AccountList")
    private ArrayList<AccountEntry> accountList;

    @SerializedName("encryptedMobileNo")
    private String encryptedMobileNo;

    @SerializedName("genId")
    private String genId;

    @SerializedName("remittanceCountryList")
    private ArrayList<String> remittanceCountryList;

    /**
     * Instantiates a new User profile.
     */
    public UserProfile() {
        // Both lists start empty so their getters return an empty list rather than null when the
        // JSON omits them.
        this.accountList = new ArrayList<AccountEntry>();
        this.remittanceCountryList = new ArrayList<String>();
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRemainUnreadMessages(boolean remainUnreadMessages) {
        this.remainUnreadMessages = remainUnreadMessages;
    }

    public String getRegTime() {
        return regTime;
    }

    public void setActiveHkiclAcc(boolean activeHkiclAcc) {
        this.isActiveHkiclAcc = activeHkiclAcc;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public ArrayList<AccountEntry> getAccountList() {
        return accountList;
    }

    public boolean isRemainUnreadMessages() {
        return remainUnreadMessages;
    }

    public String getFormattedLastLoginTime() {
        // lastLoginTime is passed to FpsUtils.formatDateTime as the raw string from the JSON.
        return FpsUtils.formatDateTime(this.lastLoginTime);
    }

    public Boolean getActiveHkiclAcc() {
        return isActiveHkiclAcc;
    }

    public ArrayList<String> getRemittanceCountryList() {
        return remittanceCountryList;
    }

    public String getEncryptedMobileNo() {
        return encryptedMobileNo;
    }

    public String getGenId() {
        return genId;
    }

    /**
     * Class name: AccountEntry
     * Package: com.ralrinix.fps.model
     * Function: Account to keep the information
     */
    public class AccountEntry {

        /**
         * Getter names differ from the JSON keys: accountNo is read by getAccountNumber and ccy by
         * getCurrency.
         */
        @SerializedName("accountNo")
        private String accountNo;

        @SerializedName("ccy")
        private String ccy;


        /**
         * Gets account no.
         *
         * @return the account no
         */
        public String getAccountNumber() {
            return accountNo;
        }

        /**
         * Gets ccy.
         *
         * @return the ccy
         */
        public String getCurrency() {
            return ccy;
        }
    }
}
