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
     * Input length limits: bank and merchant search boxes, contact search box (long enough for an
     * e-mail address), bank account number and transfer remark.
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
     * result" rows, which is why the dialogCode values below equal them.
     */
    public static final long sessionTimeoutMillis = 300000L;
    public static final long warningDelayMillis = 240000L;
    public static final long webIdleTimeoutMillis = 180000L;

    /**
     * Section codes of the transfer, bank, country and receiver lists.
     */
    public static final int transferCodeStart = 101;
    public static final int transferCodeSelect = 102;
    public static final int transferCodeConfirm = 103;
    public static final int transferCodeResult = 104;

    /**
     * Section codes of the eDDA lists.
     */
    public static final int paymentCodeStart = 201;
    public static final int paymentCodeSelect = 202;
    public static final int paymentCodeConfirm = 203;
    public static final int paymentCodeResult = 204;
    public static final int paymentCodeCancel = 205;

    /**
     * Header code of the "no record" row of the recent payee list.
     */
    public static final int scanCode = 301;

    /**
     * Row codes of the receiving bank lists, shown by BankOptionAdapter.
     */
    public static final int dialogCodeStart = (int) warningDelayMillis;
    public static final int dialogCodeEnd = (int) sessionTimeoutMillis;
    public static final int dialogCodeCancel = (int) webIdleTimeoutMillis;

    /**
     * Header codes of the contact list, matching the ContactAdapter headers: search result, no
     * match, all contacts.
     */
    public static final int resultCodeStart = transferCodeSelect;
    public static final int resultCodeLogin = transferCodeResult;
    public static final int resultCodeRegister = transferCodeConfirm;

    private AppConstants() {
    }
}
