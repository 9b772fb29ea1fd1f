/*
 * Read-only quote from Gson, keyed by a transaction id and resource id. It holds the source amount
 * and currency, the bank charge, the destination amount and currency, the rate and the fee. There
 * are no setters, so values come only from parsing.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;

public class TransferQuote extends ListItem implements Serializable {
    @SerializedName("trxId")
    private String trxId;

    @SerializedName("resourceId")
    private String resourceId;

    /**
     * Amounts and rate are doubles; an absent key leaves 0.0.
     */
    @SerializedName("srcAmt")
    private double srcAmt;

    @SerializedName("srcCcy")
    private String srcCcy;

    @SerializedName("bankChargeAmt")
    private double bankChargeAmt;

    @SerializedName("bankChargeCcy")
    private String bankChargeCcy;

    @SerializedName("destAmt")
    private double destAmt;

    @SerializedName("destCcy")
    private String destCcy;

    @SerializedName("rate")
    private double rate;

    @SerializedName("feeAmt")
    private double feeAmt;

    public String getTrxId() {
        return trxId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public double getRate() {
        return rate;
    }

    public double getSrcAmt() {
        return srcAmt;
    }

    public String getSrcCcy() {
        return srcCcy;
    }

    public double getBankChargeAmt() {
        return bankChargeAmt;
    }

    public String getBankChargeCcy() {
        return bankChargeCcy;
    }

    /**
     * Returns the primitive field boxed as a Double, so the result is never null.
     */
    public Double getDestAmt() {
        return destAmt;
    }

    public String getDestCcy() {
        return destCcy;
    }

    public double getFeeAmt() {
        return feeAmt;
    }
}
