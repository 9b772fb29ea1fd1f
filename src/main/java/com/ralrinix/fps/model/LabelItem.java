/*
 * List item holding one caller-set label, which toString displays and nameComparator sorts on.
 */
package com.ralrinix.fps.model;

import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;
import java.util.Comparator;

public class LabelItem extends ListItem implements Serializable {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Compares labels ignoring case by upper-casing them. A label left null because setLabel was
     * never called makes the comparison throw.
     */
    public static Comparator<LabelItem> nameComparator = new Comparator<LabelItem>() {
        public int compareByName(LabelItem left, LabelItem right) {
            return left.toString().toUpperCase().compareTo(right.toString().toUpperCase());
        }

        @Override
        public int compare(LabelItem left, LabelItem right) {
            return compareByName(left, right);
        }
    };

}
