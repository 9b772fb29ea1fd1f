/*
 * Holds one record's customer and proxy identifiers, clearing code, and English and Chinese names
 * as parsed by Gson, and can be used as a list item. Its methods choose which name to show, either
 * by the saved app language or by a fixed English-first or Chinese-first order.
 */
package com.ralrinix.fps.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrinix.fps.custom.ListItem;
import com.ralrinix.fps.utils.LocaleUtils;

import java.io.Serializable;

public class ProxyInfo extends ListItem implements Serializable {

    @SerializedName("customerId")
    public String customerId;

    @SerializedName("proxyId")
    public String proxyId;

    @SerializedName("proxyIdType")
    public String proxyIdType;

    @SerializedName("cusDisplayedNameEn")
    public String cusDisplayedNameEn;

    @SerializedName("cusFullNameEn")
    public String cusFullNameEn;

    @SerializedName("cusDisplayedNameZh")
    public String cusDisplayedNameZh;

    @SerializedName("cusFullNameZh")
    public String cusFullNameZh;

    @SerializedName("clearingCode")
    public String clearingCode;

    public String getCustomerId() {
        return customerId;
    }

    /**
     * For "en" the English full name is used. For "tc" and "sc" the Chinese displayed name is used
     * when it is non-empty, otherwise the English full name. Any other language also gets the
     * English full name. The saved language is compared ignoring case.
     */
    public String getFullName(Context context) {
        if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("en")) {
            return this.cusFullNameEn;
        } else if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("tc")) {
            if (!TextUtils.isEmpty(this.cusDisplayedNameZh)) {
                return this.cusDisplayedNameZh;
            } else {
                return this.cusFullNameEn;
            }
        } else if (LocaleUtils.getSavedLanguage(context).equalsIgnoreCase("sc")) {
            if (!TextUtils.isEmpty(this.cusDisplayedNameZh)) {
                return this.cusDisplayedNameZh;
            } else {
                return this.cusFullNameEn;
            }
        }
        return this.cusFullNameEn;
    }

    public String getProxyId() {
        return proxyId;
    }

    /**
     * The tc and sc branches use the Chinese-first order of getPreferredDisplayName. The en branch
     * and the final fallback use getDisplayName.
     */
    public String getDisplayNameByLocale(Context context) {
        if (LocaleUtils.getSavedLanguage(context) == "en") {
            return getDisplayName();
        } else if (LocaleUtils.getSavedLanguage(context) == "tc") {
            return getPreferredDisplayName();
        } else if (LocaleUtils.getSavedLanguage(context) == "sc") {
            return getPreferredDisplayName();
        }
        return getDisplayName();
    }

    public String getProxyIdType() {
        return proxyIdType;
    }

    /**
     * Returns the first non-empty of displayed English, full English, displayed Chinese and full
     * Chinese, or an empty string if all are empty. For example, with displayed English empty and
     * full English "Alpha", the result is "Alpha".
     */
    public String getDisplayName() {
        if (cusDisplayedNameEn != null && !cusDisplayedNameEn.isEmpty()) {
            return cusDisplayedNameEn;
        } else if (cusFullNameEn != null && !cusFullNameEn.isEmpty()) {
            return cusFullNameEn;
        } else if (cusDisplayedNameZh != null && !cusDisplayedNameZh.isEmpty()) {
            return cusDisplayedNameZh;
        } else if (cusFullNameZh != null && !cusFullNameZh.isEmpty()) {
            return cusFullNameZh;
        } else {
            return "";
        }
    }

    /**
     * Same search as getDisplayName but with the Chinese names tried first, so a displayed Chinese
     * name "Beta" wins over any English name.
     */
    public String getPreferredDisplayName() {
        if (cusDisplayedNameZh != null && !cusDisplayedNameZh.isEmpty()) {
            return cusDisplayedNameZh;
        } else if (cusFullNameZh != null && !cusFullNameZh.isEmpty()) {
            return cusFullNameZh;
        } else if (cusDisplayedNameEn != null && !cusDisplayedNameEn.isEmpty()) {
            return cusDisplayedNameEn;
        } else if (cusFullNameEn != null && !cusFullNameEn.isEmpty()) {
            return cusFullNameEn;
        } else {
            return "";
        }
    }

    public String getClearingCode() {
        return clearingCode;
    }

}
