/*
 * Mutable pair of public strings. The constructor overwrites the empty defaults, so passing null
 * leaves the field null.
 */
package com.ralrinix.fps.model;

/**
 * Value and label pair. Unlike Frequency it does not override toString.
 */
public class LabeledValue {
    public String value = "";
    public String label = "";

    public LabeledValue(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
