/*
 * Puts the app in a signed-in state without going through any login screen. as builds an AppAuth
 * state from a token response carrying an access token issued by Tokens, saves it through
 * AuthStateManager, and sets the registered preference and the logged-in flag. transaction writes
 * a separate one-shot token into TransactionAuthStateManager. Both reuse one configuration and one
 * refresh request, which only serves as the origin the responses are tied to.
 */
package com.ralrinix.fps;

import android.content.Context;
import android.net.Uri;

import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.stub.Tokens;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import java.util.Map;

/**
 * Tests of the jobs behind the PIN login start signed in: the session state that a PIN login
 * leaves, with an access token that the stand-in's signing key issued for the user.
 */
public final class SignIn {

    private static final AuthorizationServiceConfiguration CONFIG = new AuthorizationServiceConfiguration(
            Uri.parse("https://127.0.0.1/auth"), Uri.parse("https://127.0.0.1/token"));
    private static final TokenRequest REFRESH = new TokenRequest.Builder(CONFIG, "fps")
            .setGrantType("refresh_token").setRefreshToken("refresh").build();

    // Held, so that the signed-in state and the time it was last refreshed aren't collected.
    private static AuthStateManager session;

    private SignIn() {
    }

    /**
     * Must run before the first screen is built, since the screens read these stores and flags
     * when they start.
     */
    public static void as(Context context, String user, Map<String, Object> claims) {
        AuthState state = new AuthState(CONFIG);
        // The token and its recorded expiry both last 300000 ms, five minutes, measured from this
        // call.
        state.update(new TokenResponse.Builder(REFRESH)
                .setTokenType("Bearer")
                .setAccessToken(Tokens.issue(user, claims, 300000))
                .setRefreshToken("refresh-" + user)
                .setAccessTokenExpirationTime(System.currentTimeMillis() + 300000)
                .build(), null);
        // saveState comes before markUpdated, so the update time is recorded for the state just
        // saved.
        session = AuthStateManager.getInstance(context);
        session.saveState(state);
        session.markUpdated();
        PreferencesUtils.saveBoolean(context, "isRegistered", true);
        // Static flag, set last, once the session state is in place.
        FpsUtils.isLoggedIn = true;
    }

    /**
     * What the transaction PIN step leaves behind: its one-shot access token in
     * TransactionAuthStateManager, where ApiClient reads the transaction requests' token.
     */
    public static void transaction(Context context, String accessToken) {
        AuthState state = new AuthState(CONFIG);
        // Only the access token and its type are set; no refresh token or expiry goes with it.
        state.update(new TokenResponse.Builder(REFRESH)
                .setTokenType("Bearer").setAccessToken(accessToken).build(), null);
        TransactionAuthStateManager.getInstance(context).replaceState(state);
    }
}
