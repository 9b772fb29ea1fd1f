/*
 * Lets the authorization-code exchange read a stored auth state and fold into it first the
 * authorization response, then the token response; each update returns the resulting state.
 */
package com.ralrinix.fps.auth;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

/**
 * A persisted auth state that the authorization-code exchange updates: the login state
 * (AuthStateManager) or the transaction state (TransactionAuthStateManager).
 */
public interface AuthStateStore {

    AuthState getCurrentState();

    AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex);

    AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex);
}
