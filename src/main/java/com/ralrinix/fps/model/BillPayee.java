package com.ralrinix.fps.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.model.event.PaymentRequest;

/**
 * Class name: BillPayee
 * Package: com.ralrinix.fps.model
 * Function: Bill Payee
 */
public class BillPayee extends PaymentRequest {

    @Expose
    @SerializedName("billNum")
    private String billNumber;

    @Expose
    @SerializedName("referenceLabel")
    private String referenceLabel;

    /**
     * Gets bill number.
     *
     * @return the bill number
     */
    public String getBillNumber() {
        return billNumber;
    }

    /**
     * Gets reference label.
     *
     * @return the reference label
     */
    public String getReferenceLabel() {
        return referenceLabel;
    }
}
