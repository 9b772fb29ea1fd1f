/*
 * Pairs a period code with a localized label for pickers. createFrequencyOptions builds six
 * options whose values EddaMandate.getPeriodTypeStringRes also recognizes, and toString yields the
 * label.
 */
package com.ralrinix.fps.model;

import android.content.Context;

import com.ralrinix.fps.R;

import java.util.ArrayList;

public class Frequency {
    public String value = "";
    public String label = "";

    public Frequency(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Labels are resolved from the given Context at call time. The list order fixes the display
     * order, with DAILY first and ADHOC last.
     */
    public static ArrayList<Frequency> createFrequencyOptions(Context context) {
        ArrayList<Frequency> list = new ArrayList<Frequency>();
        list.add(new Frequency("DAILY", context.getString(R.string.edda_daily)));
        list.add(new Frequency("MONTHLY", context.getString(R.string.edda_monthly)));
        list.add(new Frequency("QUARTERLY", context.getString(R.string.edda_quarterly)));
        list.add(new Frequency("SEMI_ANNUAL", context.getString(R.string.edda_semi_annually)));
        list.add(new Frequency("ANNUAL", context.getString(R.string.edda_annually)));
        list.add(new Frequency("ADHOC", context.getString(R.string.edda_adhoc)));

        return list;
    }
}
