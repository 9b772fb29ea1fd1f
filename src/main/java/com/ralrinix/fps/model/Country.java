/*
 * Country profiles for payee entry: two built-in countries, each with a currency, dial code, ID
 * type, display name and a minimum and maximum length per form field. Static helpers map a country
 * code to flag, contact-image and error-message resources, and instance helpers map the stored
 * currency to name and flag resources. getCountries builds the selectable list from the two
 * factory methods, and toString supplies the display name. All code and currency matching ignores
 * case.
 */
package com.ralrinix.fps.model;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Country extends ListItem implements Serializable {
    /**
     * Country codes that the static resource lookups test against and that the factories store in
     * countryCode.
     */
    public static String COUNTRY_PHL = "PHL";
    public static String COUNTRY_IDN = "IDN";

    /**
     * Currency codes that getCountryNameStringRes and getFlagRes test against the instance
     * currency.
     */
    public static String CURRENCY_PHP = "PHP";
    public static String CURRENCY_IDR = "IDR";

    public static String ID_TYPE_PASSPORT = "passport";
    public static String ID_TYPE_NATIONAL = "national";

    /**
     * String fields start as "" rather than null, so a Country made with the no-argument
     * constructor still passes through the currency lookups and gets their empty results.
     */
    private String currency = "";
    private String partnerType = "";
    private String customerType = "";
    private String dialCode = "";
    private String idType = "";
    private String displayName = "";
    private String countryCode = "";

    /**
     * Length limits start at 0, and the full constructor overwrites every one of them.
     */
    private int maxLengthFirstName = 0;
    private int minLengthFirstName = 0;
    private int maxLengthLastName = 0;
    private int minLengthLastName = 0;
    private int maxLengthAddress = 0;
    private int minLengthAddress = 0;
    private int maxLengthCity = 0;
    private int minLengthCity = 0;
    private int maxLengthState = 0;
    private int minLengthState = 0;
    private int maxLengthMobile = 0;
    private int minLengthMobile = 0;
    private int maxLengthBankAccount = 0;
    private int minLengthBankAccount = 0;
    private int maxLengthId = 0;
    private int minLengthId = 0;

    private int maxLengthPostcode = 0;
    private int minLengthPostcode = 0;

    public Country() {

    }

    /**
     * Each length pair is passed max first, then min, in the order first name, last name, address,
     * city, state, mobile, bank account, ID, postcode, so the factory argument lists must keep
     * that order.
     */
    public Country(String currency, String partnerType, String customerType, String dialCode, String idType
            , String displayName, String countryCode
            , int maxLengthFirstName, int minLengthFirstName, int maxLengthLastName, int minLengthLastName
            , int maxLengthAddress, int minLengthAddress, int maxLengthCity, int minLengthCity
            , int maxLengthState, int minLengthState, int maxLengthMobile, int minLengthMobile
            , int maxLengthBankAccount, int minLengthBankAccount
            , int maxLengthId, int minLengthId
            , int maxLengthPostcode, int minLengthPostcode) {
        this.currency = currency;
        this.partnerType = partnerType;
        this.customerType = customerType;
        this.dialCode = dialCode;
        this.idType = idType;
        this.displayName = displayName;
        this.countryCode = countryCode;

        this.maxLengthFirstName = maxLengthFirstName;
        this.minLengthFirstName = minLengthFirstName;
        this.maxLengthLastName = maxLengthLastName;
        this.minLengthLastName = minLengthLastName;
        this.maxLengthAddress = maxLengthAddress;
        this.minLengthAddress = minLengthAddress;
        this.maxLengthCity = maxLengthCity;
        this.minLengthCity = minLengthCity;
        this.maxLengthState = maxLengthState;
        this.minLengthState = minLengthState;
        this.maxLengthMobile = maxLengthMobile;
        this.minLengthMobile = minLengthMobile;
        this.maxLengthBankAccount = maxLengthBankAccount;
        this.minLengthBankAccount = minLengthBankAccount;
        this.maxLengthId = maxLengthId;
        this.minLengthId = minLengthId;

        this.maxLengthPostcode = maxLengthPostcode;
        this.minLengthPostcode = minLengthPostcode;
    }

    /**
     * Returns a fixed resource id with no country check, unlike the code-based helpers further
     * down.
     */
    public static int getIdnStateError() {
        return R.string.error_emq_idn_address_state;
    }

    public static int getIdNumberError() {
        return R.string.error_emq_idn_id_number;
    }

    public static int getIdnCityError() {
        return R.string.error_emq_idn_address_city;
    }

    public static int getIdnAddressLineError() {
        return R.string.error_emq_idn_address_line;
    }

    public static int getPhpAddressError() {
        return R.string.error_emq_php_address;
    }

    /**
     * "phl" matches as well as "PHL". Unknown codes return 0, which is not a drawable id, so
     * callers must check it before using it as an image. A null code throws NullPointerException
     * from equalsIgnoreCase.
     */
    public static int getContactImage(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.drawable.contact_php;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.drawable.contact_idn;
        } else {
            return 0;
        }
    }

    public static int getFlagResource(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.drawable.flag_php;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.drawable.flag_idn;
        } else {
            return 0;
        }
    }

    /**
     * Unknown codes fall back to R.string.empty rather than 0, so the result is always a usable
     * string resource; the first-name, last-name and mobile helpers do the same.
     */
    public static int getBankAccountError(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.string.error_emq_php_bank_account;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.string.error_emq_idn_bank_account;
        } else {
            return R.string.empty;
        }
    }

    public static int getFirstNameError(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.string.error_emq_php_first_name;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.string.error_emq_idn_first_name;
        } else {
            return R.string.empty;
        }
    }

    public static int getLastNameError(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.string.error_emq_php_last_name;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.string.error_emq_idn_last_name;
        } else {
            return R.string.empty;
        }
    }

    public static int getMobileError(String code) {
        if (code.equalsIgnoreCase(Country.COUNTRY_PHL)) {
            return R.string.error_emq_php_mobile;
        } else if (code.equalsIgnoreCase(Country.COUNTRY_IDN)) {
            return R.string.error_emq_idn_mobile_number;
        } else {
            return R.string.empty;
        }
    }

    /**
     * Indonesia is added before the Philippines even though the Philippines is created first, so
     * index 0 is IDN and index 1 is PHL. A new list and new Country objects are built on each
     * call.
     */
    public static ArrayList<Country> getCountries() {
        ArrayList<Country> countries = new ArrayList<Country>();

        Country philippines = createPhilippines();

        countries.add(createIndonesia());

        countries.add(philippines);

        return countries;
    }

    /**
     * Uses dial code +63 and the passport ID type. The trailing numbers fill the constructor's
     * pairs in order, so the first two set maxLengthFirstName and minLengthFirstName.
     */
    public static Country createPhilippines() {
        return new Country(CURRENCY_PHP, "partner", "individual", "+63", Country.ID_TYPE_PASSPORT
                , "PHP Philippines 菲律賓 菲律宾 PHL", COUNTRY_PHL
                , 0, 49, 0, 49, 1, 14, 0, 499, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Same argument layout as createPhilippines, with the IDR currency and dial code +62.
     */
    public static Country createIndonesia() {
        return new Country(CURRENCY_IDR, "partner", "individual", "+62", Country.ID_TYPE_PASSPORT
                , "IDR Indonesia 印度尼西亞 印度尼西亚 IDN", COUNTRY_IDN
                , 0, 29, 0, 29, 5, 14, 0, 0, 8, 20, 1, 20, 0, 99, 0, 30, 0, 50);
    }

    /**
     * Keys off currency, not countryCode, so any currency equal to "php" in any case resolves to
     * the Philippine name. An unmatched or empty currency gives R.string.empty.
     */
    public int getCountryNameStringRes() {
        if (currency.equalsIgnoreCase(Country.CURRENCY_PHP)) {
            return R.string.emq_country_name_php;
        } else if (currency.equalsIgnoreCase(Country.CURRENCY_IDR)) {
            return R.string.emq_country_name_idr;
        } else {
            return R.string.empty;
        }
    }

    /**
     * Uses the same currency test as above; an unmatched currency gives 0, which is not a
     * drawable.
     */
    public int getFlagRes() {
        if (currency.equalsIgnoreCase(Country.CURRENCY_PHP)) {
            return R.drawable.flag_php;
        } else if (currency.equalsIgnoreCase(Country.CURRENCY_IDR)) {
            return R.drawable.flag_idn;
        } else {
            return 0;
        }
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Each length getter returns the value set by the full constructor, or 0 after the no-argument
     * one.
     */
    public int getMaxLengthFirstName() {
        return maxLengthFirstName;
    }

    public int getMinLengthFirstName() {
        return minLengthFirstName;
    }

    public int getMaxLengthLastName() {
        return maxLengthLastName;
    }

    public int getMinLengthLastName() {
        return minLengthLastName;
    }

    public int getMaxLengthAddress() {
        return maxLengthAddress;
    }

    public int getMinLengthAddress() {
        return minLengthAddress;
    }

    public int getMaxLengthCity() {
        return maxLengthCity;
    }

    public int getMinLengthCity() {
        return minLengthCity;
    }

    public int getMaxLengthState() {
        return maxLengthState;
    }

    public int getMinLengthState() {
        return minLengthState;
    }

    public int getMaxLengthMobile() {
        return maxLengthMobile;
    }

    public int getMinLengthMobile() {
        return minLengthMobile;
    }

    public int getMaxLengthBankAccount() {
        return maxLengthBankAccount;
    }

    public int getMinLengthBankAccount() {
        return minLengthBankAccount;
    }

    public int getMaxLengthId() {
        return maxLengthId;
    }

    public int getMinLengthId() {
        return minLengthId;
    }

    public int getMaxLengthPostcode() {
        return maxLengthPostcode;
    }

    public int getMinLengthPostcode() {
        return minLengthPostcode;
    }

    /**
     * Returns displayName, which is "" for a Country made with the no-argument constructor.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
