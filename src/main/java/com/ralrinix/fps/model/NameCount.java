package com.ralrinix.fps.model;

/**
 * Class name: NameCount
 * Package: com.ralrinix.fps.model
 * Function: Name count
 */
public class NameCount {

    /**
     * The name
     */
    public String name = "";

    /**
     * The count
     */
    public int count = 0;

    /**
     * Instantiates a new Name count.
     *
     * @param name  the name
     * @param count the count
     */
    public NameCount(String name, int count) {
        // Plain holder pairing a name with a count; both fields are public and mutable.
        this.name = name;
        this.count = count;
    }
}
