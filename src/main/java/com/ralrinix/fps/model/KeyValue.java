package com.ralrinix.fps.model;

/**
 * Class name: KeyValue
 * Package: com.ralrinix.fps.model
 * Function: Key value
 */
public class KeyValue {

    /**
     * The key
     */
    public String key = "";

    /**
     * The value
     */
    public String value = "";

    /**
     * Instantiates a new Key value.
     *
     * @param key   the key
     * @param value the value
     */
    public KeyValue(String key, String value) {
        // Plain holder for a key and a value; both fields are public and mutable.
        this.key = key;
        this.value = value;
    }

}
