/*
 * Builds the app's OpenID Connect client settings from a JSON string assembled in code and
 * validates each value while reading it. The constructor runs loadConfiguration, which parses the
 * text into config and then reads keys through readString, requireString, parseUri and
 * parseHttpUri, each adding checks to the one below it. The redirect URI must resolve to an
 * activity in this app, and either the discovery URI or the explicit endpoints are parsed, not
 * both. The first failure stops loading and its message is kept in initError; getInstance shares
 * one instance through a weak reference.
 */
package com.ralrinix.fps.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrinix.fps.utils.FpsUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the auth settings from an inline JSON string. A validation failure is stored in initError
 * instead of being thrown, so construction always succeeds; getInitError gives it to callers.
 */
public final class AuthConfiguration implements ClientConfig {
    private static final String KEY_CLIENT_ID = "client_id";

    private static final String KEY_AUTH_ENDPOINT = "authorization_endpoint_uri";
    private static final String KEY_TOKEN_ENDPOINT = "token_endpoint_uri";
    private static final String KEY_USER_INFO_ENDPOINT = "user_info_endpoint_uri";
    private static final String KEY_REGISTRATION_ENDPOINT = "registration_endpoint_uri";
    private static final String KEY_DISCOVERY_ENDPOINT = "discovery_uri";

    private static final String KEY_AUTHORIZATION_SCOPE = "authorization_scope";
    private static final String KEY_REDIRECT_URI = "redirect_uri";
    private static final String KEY_HTTPS_REQUIRED = "https_required";

    private final Context context;
    private final SharedPreferences preferences;
    private final Resources resources;
    private String initError;

    private String clientId;

    private Uri authorizationEndpoint;
    private Uri tokenEndpoint;
    private Uri userInfoEndpoint;
    private Uri registrationEndpoint;

    private Uri discoveryUri;

    private String scope;
    private Uri redirectUri;

    /**
     * Held weakly, so once no caller keeps the instance it can be collected and the next
     * getInstance builds a new one, reloading the configuration.
     */
    private static WeakReference<AuthConfiguration> instance =
            new WeakReference<>(null);


    private JSONObject config;
    private String rawConfig;
    private boolean httpsRequired;

    /**
     * A cached instance is returned as is, including any initError; loading is only retried after
     * the cached one has been collected.
     */
    public static AuthConfiguration getInstance(Context context) {
        AuthConfiguration thisInstance = instance.get();
        if (thisInstance == null) {
            thisInstance = new AuthConfiguration(context);
            instance = new WeakReference<>(thisInstance);
        }
        return thisInstance;
    }

    /**
     * readString turns missing, empty and whitespace-only values into null, so all three are
     * reported here with the key name.
     */
    private String requireString(String key) throws ConfigurationException {
        String value = readString(key);
        if (value == null) {
            throw new ConfigurationException(key
                    + " is required but not specified in the configuration");
        }
        return value;
    }

    private void loadConfiguration() throws ConfigurationException {

        // The discovery URI may be overridden with the fps.pin.discovery.url system property; its
        // value is inserted into the JSON text without escaping, so a quote or backslash in it
        // makes parsing fail.
        String stringConfig =
                "{ \"client_id\": \"YOUR_CLIENT_ID\", " +
                        "\"redirect_uri\": \"fpsapp:/pinlogin\", " +
                        "\"authorization_scope\": \"openid email profile\", " +
                        "\"discovery_uri\": \"" + System.getProperty("fps.pin.discovery.url", "https://fps.bank.example/auth/realms/ifps/.well-known/openid-configuration") + "\", " +
                        "\"authorization_endpoint_uri\": \"https://fps.bank.example/auth/realms/ifps/protocol/openid-connect/auth\", " +
                        "\"token_endpoint_uri\": \"https://fps.bank.example/auth/realms/ifps/protocol/openid-connect/token\", " +
                        "\"registration_endpoint_uri\": \"https://fps.bank.example/auth/realms/ifps/clients-registrations/openid-connect\", " +
                        "\"user_info_endpoint_uri\": \"https://fps.bank.example/auth/realms/ifps/protocol/openid-connect/userinfo\", " +
                        "\"https_required\": true" +
                        " }";

        // read this as JSON
        try {
            config = new JSONObject(stringConfig);
        } catch (JSONException ex) {
            // Rethrown as ConfigurationException so the constructor records it in initError like
            // any other validation failure.
            throw new ConfigurationException("Unable to parse configuration: " + ex.getMessage());
        }

        rawConfig = FpsUtils.sha256Base64(stringConfig);


        // get the client ID
        clientId = readString(KEY_CLIENT_ID);

        // Scope is mandatory, while a missing client ID leaves clientId null and makes the
        // no-discovery branch below also require a registration endpoint.
        scope = requireString(KEY_AUTHORIZATION_SCOPE);

        // ensure the redirect URI can be parsed
        redirectUri = parseUri(KEY_REDIRECT_URI);

        // Must come after redirectUri is assigned, since isRedirectUriHandled reads that field
        // rather than taking a parameter.
        if (!isRedirectUriHandled()) {
            throw new ConfigurationException("redirect_uri is not handled by any activity in this "
                    + "app! Ensure that the appAuthRedirectScheme in your build.gradle file "
                    + "is correctly configured, or that an appropriate intent filter "
                    + "exists in your app manifest.");
        }

        // check for discovery document or full service configuration JSON
        if (readString(KEY_DISCOVERY_ENDPOINT) == null) {
            // With no discovery URI, each endpoint is required and must use http or https; the
            // first one that fails aborts loading.
            authorizationEndpoint = parseHttpUri(KEY_AUTH_ENDPOINT);
            tokenEndpoint = parseHttpUri(KEY_TOKEN_ENDPOINT);
            userInfoEndpoint = parseHttpUri(KEY_USER_INFO_ENDPOINT);
            if (clientId == null) {
                // client ID was not provided; this means we want to perform dynamic client
                // registration. Ensure we can get to the registration endpoint.
                registrationEndpoint = parseHttpUri(KEY_REGISTRATION_ENDPOINT);
            }
        } else {
            // Only the discovery URI is validated here, so the endpoint fields stay null even
            // though the JSON lists them.
            discoveryUri = parseHttpUri(KEY_DISCOVERY_ENDPOINT);
        }

        // Falls back to true when the key is missing.
        httpsRequired = config.optBoolean(KEY_HTTPS_REQUIRED, true);
    }

