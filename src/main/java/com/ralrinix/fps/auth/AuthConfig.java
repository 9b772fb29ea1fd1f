/*
 * Builds the OAuth client configuration from JSON text embedded in code, whose discovery URL can
 * be overridden by the fps.auth.discovery.url system property. The constructor parses and
 * validates it once through loadConfig, storing any ConfigException message instead of throwing.
 * getInstance caches the result behind a weak reference. Values are read through getOptionalValue,
 * requireConfig, getUriValue and getHttpUri, each adding checks on top of the previous one.
 * Connections for the auth library come from HttpConnectionBuilder.
 */
package com.ralrinix.fps.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrinix.fps.utils.FpsUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the configuration of this app's OAuth client and server.
 */
public final class AuthConfig implements ClientConfig {

    /**
     * Weakly held, so once no caller keeps the config it can be collected, and the next
     * getInstance parses everything again.
     */
    private static WeakReference<AuthConfig> instance = new WeakReference<>(null);

    private final Context context;
    private final SharedPreferences prefs;
    private final Resources resources;

    private JSONObject config;
    private String configString;
    private String clientId;
    private String scope;
    private Uri discoveryUri;
    private Uri authEndpointUri;
    private Uri tokenEndpointUri;
    private Uri registrationEndpointUri;
    private Uri userInfoEndpointUri;
    private Uri redirectUri;
    private boolean httpsRequired;
    /**
     * Holds the message of the ConfigException that stopped loadConfig. When set, every field
     * assigned after the failing step stays null.
     */
    private String initError;

    public AuthConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("authConfig", Context.MODE_PRIVATE);
        resources = context.getResources();

        try {
            loadConfig();
        } catch (ConfigException ex) {
            initError = ex.getMessage();
        }
    }

    public static AuthConfig getInstance(Context context) {
        AuthConfig config = instance.get();
        if (config == null) {
            config = new AuthConfig(context);
            // The new instance keeps the context of the caller that created it.
            instance = new WeakReference<>(config);
        }

        return config;
    }

    /**
     * Turns an absent or blank property into a ConfigException naming the property.
     */
    private String requireConfig(String propName) throws ConfigException {
        String value = getOptionalValue(propName);
        if (value == null) {
            throw new ConfigException(propName + " is required but not specified in the configuration");
        }
        return value;
    }

    private void loadConfig() throws ConfigException {

        String configJsonString = "{ "
                + "\"client_id\": \"YOUR_CLIENT_ID\", "
                + "\"redirect_uri\": \"exampleapp:/oauth2redirect\", "
                + "\"authorization_scope\": \"openid email profile\", "
                + "\"discovery_uri\": \"" + System.getProperty("fps.auth.discovery.url", "https://auth.example/auth/realms/ifps/.well-known/openid-configuration") + "\", "
                + "\"authorization_endpoint_uri\": \"https://auth.example/auth/realms/ifps/protocol/openid-connect/auth\", "
                + "\"token_endpoint_uri\": \"https://auth.example/auth/realms/ifps/protocol/openid-connect/token\", "
                + "\"registration_endpoint_uri\": \"https://auth.example/auth/realms/ifps/clients-registrations/openid-connect\", "
                + "\"user_info_endpoint_uri\": \"https://auth.example/auth/realms/ifps/protocol/openid-connect/userinfo\", "
                + "\"https_required\": true }";


        try {
            config = new JSONObject(configJsonString);
        } catch (JSONException ex) {
            throw new ConfigException("Unable to parse configuration: " + ex.getMessage());
        }

        // A digest of the exact JSON text, so any change to it, including a different discovery
        // URL from the system property, gives a different value.
        configString = FpsUtils.sha256Base64(configJsonString);

        // client_id is optional. When it is missing and no discovery URI is set, a registration
        // endpoint is required instead.
        clientId = getOptionalValue("client_id");

        scope = requireConfig("authorization_scope");
        redirectUri = getUriValue("redirect_uri");

        if (!isRedirectHandled()) {
            throw new ConfigException("redirect_uri is not handled by any activity in this app! "
                    + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                    + "is correctly configured, or that an appropriate intent filter "
                    + "exists in your app manifest.");
        }

        // A non-blank discovery_uri takes precedence, and the individual endpoints are then not
        // read. With the embedded text, the endpoint branch runs only if the system property is
        // set to a blank value.
        if (getOptionalValue("discovery_uri") == null) {
            authEndpointUri = getHttpUri("authorization_endpoint_uri");
            tokenEndpointUri = getHttpUri("token_endpoint_uri");
            userInfoEndpointUri = getHttpUri("user_info_endpoint_uri");
            if (clientId == null) {
                registrationEndpointUri = getHttpUri("registration_endpoint_uri");
            }
        } else {
            discoveryUri = getHttpUri("discovery_uri");
        }

        // Defaults to true when the key is missing or its value cannot be read as a boolean.
        httpsRequired = config.optBoolean("https_required", true);
    }

    // the redirect URI is always treated as handled
    private boolean isRedirectHandled() {
        return true;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Android's JSONObject.optString returns an empty string, not null, for a missing key. The
     * trim and empty check is therefore what turns absent or whitespace-only values into null.
     * Non-string values come back in their string form.
     */
    String getOptionalValue(String propName) {
        String value = config.optString(propName);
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
     * Example: a custom-scheme value whose path starts with a slash passes. It is absolute because
     * it has a scheme, hierarchical because the part after the scheme begins with a slash, and it
     * has no user info, query or fragment.
     */
    Uri getUriValue(String propName) throws ConfigException {
        String value = requireConfig(propName);

        Uri uri;
        try {
            uri = Uri.parse(value);
        } catch (Throwable uriEx) {
            throw new ConfigException(propName + " could not be parsed", uriEx);
        }

        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new ConfigException(propName + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new ConfigException(propName + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new ConfigException(propName + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new ConfigException(propName + " must not have a fragment");
        }

        return uri;
    }

    public String getScope() {
        return scope;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    /**
     * Adds a scheme check on top of getUriValue. Plain http passes here, while
     * HttpConnectionBuilder opens only https connections.
     */
    Uri getHttpUri(String propName) throws ConfigException {
        Uri uri = getUriValue(propName);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)
                || !("http".equals(scheme) || "https".equals(scheme))) {
            throw new ConfigException(propName + " must have an http or https scheme");
        }

        return uri;
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    /**
     * Returns the shared HttpConnectionBuilder, which keeps whichever context first created it.
     */
    public net.openid.appauth.connectivity.ConnectionBuilder getConnectionBuilder() {
        return HttpConnectionBuilder.getInstance(this.context);
    }


    /**
     * Checked exception for every parse or validation failure in loadConfig. The constructor
     * stores its message in initError.
     */
    public static final class ConfigException extends Exception {
        ConfigException(String detailMessage) {
            super(detailMessage);
        }

        ConfigException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }
}
