package com.ralrinix.fps.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class name: CountryDialCode
 * Package: com.ralrinix.fps.model
 * Function: To keep the country code
 */
public class CountryDialCode {

    @Expose
    @SerializedName("dial_code")
    private String dialCode;

    @Expose
    @SerializedName("code")
    private String countryCode;

    /**
     * Gets dial code.
     *
     * @return the dial code
     */
    public String getDialCode() {
        return dialCode;
    }

    /**
     * Gets country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return countryCode;
    }
}
