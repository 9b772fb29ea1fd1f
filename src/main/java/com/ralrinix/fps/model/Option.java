/*
 * Gson-mapped id and name pair used as a list entry. toString returns the name, and nameComparator
 * sorts on it ignoring case.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;
import java.util.Comparator;

public class Option extends ListItem implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    /**
     * Renaming changes both the displayed text and the sort key that nameComparator uses.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Names must be non-null; upper-casing makes "b" and "B" tie.
     */
    public static Comparator<Option> nameComparator = new Comparator<Option>() {
        public int compareByName(Option left, Option right) {
            return left.toString().toUpperCase().compareTo(right.toString().toUpperCase());
        }

        @Override
        public int compare(Option left, Option right) {
            return compareByName(left, right);
        }
    };
}
