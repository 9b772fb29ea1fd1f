/*
 * Gives an authorization request its client id, scope, redirect and discovery URIs, and the
 * connection builder used for its HTTP calls.
 */
package com.ralrinix.fps.auth;

import android.net.Uri;

/**
 * The OAuth client settings an authorization request is built from: the registration login's
 * AuthConfig or the PIN login's AuthConfiguration.
 */
public interface ClientConfig {

    String getClientId();

    String getScope();

    Uri getRedirectUri();

    Uri getDiscoveryUri();

    net.openid.appauth.connectivity.ConnectionBuilder getConnectionBuilder();
}
