/*
 * Mandate and mandate-transaction record, filled by Gson from the JSON keys in its annotations or
 * built locally through the long constructor. Display helpers turn raw codes into string resources
 * for period type and transaction type. The amount helpers take the collection value when it is
 * present and otherwise fall back to the maximum. Fields that only Gson sets, such as trxStatus,
 * trxId and inOut, keep Java defaults (null, false, 0) on a locally built instance.
 */
package com.ralrinix.fps.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;

public class EddaMandate extends ListItem implements Serializable {
    /**
     * Every plain getter here returns its raw field with no null guard.
     */
    @SerializedName("mandateId")
    private String mandateId;

    @SerializedName("debtorName")
    private String debtorName;

    @SerializedName("fromDate")
    private String fromDate;

    @SerializedName("toDate")
    private String toDate;

    @SerializedName("periodType")
    private String periodType;

    /**
     * Fields without an annotation, such as this one, are matched by Gson under their own field
     * names.
     */
    private String detailOne;

    private String detailTwo;

    @SerializedName("collectionAmtCcy")
    private String collectionAmtCcy;

    @SerializedName("maxAmtCcy")
    private String maxAmtCcy;

    /**
     * A missing key leaves 0, which getCollectionOrMaxAmount treats as absent.
     */
    @SerializedName("collectionAmt")
    private double collectionAmt;

    @SerializedName("maxAmt")
    private double maxAmt;

    /**
     * Only the constructor sets amount; it is separate from collectionAmt and maxAmt.
     */
    private double amount;

    private String detailThree;

    @SerializedName("creditorName")
    private String creditorName;

    @SerializedName("ultimateDebtorName")
    private String ultimateDebtorName;

    @SerializedName("creditorAcctId")
    private String creditorAcctId;

    @SerializedName("debtorAcctId")
    private String debtorAcctId;

    @SerializedName("creditorAcctIdType")
    private String creditorAcctIdType;

    @SerializedName("creditorReference")
    private String creditorReference;

    private ProxyInfo periodDetail;

    private String detailFour;

    @SerializedName("type")
    private String type;

    //transaction status
    @SerializedName("trxStatus")
    private String trxStatus;

    //pending
    @SerializedName("hasPendingTrx")
    private boolean hasPendingTrx;

    //trx creation date
    @SerializedName("creationDatetime")
    private String creationDatetime;

    //trx type
    @SerializedName("trxType")
    private String trxType;

    @SerializedName("trxId")
    private String trxId;

    //is inward or outward
    @SerializedName("inOut")
    private String inOut;

    //creditorAgent
    @SerializedName("creditorAgentName")
    private String creditorAgentName;

    @SerializedName("creditorAgentIsSvf")
    private boolean creditorAgentIsSvf;

    public EddaMandate() {

    }

    /**
     * Sets only the fields passed in, and info becomes periodDetail. The collection and max
     * amounts and their currencies stay unset, so getAmountCurrency returns "" and
     * getCollectionOrMaxAmount returns 0 unless Gson fills them.
     */
    public EddaMandate(String mandateId, String debtorName, String fromDate, String toDate
            , String periodType, String detailOne, String detailTwo, double amount, String detailThree, String creditorAcctId
            , String creditorAcctIdType, ProxyInfo info, String detailFour, String ultimateDebtorName) {
        this.mandateId = mandateId;
        this.debtorName = debtorName;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.periodType = periodType;
        this.detailOne = detailOne;
        this.detailTwo = detailTwo;
        this.amount = amount;
        this.detailThree = detailThree;
        this.creditorAcctId = creditorAcctId;
        this.creditorAcctIdType = creditorAcctIdType;
        this.periodDetail = info;
        this.detailFour = detailFour;
        this.ultimateDebtorName = ultimateDebtorName;
    }

