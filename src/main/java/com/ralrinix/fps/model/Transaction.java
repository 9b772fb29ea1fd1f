/*
 * Holds one transaction record parsed by Gson and can be used as a list item: amounts, charges and
 * refunds, references, counterparty and agent names, status and error details. Most methods are
 * getters. The rest turn single-letter codes into string and colour resources, sum the refund
 * amounts, pick the counterparty agent name by the saved app language, and join the English and
 * Chinese counterparty names.
 */
package com.ralrinix.fps.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.ListItem;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

import java.io.Serializable;

public class Transaction extends ListItem implements Serializable {

    /**
     * statusTextRes compares its argument only against pendingCode.
     */
    public static int pendingCode = 0;
    public static int activeCode = 1;

    @SerializedName("srcPrincipalCcy")
    private String srcPrincipalCcy;

    /**
     * Fields declared as primitive double read 0.0 when the JSON has no value for them.
     */
    @SerializedName("srcPrincipalAmt")
    private double srcPrincipalAmt;

    @SerializedName("sendCcy")
    private String sendCcy;

    @SerializedName("sendAmount")
    private double sendAmount;

    @SerializedName("rate")
    private String rate;

    @SerializedName("emqChargeCcy")
    private String emqChargeCcy;

    @SerializedName("emqChargeAmt")
    private double emqChargeAmt;

    @SerializedName("bankChargeAmt")
    private double bankChargeAmt;

    @SerializedName("refundEmqChargeAmt")
    private double refundEmqChargeAmt;

    @SerializedName("refundBankChargeAmt")
    private double refundBankChargeAmt;

    @SerializedName("refundPrincipalAmt")
    private double refundPrincipalAmt;


    @SerializedName("displayTrxRef")
    private String displayTrxRef; // 交易編號

    @SerializedName("displayOriTrxRef")
    private String displayOriTrxRef;

    @SerializedName("cpAgentIsSvf")
    private String cpAgentIsSvf; // Y/N

    @SerializedName("trxId")
    private String trxId;

    @SerializedName("trxType")
    private String trxType;

    @SerializedName("trxDate")
    private String trxDate;

    @SerializedName("direction")
    private String direction;

    @SerializedName("isDefaultAgent")
    private String isDefaultAgent;

    @SerializedName("cpNameEn")
    private String cpNameEn;

    @SerializedName("cpNameZh")
    private String cpNameZh;

    @SerializedName("cpProxyIdType")
    private String cpProxyIdType;

    @SerializedName("cpProxyId")
    private String cpProxyId;

    @SerializedName("cpAgentNameEn")
    private String cpAgentNameEn;

    @SerializedName("cpAgentNameZh")
    private String cpAgentNameZh;

    @SerializedName("cpAgentNameTw")
    private String cpAgentNameTw;

    /**
     * Boxed, unlike the other amounts, so getAmount returns null when the JSON has no amount.
     */
    @SerializedName("amount")
    private Double amount;

    @SerializedName("debtorReference")
    private String debtorReference;

    @SerializedName("ccy")
    private String ccy;

    @SerializedName("remarks")
    private String remarks;

    @SerializedName("status")
    private String status;

    @SerializedName("errorCode")
    private String errorCode;

    @SerializedName("errorDesc")
    private String errorDesc;

    @SerializedName("cpAccountNo")
    private String cpAccountNo;

    @SerializedName("country")
    private String country;

    public String getEmqChargeCcy() {
        return emqChargeCcy;
    }

    public double getEmqChargeAmt() {
        return emqChargeAmt;
    }

    public double getBankChargeAmt() {
        return bankChargeAmt;
    }

    public String getSendCcy() {
        return sendCcy;
    }

    public double getTotalRefundAmt() {
        // Adds the three refund parts in double arithmetic: bank 10.0, charge 2.0 and principal
        // 0.5 give 12.5. Parts missing from the JSON count as 0.0.
        return this.refundBankChargeAmt + this.refundEmqChargeAmt + this.refundPrincipalAmt;
    }

    public boolean isCpAgentSvf() {
        // Only "Y", in either case, gives true. Null, empty, "N" or any other text gives false.
        if (!TextUtils.isEmpty(cpAgentIsSvf)) {
            return cpAgentIsSvf.equalsIgnoreCase("Y");
        }
        return false;
    }

    public String getDisplayTrxRef() {
        return displayTrxRef;
    }

    public String getDisplayOriTrxRef() {
        return displayOriTrxRef;
    }

    /**
     * Any code other than pendingCode, not only 1, yields the done string. With pendingCode 0,
     * statusTextRes(0) is pending, while statusTextRes(1) and statusTextRes(7) are both done.
     */
    public int statusTextRes(int statusCode) {
        // Code 0 pending; Code 1 Done
        if (statusCode == pendingCode) {
            return R.string.tran_pending;
        } else {
            return R.string.tran_done;
        }
    }