    /**
     * Queries for activities in this package that accept a browsable VIEW intent carrying the
     * redirect URI; an empty list means the redirect could reach no screen of the app.
     */
    private boolean isRedirectUriHandled() {
        Intent redirectIntent = new Intent();
        redirectIntent.setPackage(context.getPackageName());
        redirectIntent.setAction(Intent.ACTION_VIEW);
        redirectIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        redirectIntent.setData(redirectUri);

        // check whether the redirect URI can be handled by this app
        List<ResolveInfo> resolveInfoList =
                context.getPackageManager().queryIntentActivities(redirectIntent, 0);
        return !resolveInfoList.isEmpty();
    }


    public String getClientId() {
        return clientId;
    }

    String readString(String key) {
        // optString yields an empty string for a missing key; after trimming, that and
        // whitespace-only values both come back as null, so callers treat absent and blank alike.
        String value = config.optString(key);
        if (value == null) {
            return null;
        }

        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value;
    }

    /**
     * The redirect value in the JSON, a custom scheme followed by a path starting with a slash, is
     * absolute and hierarchical and has no user info, query or fragment, so it passes every check
     * here.
     */
    Uri parseUri(String key) throws ConfigurationException {
        String uriStr = requireString(key);
        Uri uri;
        try {
            uri = Uri.parse(uriStr);
        } catch (Throwable ex) {
            throw new ConfigurationException(key + " could not be parsed", ex);
        }

        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new ConfigurationException(key + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new ConfigurationException(key + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new ConfigurationException(key + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new ConfigurationException(key + " must not have a fragment");
        }

        return uri;
    }

    public String getScope() {
        return scope;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    Uri parseHttpUri(String key) throws ConfigurationException {
        // Adds a scheme test to parseUri's checks; the comparison is case-sensitive, so only
        // lowercase http and https pass. The redirect URI uses parseUri directly because its
        // custom scheme would be rejected here.
        Uri uri = parseUri(key);
        String scheme = uri.getScheme();
        // this also catches an undefined scheme (scheme length is 0)
        if (TextUtils.isEmpty(scheme)
                || (!"http".equals(scheme) && !"https".equals(scheme))) {
            throw new ConfigurationException(key + " must have an http or https scheme");
        }

        return uri;
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public String getInitError() {
        return initError;
    }

    /**
     * Being public, this bypasses getInstance and returns an uncached instance. Load errors never
     * escape, so callers must check getInitError.
     */
    public AuthConfiguration(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("pinConfig", Context.MODE_PRIVATE);

        this.resources = context.getResources();
        // load the configuration now; a configuration error is kept in initError

        try {
            // A ConfigurationException stops loading at the failing key, leaving later fields
            // unset, and only its message is kept.
            loadConfiguration();
        } catch (ConfigurationException ex) {
            initError = ex.getMessage();
        }
    }

    public net.openid.appauth.connectivity.ConnectionBuilder getConnectionBuilder() {
        return HttpConnectionBuilder.getInstance(context);
    }

    /** Thrown when the application configuration is invalid. */
    public static final class ConfigurationException extends Exception {
        ConfigurationException(String message) {
            super(message);
        }

        ConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
