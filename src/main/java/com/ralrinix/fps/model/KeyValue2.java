package com.ralrinix.fps.model;

/**
 * Value and label pair. Unlike Frequency it does not override toString.
 */
public class KeyValue2 {
    public String value = "";
    public String label = "";

    public KeyValue2(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
