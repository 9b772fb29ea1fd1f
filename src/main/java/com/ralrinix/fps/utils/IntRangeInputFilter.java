/*
 * Limits an EditText to whole numbers in a fixed range by checking the text each edit would
 * produce.
 */
package com.ralrinix.fps.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole text afterwards is empty or a whole number from min to max.
 * A rejected insertion is dropped and a rejected deletion leaves the text as it was.
 */
public class IntRangeInputFilter implements InputFilter {

    private final int min;
    private final int max;

    public IntRangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would be after the edit, e.g. dest "15" with "0" typed at position 2
        // gives "150".
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || isInRange(result)) {
            // Returning null tells the framework to apply the edit unchanged.
            return null;
        }
        // An empty source means a deletion; returning the deleted part puts it back. Example with
        // min 10 and max 99: deleting "1" from "12" would give "2", so "1" is returned and "12"
        // stays.
        if (start == end) {
            return dest.subSequence(dstart, dend);
        }
        // An empty replacement drops the inserted characters.
        return "";
    }

    private boolean isInRange(String text) {
        try {
            // parseInt accepts a sign and leading zeros, so "+5" or "007" pass when in range,
            // while a lone "-" or a value beyond int range is rejected.
            int value = Integer.parseInt(text);
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
