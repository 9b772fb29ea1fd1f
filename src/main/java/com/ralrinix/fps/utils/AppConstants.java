/*
 * Holds compile-time values shared by the screens: intent keys, input limits, timeouts and the
 * integer codes that list adapters use to tell header and no-record rows apart from ordinary rows.
 * Several codes are defined from other constants, so changing one value moves every code derived
 * from it.
 */
package com.ralrinix.fps.utils;

/**
 * App-wide constants. The three session times are also section codes of BankOptionAdapter. Section
 * codes only need to differ from each other within one list, and from 0 (a plain row) and -1
 * (the default-account row).
 */
public final class AppConstants {

    /**
     * FCM topic the app subscribes to at start, and the id of its notification channel.
     */
    public static final String systemMessageType = "fps_system_message";

    /**
     * Intent extra keys of the transfer-to-bank screens. They must be three distinct strings.
     */
    public static final String tranbankSendMoneyKey = "TRANBANK_SEND_MONEY_KEY";
    public static final String tranbankParticipantKey = "TRANBANK_PARTICIPANT_KEY";
    public static final String tranbankRecentKey = "TRANBANK_RECENT_KEY";

    /**
     * Input length limits: bank, merchant and remittance search boxes, contact search box (long
     * enough for an e-mail address), bank account number and transfer remark.
     */
    public static final int searchMaxLength = 20;
    public static final int contactSearchMaxLength = 254;
    public static final int bankAccountMaxLength = 34;
    public static final int transferRemarkMaxLength = 140;

    /**
     * Idle time after which the session ends (SessionTracker) and the idle time after which the
     * user is warned first; the warning must come before the timeout. webIdleTimeoutMillis is how
     * long a login page may stay open (WebViewFragment.startTimeout). In BankOptionAdapter the
     * three values are also the header codes of the "other banks", "no record" and "search
     * result" rows, which is why the receiving bank codes below equal them.
     */
    public static final long sessionTimeoutMillis = 300000L;
    /**
     * At 240000 ms the warning comes one minute before the 300000 ms timeout.
     */
    public static final long warningDelayMillis = 240000L;
    public static final long webIdleTimeoutMillis = 180000L;

    /**
     * Section codes of the state, country, receiver and bank lists: no-record rows and the
     * receiver title.
     */
    public static final int stateNoRecordCode = 101;
    public static final int countryNoRecordCode = 102;
    public static final int receiverHeaderCode = 103;
    public static final int bankNoRecordCode = 104;

    /**
     * Section codes of the eDDA lists: the merchant title, no merchant found, and the rejected,
     * pending and active mandates.
     */
    public static final int merchantHeaderCode = 201;
    public static final int merchantNoRecordCode = 202;
    public static final int rejectedMandatesCode = 203;
    public static final int pendingMandatesCode = 204;
    public static final int activeMandatesCode = 205;

    /**
     * Header code of the "no record" row of the recent payee list.
     */
    public static final int recentNoRecordCode = 301;

    /**
     * Row codes of the receiving bank lists, shown by BankOptionAdapter.
     */
    public static final int otherBanksCode = (int) warningDelayMillis;
    /**
     * This is 300000 as an int, following sessionTimeoutMillis in the same way.
     */
    public static final int receivingBankNoRecordCode = (int) sessionTimeoutMillis;
    /**
     * This is 180000. The three receiving bank codes differ only because the three times differ,
     * so two equal times would give two equal row codes.
     */
    public static final int receivingBankSearchResultCode = (int) webIdleTimeoutMillis;

    /**
     * Header codes of the contact list, matching the ContactAdapter headers: search result, no
     * match, all contacts.
     */
    public static final int contactSearchResultCode = countryNoRecordCode;
    public static final int contactNotFoundCode = bankNoRecordCode;
    public static final int allContactsCode = receiverHeaderCode;

    /**
     * The private constructor keeps the class from being instantiated; it only holds constants.
     */
    private AppConstants() {
    }
}
