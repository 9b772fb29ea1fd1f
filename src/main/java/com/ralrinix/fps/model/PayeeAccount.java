/*
 * Holds a payee account parsed by Gson, together with local UI state: a selected flag, a
 * default-title flag and an attached ReceiverAccount. Static helpers pick an account from a list
 * by agent code, and the getters build display strings from the English and Chinese names.
 */
package com.ralrinix.fps.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.R;

import java.io.Serializable;
import java.util.ArrayList;

public class PayeeAccount implements Serializable {

    @SerializedName("proxyId")
    private String proxyId;

    @SerializedName("cusDisplayedNameEn")
    private String cusDisplayedNameEn;

    @SerializedName("cusDisplayedNameZh")
    private String cusDisplayedNameZh;

    @SerializedName("agent")
    private String agent;

    @SerializedName("customerType")
    private String customerType;

    @SerializedName("supportedOptions")
    private ArrayList<String> supportedOptions;

    /**
     * These three fields carry no SerializedName and are set through the constructor and setters.
     */
    private ReceiverAccount accountDetail;

    private boolean selected;

    private boolean useDefaultTitle;

    public PayeeAccount() {
        this.supportedOptions = new ArrayList<String>();
        this.selected = false;
        this.useDefaultTitle = false;
    }

    /**
     * Returns null for a null or empty list.
     */
    public static PayeeAccount getFirst(ArrayList<PayeeAccount> list) {
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Matching on agent ignores case and the first match wins. With no match the first entry is
     * returned, or null for a null or empty list. For example, with agents AAA and BBB, bic "bbb"
     * gives the second entry and bic "CCC" gives the first.
     */
    public static PayeeAccount findByAgent(ArrayList<PayeeAccount> list, String bic) {
        if (list != null) {
            for (int index = 0; index < list.size(); index++) {
                if (list.get(index).agent.equalsIgnoreCase(bic)) {
                    return list.get(index);
                }
            }
        }
        return getFirst(list);
    }

    public String getAgent() {
        return agent;
    }

    /**
     * The default title string is used when useDefaultTitle is set or no account detail has been
     * attached; otherwise the title is the detail's localized name.
     */
    public String getTitle(Context context) {
        if (useDefaultTitle) {
            return context.getString(R.string.pay_receiver_bank_acc_default_title);
        } else {
            if (accountDetail == null) {
                return context.getString(R.string.pay_receiver_bank_acc_default_title);
            } else {
                return accountDetail.getLocalizedName(context);
            }
        }
    }

    public void setAccountDetail(ReceiverAccount accountDetail) {
        this.accountDetail = accountDetail;
    }

    public void setUseDefaultTitle(boolean useDefaultTitle) {
        this.useDefaultTitle = useDefaultTitle;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDisplayName() {
        // With English "Alpha" and Chinese "Beta" this gives "Alpha (Beta)". A null or empty
        // Chinese name gives only the English one.
        if (!TextUtils.isEmpty(this.cusDisplayedNameZh)) {
            return this.cusDisplayedNameEn + " (" + this.cusDisplayedNameZh + ")";
        } else {
            return this.cusDisplayedNameEn;
        }
    }

    public String getCusDisplayedNameEn() {
        return cusDisplayedNameEn;
    }

    public String getCustomerType() {
        return customerType;
    }

    public ReceiverAccount getAccountDetail() {
        return accountDetail;
    }

    public String getCusDisplayedNameZh() {
        // Null becomes an empty string, unlike getDisplayName, which checks the raw field.
        if (cusDisplayedNameZh == null) {
            return "";
        }
        return cusDisplayedNameZh;
    }

    public String getProxyId() {
        return proxyId;
    }

    public ArrayList<String> getSupportedOptions() {
        return supportedOptions;
    }


}