    /**
     * Boxes the primitive field, so the result is never null; it is false when the key was absent.
     */
    public Boolean getHasPendingTrx() {
        return hasPendingTrx;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public boolean isCreditorAgentIsSvf() {
        return creditorAgentIsSvf;
    }

    public String getCreditorAgentName() {
        return creditorAgentName;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public String getMandateId() {
        return mandateId;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getPeriodType() {
        return periodType;
    }

    /**
     * Matches nine period codes ignoring case, so "monthly" and "MONTHLY" both give the monthly
     * label. Null, empty or unknown codes give R.string.empty. The six codes Frequency offers are
     * among these nine.
     */
    public int getPeriodTypeStringRes() {
        if (periodType != null && !periodType.isEmpty()) {
            if (periodType.equalsIgnoreCase("DAILY")) {
                return R.string.edda_daily;
            } else if (periodType.equalsIgnoreCase("INTRA_DAY")) {
                return R.string.edda_intraday;
            } else if (periodType.equalsIgnoreCase("WEEKLY")) {
                return R.string.edda_weekly;
            } else if (periodType.equalsIgnoreCase("FORTNIGHTLY")) {
                return R.string.edda_fortnightly;
            } else if (periodType.equalsIgnoreCase("MONTHLY")) {
                return R.string.edda_monthly;
            } else if (periodType.equalsIgnoreCase("QUARTERLY")) {
                return R.string.edda_quarterly;
            } else if (periodType.equalsIgnoreCase("SEMI_ANNUAL")) {
                return R.string.edda_semi_annually;
            } else if (periodType.equalsIgnoreCase("ANNUAL")) {
                return R.string.edda_annually;
            } else if (periodType.equalsIgnoreCase("ADHOC")) {
                return R.string.edda_adhoc;
            }
        }

        return R.string.empty;
    }

    public String getDetailOne() {
        return detailOne;
    }

    public String getDetailTwo() {
        return detailTwo;
    }

    /**
     * Prefers collectionAmtCcy, then maxAmtCcy, then "". For example, a null collectionAmtCcy with
     * maxAmtCcy "USD" returns "USD". This method tests for empty text, while the amount helper
     * tests for a value above zero, so the two choose separately.
     */
    public String getAmountCurrency() {
        if (!TextUtils.isEmpty(collectionAmtCcy)) {
            return collectionAmtCcy;
        } else if (!TextUtils.isEmpty(maxAmtCcy)) {
            return  maxAmtCcy;
        } else {
            return "";
        }
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Returns collectionAmt if it is above zero, else maxAmt if that is above zero, else 0. For
     * example, collectionAmt 0 and maxAmt 5000 give 5000; a negative collectionAmt also counts as
     * absent.
     */
    public double getCollectionOrMaxAmount() {
        if (collectionAmt > 0) {
            return collectionAmt;
        } else if (maxAmt > 0) {
            return maxAmt;
        }

        return 0;
    }

    public double getMaxAmt() {
        return maxAmt;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public String getCreditorAcctId() {
        return creditorAcctId;
    }

    public String getCreditorAcctIdType() {
        return creditorAcctIdType;
    }

    public String getDebtorName() {
        return debtorName;
    }

    public String getDebtorAcctId() {
        return debtorAcctId;
    }

    public String getUltimateDebtorName() {
        return ultimateDebtorName;
    }

    public String getCreditorReference() {
        return creditorReference;
    }

    public String getTrxType() {
        return detailThree;
    }

    public ProxyInfo getPeriodDetail() {
        return periodDetail;
    }

    public String getTrxId() {
        return trxId;
    }

    public String getInOut() {
        return inOut;
    }

    /**
     * Codes E01 to E04 map to the outward labels and E51 to E54 to the inward labels, each in the
     * order setup, amend, cancel, suspend. Matching ignores case, and null, empty or other codes
     * give R.string.empty.
     */
    public int getTrxTypeStringRes() {
        if (!TextUtils.isEmpty(trxType)) {
            if (trxType.equalsIgnoreCase("E01")) {
                return R.string.edda_outward_setup;
            } else if (trxType.equalsIgnoreCase("E02")) {
                return R.string.edda_outward_amend;
            } else if (trxType.equalsIgnoreCase("E03")) {
                return R.string.edda_outward_cancel;
            } else if (trxType.equalsIgnoreCase("E04")) {
                return R.string.edda_outward_suspend;
            } else if (trxType.equalsIgnoreCase("E51")) {
                return R.string.edda_inward_setup;
            } else if (trxType.equalsIgnoreCase("E52")) {
                return R.string.edda_inward_amend;
            } else if (trxType.equalsIgnoreCase("E53")) {
                return R.string.edda_inward_cancel;
            } else if (trxType.equalsIgnoreCase("E54")) {
                return R.string.edda_inward_suspend;
            }
        }

        return R.string.empty;
    }

    public String getDetailFour() {
        return detailFour;
    }

    public String getType() {
        return type;
    }
}
