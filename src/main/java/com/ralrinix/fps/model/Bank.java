/*
 * Gson-mapped bank entry read from the JSON keys bankId and bankName. It is shown in lists through
 * toString and can be sorted by name with the shared nameComparator.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;
import java.util.Comparator;

public class Bank extends ListItem implements Serializable {
    @SerializedName("bankId")
    private String bankId;

    @SerializedName("bankName")
    private String bankName;

    public String getBankId() {
        return bankId;
    }

    public String getBankName() {
        return bankName;
    }

    @Override
    public String toString() {
        return bankName;
    }

    /**
     * Orders banks by upper-cased bankName, so "abc" and "ABC" compare equal. Both names must be
     * non-null, or the toUpperCase call throws.
     */
    public static Comparator<Bank> nameComparator = new Comparator<Bank>() {
        public int compareByName(Bank left, Bank right) {
            return left.toString().toUpperCase().compareTo(right.toString().toUpperCase());
        }

        @Override
        public int compare(Bank left, Bank right) {
            return compareByName(left, right);
        }
    };
}
