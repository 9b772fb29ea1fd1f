/*
 * Receiving bank entry, from JSON or built locally, with English, Simplified and Traditional
 * Chinese names, a clearing code and receipt-mode codes. getLocalizedName picks the name for the
 * saved app language, and getReceiptModeDisplay turns the mode codes into a label.
 * findDefaultAccount builds a placeholder entry from the selected payee account.
 */
package com.ralrinix.fps.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiverAccount extends ListItem implements Serializable {
    @SerializedName("engName")
    private String engName;

    @SerializedName("chsName")
    private String chsName;

    @SerializedName("chtName")
    private String chtName;

    @SerializedName("clearingCode")
    private String clearingCode;

    @SerializedName("defaultReceiptMode")
    private String defaultReceiptMode;

    @SerializedName("rtSwitchStatus")
    private String rtSwitchStatus;

    /**
     * Public UI-state flags that start false.
     */
    public boolean selected = false;
    public boolean expanded = false;

    public ReceiverAccount() {

    }

    /**
     * Copies one name into all three language fields, so getLocalizedName returns it for any
     * language.
     */
    public ReceiverAccount(String code, String name) {
        this.clearingCode = code;
        this.engName = name;
        this.chtName = name;
        this.chsName = name;
    }

    public String getClearingCode() {
        return clearingCode;
    }

    /**
     * "tc" picks chtName and "sc" picks chsName, each falling back to engName when empty; any
     * other saved language returns engName.
     */
    public String getLocalizedName(Context context) {
        if (com.ralrinix.fps.utils.LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("tc")) {
            return (!TextUtils.isEmpty(chtName)) ? chtName : engName;
        } else if (com.ralrinix.fps.utils.LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("sc")) {
            return (!TextUtils.isEmpty(chsName)) ? chsName : engName;
        } else {
            return engName;
        }
    }

    public String getDefaultReceiptMode() {
        return defaultReceiptMode;
    }

    public String getRtSwitchStatus() {
        return rtSwitchStatus;
    }

    /**
     * A non-empty rtSwitchStatus always decides, even with an unknown value: rtSwitchStatus "X"
     * with defaultReceiptMode "R" gives R.string.empty. defaultReceiptMode is used only when
     * rtSwitchStatus is empty.
     */
    public int getReceiptModeDisplay() {
        if (!TextUtils.isEmpty(rtSwitchStatus)) {
            if (rtSwitchStatus.equalsIgnoreCase("R")) {
                return R.string.pay_realtime_mode_display;
            } else if (rtSwitchStatus.equalsIgnoreCase("B")) {
                return R.string.pay_batch_mode_display;
            } else {
                return R.string.empty;
            }
        } else if (!TextUtils.isEmpty(defaultReceiptMode)) {
            if (defaultReceiptMode.equalsIgnoreCase("R")) {
                return R.string.pay_realtime_mode_display;
            } else if (defaultReceiptMode.equalsIgnoreCase("B")) {
                return R.string.pay_batch_mode_display;
            }
        }

        return R.string.empty;
    }

    /**
     * Uses only the first selected account: its agent becomes the clearing code, the title string
     * becomes the name, and the inherited number is set to -1. A null list or a list with no
     * selected account returns null.
     */
    public static ReceiverAccount findDefaultAccount(Context context, ArrayList<PayeeAccount> accounts) {
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).isSelected()) {
                    ReceiverAccount defaultAccount = new ReceiverAccount(accounts.get(i).getAgent(), context.getString(R.string.pay_receiver_bank_acc_default_title));
                    defaultAccount.number = -1;
                    return defaultAccount;
                }
            }
        }

        return null;
    }
}
