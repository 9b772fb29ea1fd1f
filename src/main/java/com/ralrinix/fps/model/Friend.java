/*
 * Holds one friend record whose public fields Gson fills from the matching JSON keys.
 * Payee(Friend) reads the type code, name and proxy id and keeps the whole object. It is
 * Serializable, so a Serializable Payee holding it can be serialized.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the server's friendList. Gson-mapped holder with public fields; any field missing
 * from the JSON stays null.
 */
public class Friend implements Serializable {
    @SerializedName("proxyIdType")
    public String proxyIdType;

    @SerializedName("proxyId")
    public String proxyId;

    @SerializedName("name")
    public String name;

    @SerializedName("country")
    public String country;

    @SerializedName("lastAgent")
    public String lastAgent;

    @SerializedName("lastCurrency")
    public String lastCurrency;
}
