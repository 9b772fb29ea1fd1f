package com.ralrinix.fps.model;

import android.content.Context;

import com.ralrinix.fps.R;

import java.util.ArrayList;

/**
 * Class name: DebitLimitOption
 * Package: com.ralrinix.fps.model
 * Function: Debit limit option
 */
public class DebitLimitOption {

    /**
     * Instantiates a new Debit limit option.
     *
     * @param code  the code
     * @param label the label
     */
    public DebitLimitOption(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * The code
     */
    public String code = "";

    /**
     * The label
     */
    public String label = "";

    /**
     * Gets options.
     *
     * @param context the context
     * @return the options
     */
    public static ArrayList<DebitLimitOption> getOptions(Context context) {
        // The order is fixed, FIXED first and then MAX. The codes are constant; the labels come
        // from the given context's resources.
        ArrayList<DebitLimitOption> options = new ArrayList<DebitLimitOption>();
        options.add(new DebitLimitOption("FIXED", context.getString(R.string.edda_fixed)));
        options.add(new DebitLimitOption("MAX", context.getString(R.string.edda_max)));
        return options;
    }

}
