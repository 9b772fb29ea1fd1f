/*
 * Holds the fields of a payment to a payee, filled through setters and read back through getters,
 * for Gson to turn into JSON under its @SerializedName keys. The amount is kept as text, possibly
 * with grouping commas; getAmountValue and getFormattedAmount strip the commas and parse it,
 * giving 0 or an empty string when parsing fails. businessService starts as "R", and inputType
 * records whether the details were typed in or scanned, with a scanned code kept in qrCodeRaw.
 */
package com.ralrinix.fps.model.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class PaymentRequest implements Serializable
{
    @Expose
    @SerializedName("lang")
    private String lang;

    @Expose
    @SerializedName("payeeId")
    private String payeeId;

    @Expose
    @SerializedName("payeeIdType")
    private String payeeIdType;

    @Expose
    @SerializedName("payeeName")
    private String payeeName;

    @Expose
    @SerializedName("payeeNameZh")
    private String payeeNameZh;

    @Expose
    @SerializedName("payeeAgent")
    private String payeeAgent;

    @Expose
    @SerializedName("ccy")
    private String ccy;

    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("remarks")
    private String remarks;

    @Expose
    @SerializedName("debtorReference")
    private String debtorReference;

    @Expose
    @SerializedName("isDefaultAgent")
    private String isDefaultAgent;

    @Expose
    @SerializedName("qrCodeRaw")
    private String qrCodeRaw;

    /**
     * Sent as "R" unless setBusinessService changes it.
     */
    @Expose
    @SerializedName("businessService")
    private String businessService = "R";

    /**
     * setPayeeSupportedOptions stores the caller's list reference, so later changes to that list
     * appear in the request.
     */
    @Expose
    @SerializedName("payeeSupportedOptions")
    private ArrayList<String> payeeSupportedOptions;

    @Expose
    @SerializedName("payeeCustomerType")
    private String payeeCustomerType;

    @Expose
    @SerializedName("inputType")
    private String inputType;  // MANUAL, QRCODE

    private String note = "";
    private String memo = "";

    /**
     * Values meant for setInputType and for comparing with getInputType.
     */
    public static String INPUT_TYPE_MANUAL = "MANUAL";
    public static String INPUT_TYPE_QRCODE = "QRCODE";

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public void setPayeeSupportedOptions(ArrayList<String> payeeSupportedOptions)
    {
        this.payeeSupportedOptions = payeeSupportedOptions;
    }

    public void setInputType(String type)
    {
        this.inputType = type;
    }

    public String getInputType()
    {
        return this.inputType;
    }

    public void setPayeeId(String payeeId)
    {
        this.payeeId = payeeId;
    }

    public String getPayeeId()
    {
        return this.payeeId;
    }

    public void setPayeeIdType(String payeeIdType)
    {
        this.payeeIdType = payeeIdType;
    }

    public String getPayeeIdType()
    {
        return this.payeeIdType;
    }

    public void setPayeeName(String payeeName)
    {
        this.payeeName = payeeName;
    }

    public String getPayeeName()
    {
        return this.payeeName;
    }

    public void setCcy(String ccy)
    {
        this.ccy = ccy;
    }

    public String getCcy()
    {
        return this.ccy;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public String getAmount()
    {
        return this.amount;
    }

    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }

    public double getAmountValue()
    {
        double amnt = 0;
        // For example, "1,234.5" gives 1234.5. A null amount or text such as "abc" throws inside
        // the try and is swallowed, so the result is 0, the same as a real zero amount.
        try {amnt=Double.parseDouble(this.amount.replace(",",""));}catch (Exception e){}
        return amnt;
    }
    public void setPayeeAgent(String payeeAgent)
    {
        this.payeeAgent = payeeAgent;
    }

    /**
     * Returns payeeAgent, the value stored by setPayeeAgent.
     */
    public String getBillReference() {
        return payeeAgent;
    }

    public void setPayeeNameZh(String payeeNameZh)
    {
        this.payeeNameZh = payeeNameZh;
    }

    public void setDebtorReference(String debtorReference)
    {
        this.debtorReference = debtorReference;
    }

    public String getDebtorReference() {
        return this.debtorReference;
    }

    /**
     * The flag is kept as a string and sent under the key "isDefaultAgent".
     */
    public void setDefaultAgent(String isDefaultAgent) {
        this.isDefaultAgent = isDefaultAgent;
    }

    public String getDefaultAgent() {
        return this.isDefaultAgent;
    }

    public void setQrCodeRaw(String qrCodeRaw) {
        this.qrCodeRaw = qrCodeRaw;
    }

    public String getQrCodeRaw() {
        return this.qrCodeRaw;
    }

    public void setBusinessService(String businessService)
    {
        this.businessService = businessService;
    }

    public String getRemarks()
    {
        return this.remarks;
    }

    /**
     * Example: "1234.5" or "1,234.5" gives "1,234.50". The separators are "," and "." in every
     * locale, and a null or unparsable amount gives an empty string.
     */
    public String getFormattedAmount()
    {
        try
        {
            return String.format(Locale.US, "%,.2f", Double.parseDouble(this.amount.replace(",","")));
        }
        catch (Exception e)
        {

        }
        return "";

    }
    public void setPayeeCustomerType(String payeeCustomerType) {
        this.payeeCustomerType = payeeCustomerType;
    }
}