    public String getTrxId() {
        return trxId;
    }

    /**
     * "en" gives the English agent name. "tc" prefers cpAgentNameTw and "sc" prefers
     * cpAgentNameZh, each falling back to English when empty. Any other saved language also gives
     * English. The saved language is read again for each comparison, ignoring case.
     */
    public String getCpDisplayName(Context context) {
        if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("en")) {
            return this.cpAgentNameEn;
        } else if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("tc")) {
            if (!TextUtils.isEmpty(this.cpAgentNameTw)) {
                return this.cpAgentNameTw;
            } else {
                return this.cpAgentNameEn;
            }
        } else if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("sc")) {
            if (!TextUtils.isEmpty(this.cpAgentNameZh)) {
                return this.cpAgentNameZh;
            } else {
                return this.cpAgentNameEn;
            }
        }
        return this.cpAgentNameEn;
    }

    public String getTrxType() {
        return trxType;
    }

    public String getDirection() {
        return direction;
    }

    public Double getAmount() {
        return amount;
    }

    public String getCcy() {
        return ccy;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getCpNameEn() {
        return cpNameEn;
    }

    public String getCpNameZh() {
        return cpNameZh;
    }

    public int getDirectionLabelRes() {
        // "I" maps to the from label and "O" to the to label, ignoring case. Null or any other
        // code gives the empty string resource.
        if (direction != null) {
            if (direction.equalsIgnoreCase("I")) {
                return R.string.tran_from;
            } else if (direction.equalsIgnoreCase("O")) {
                return R.string.tran_to;
            }
        }
        return R.string.empty;
    }

    /**
     * Null and empty names are both treated as empty. With English "Alpha" and Chinese "Beta" the
     * result is "Alpha (Beta)". With no Chinese name it is "Alpha". With no English name but
     * Chinese "Beta" it is " (Beta)".
     */
    public String getCpFullName() {
        String en = "";
        if (!TextUtils.isEmpty(cpNameEn)) {
            en = cpNameEn;
        }
        String zh = "";
        if (!TextUtils.isEmpty(cpNameZh)) {
            zh = cpNameZh;
        }
        if (TextUtils.isEmpty(zh)) {
            return en;
        } else {
            return en + " (" + zh + ")";
        }
    }

    public int getStatusLabelRes() {
        if (status != null) {
            if (this.status.equalsIgnoreCase("C")) {
                return R.string.tran_status_completed;
            } else if (status.equalsIgnoreCase("F")) {
                return R.string.tran_status_failed;
            } else if (status.equalsIgnoreCase("I")) {
                return R.string.tran_status_initialize;
            } else if (status.equalsIgnoreCase("P")) {
                return R.string.tran_status_progressing;
            } else if (status.equalsIgnoreCase("R")) {
                return R.string.tran_status_rejected;
            }
        }
        return R.string.empty;
    }

    public int getStatusColorRes() {
        // Uses the same codes as getStatusLabelRes. C is green, F and R share red, and P uses the
        // light blue button colour. I, null and unknown codes all fall back to the transaction
        // blue.
        if (status != null) {
            if (this.status.equalsIgnoreCase("C")) {
                return R.color.transaction_title_green;
            } else if (status.equalsIgnoreCase("F")) {
                return R.color.transaction_title_red;
            } else if (status.equalsIgnoreCase("I")) {
                return R.color.transaction_title_blue;
            } else if (status.equalsIgnoreCase("P")) {
                return R.color.blueButtonLightColor;
            } else if (status.equalsIgnoreCase("R")) {
                return R.color.transaction_title_red;
            }
        }
        return R.color.transaction_title_blue;
    }

    public String getFormattedTrxDate() {
        // trxDate is passed to FpsUtils.formatDateTime as the raw string from the JSON.
        return FpsUtils.formatDateTime(this.trxDate);
    }

    public String getDefaultAgent() {
        return isDefaultAgent;
    }

    public String getCpProxyIdType() {
        return cpProxyIdType;
    }

    public String getCpProxyId() {
        return cpProxyId;
    }

    public String getDebtorReference() {
        return debtorReference;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getCpAccountNo() {
        return cpAccountNo;
    }

    public String getCountry() {
        return country;
    }

    public String getSrcPrincipalCcy() {
        return srcPrincipalCcy;
    }

    public double getSrcPrincipalAmt() {
        return srcPrincipalAmt;
    }

    public double getSendAmount() {
        return sendAmount;
    }

    public String getRate() {
        return rate;
    }
}
