/*
 * Holds the fields of a mandate request, namely creditor account details, a maximum or fixed
 * amount with its currency, a frequency, a date range and a bill number, for Gson to turn into
 * JSON. It is filled only through setters and has no getters, so callers build it and hand it on.
 * Fields marked @Expose are the ones Gson writes when it is set to require that annotation, each
 * under its @SerializedName key. Being Serializable, it can also be passed whole through Java
 * serialization, which includes every non-transient field.
 */
package com.ralrinix.fps.model.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MandateRequest implements Serializable{

    @Expose
    @SerializedName("lang")
    private String lang;

    @Expose
    @SerializedName("creditorAcctId")
    private String creditorAcctId;

    @Expose
    @SerializedName("creditorAcctIdType")
    private String creditorAcctIdType;

    @Expose
    @SerializedName("creditorAgent")
    private String creditorAgent;

    @Expose
    @SerializedName("creditorName")
    private String creditorName;

    @Expose
    @SerializedName("ultimateDebtorName")
    private String ultimateDebtorName;

    /**
     * Double rather than double, so an amount that is never set stays null, and Gson leaves null
     * fields out of the JSON by default.
     */
    @Expose
    @SerializedName("maximumAmt")
    private Double maximumAmt;

    @Expose
    @SerializedName("maximumCcy")
    private String maximumCcy;

    @Expose
    @SerializedName("fixedAmt")
    private Double fixedAmt;

    @Expose
    @SerializedName("fixedCcy")
    private String fixedCcy;

    @Expose
    @SerializedName("frequency")
    private String frequency;

    /**
     * Dates are plain strings, written in whatever format the caller supplies.
     */
    @Expose
    @SerializedName("toDate")
    private String toDate;

    @Expose
    @SerializedName("fromDate")
    private String fromDate;

    @Expose
    @SerializedName("billNo")
    private String billNo;

    private String notes = "";
    private String memo = "";

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public void setUltimateDebtorName(String ultimateDebtorName)
    {
        this.ultimateDebtorName = ultimateDebtorName;
    }

    public void setToDate(String toDate)
    {
        this.toDate = toDate;
    }

    public void setMaximumCcy(String maximumCcy)
    {
        this.maximumCcy = maximumCcy;
    }

    public void setFromDate(String fromDate)
    {
        this.fromDate = fromDate;
    }

    public void setFrequency(String frequency)
    {
        this.frequency = frequency;
    }

    public void setFixedCcy(String fixedCcy)
    {
        this.fixedCcy = fixedCcy;
    }

    public void setCreditorName(String creditorName)
    {
        this.creditorName = creditorName;
    }

    public void setCreditorAgent(String creditorAgent)
    {
        this.creditorAgent = creditorAgent;
    }

    public void setCreditorAcctIdType(String creditorAcctIdType)
    {
        this.creditorAcctIdType = creditorAcctIdType;
    }

    public void setCreditorAcctId(String creditorAcctId)
    {
        this.creditorAcctId = creditorAcctId;
    }

    public void setMaximumAmt(Double maximumAmt)
    {
        this.maximumAmt = maximumAmt;
    }

    public void setBillNo(String billNo)
    {
        this.billNo = billNo;
    }

    public void setFixedAmt(Double fixedAmt)
    {
        this.fixedAmt = fixedAmt;
    }
}
