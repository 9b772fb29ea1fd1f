/*
 * Stores and applies the app's language apart from the device setting. getSavedLanguage is the
 * single source: it maps the stored value to one of three codes or falls back to the device
 * language, and every other method derives its locale, region string or tag from it. setLanguage
 * writes the choice and pushes the matching locale into the resources of both the given context
 * and the application context.
 */
package com.ralrinix.fps.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's own language setting: "en" (English), "tc" (Traditional Chinese) or "sc" (Simplified
 * Chinese), kept in the preferences and applied to the resources of a context.
 */
public class LocaleUtils {

    /**
     * Preference key holding the chosen code.
     */
    private static final String KEY_LANGUAGE = "APP_LANGUAGE";

    private static final String ENGLISH = "en";
    private static final String TRADITIONAL_CHINESE = "tc";
    private static final String SIMPLIFIED_CHINESE = "sc";

    /**
     * Returns one of the literals "en", "tc" or "sc" (some callers compare with ==). Before a
     * language is chosen it follows the device language.
     */
    public static String getSavedLanguage(Context context) {
        // An empty default lets an unset key fall through to the device language.
        String language = PreferencesUtils.getString(context, KEY_LANGUAGE, "");
        // Matching ignores case but always returns the constant, so a stored "TC" comes back as
        // the literal "tc".
        if (TRADITIONAL_CHINESE.equalsIgnoreCase(language)) {
            return TRADITIONAL_CHINESE;
        } else if (SIMPLIFIED_CHINESE.equalsIgnoreCase(language)) {
            return SIMPLIFIED_CHINESE;
        } else if (ENGLISH.equalsIgnoreCase(language)) {
            return ENGLISH;
        }
        return getDeviceLanguage();
    }

    /**
     * Saves the language (when it changed) and applies it to the context and to the application,
     * so texts loaded from now on are in that language.
     */
    public static void setLanguage(Context context, String languageCode) {
        // TextUtils.equals handles null; the write is skipped when the value is unchanged because
        // saveString commits to disk synchronously.
        if (!TextUtils.equals(languageCode, PreferencesUtils.getString(context, KEY_LANGUAGE, null))) {
            PreferencesUtils.saveString(context, KEY_LANGUAGE, languageCode);
        }
        // The locale comes from the read-back value, so a code other than the three saved here is
        // applied as the device language.
        Locale locale = getLocale(getSavedLanguage(context));
        applyLocale(context, locale);
        // The application context has its own resources, so texts loaded through it also switch;
        // when the context is the application itself it is updated only once.
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            applyLocale(context.getApplicationContext(), locale);
        }
    }

    /**
     * The value of the "lang" parameter of the API calls for the saved language.
     */
    public static String getRegionCode(Context context) {
        return getRegionForLanguage(context, getSavedLanguage(context));
    }

    /**
     * "en" gives "en_US", "tc" gives "zh_HK" and "sc" gives "zh_CN".
     */
    public static String getRegionForLanguage(Context context, String language) {
        // Locale.toString joins language and country with an underscore, giving "zh_HK", "zh_CN"
        // or "en_US".
        return getLocale(language).toString();
    }

    /**
     * BCP 47 tag of the saved language for an Accept-Language header, e.g. "zh-HK".
     */
    public static String getLocaleTag(Context context) {
        // toLanguageTag uses a hyphen instead, e.g. "zh-CN" for "sc".
        return getLocale(getSavedLanguage(context)).toLanguageTag();
    }

    private static Locale getLocale(String language) {
        if (TRADITIONAL_CHINESE.equalsIgnoreCase(language)) {
            return new Locale("zh", "HK");
        } else if (SIMPLIFIED_CHINESE.equalsIgnoreCase(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        // Any other value, null included, maps to US English.
        return Locale.US;
    }

    /**
     * Chinese with the Traditional script or a Hong Kong, Macau or Taiwan region counts as "tc",
     * other Chinese as "sc", anything else as "en".
     */
    private static String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        // A non-Chinese device language always gives English.
        if (!"zh".equals(locale.getLanguage())) {
            return ENGLISH;
        }
        String country = locale.getCountry();
        // Example: a device set to zh_TW gives "tc", zh_SG gives "sc".
        if ("Hant".equals(locale.getScript()) || "HK".equals(country) || "MO".equals(country)
                || "TW".equals(country)) {
            return TRADITIONAL_CHINESE;
        }
        return SIMPLIFIED_CHINESE;
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        // A copy is edited so the configuration object the resources hand out isn't changed in
        // place.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // updateConfiguration changes the resources in place, so only texts loaded afterwards use
        // the new locale; texts already shown stay until refresh sets them again.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
