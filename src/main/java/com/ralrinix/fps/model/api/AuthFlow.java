package com.ralrinix.fps.model.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthConfiguration;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.auth.AuthStateStore;
import com.ralrinix.fps.auth.ClientConfig;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

/**
 * Handles the sign-in redirect: stores the result, runs a token request and reports once through
 * AuthCallback. initialize (or initializeTransaction) must run before handleAuthIntent, because
 * storage and authService stay null until then.
 */
public class AuthFlow {

    private AuthorizationService authService;

    // state
    private AuthStateStore storage;

    private AuthFlow.AuthCallback callback;

    private Context context;

    public AuthFlow(Context context) {
        this.context = context;
    }

    private void handleAuthorizationResponse(AuthorizationResponse response) {
        TokenRequest request = response.createTokenExchangeRequest();
        performTokenRequest(request, (r, ex) -> onTokenResponse(r, ex));

    }


    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            // If client authentication cannot be built, no request is sent and the callback, if
            // set, receives the formatted message.
            clientAuthentication = storage.getCurrentState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            String msg = String.format(
                    "Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)",ex);
            Log.d("DEBUG", msg);
            if (this.callback != null) this.callback.onFailure(msg);
            return;
        }
        authService.performTokenRequest(request, clientAuthentication, callback);
    }

    /**
     * Storage is updated before the check, so the isAuthorized() test sees this response. On failure the
     * callback gets the localized generic error, not the logged detail.
     */
    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        storage.updateAfterTokenResponse(response, ex);
        if (!storage.getCurrentState().isAuthorized()) {
            String out = "Authorization Code exchange failed ";
            if (ex != null) {
                out += ex.error;
            } else {
                out += "";
            }
            Log.d("DEBUG", out);
            String toast = context.getString(R.string.error_general);
            if (this.callback != null) this.callback.onFailure(toast);
        } else {
            if (this.callback != null) this.callback.onSuccess();
        }

    }

    public void dispose(){
        if (authService != null) {
            authService.dispose();
        }
    }


    public void handleAuthIntent(Intent intent) {
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        // The result is stored whenever either part is present, so an error is kept even when
        // nothing else runs.
        if (resp != null || ex != null) {
            storage.updateAfterAuthorization(resp, ex);
        }
        // Only a response with a non-null authorizationCode continues to the token request. Any other case ends in
        // onFailure.
        if (resp != null && resp.authorizationCode != null) {
            // authorization code exchange is required
            storage.updateAfterAuthorization(resp, ex);
            handleAuthorizationResponse(resp);
        } else if (ex != null) {
            Log.d("DEBUG", "Authorization flow failed");
            if (this.callback != null) this.callback.onFailure("Authorization flow failed");
        } else {
            Log.d("DEBUG", "No authorization state retained");
            if (this.callback != null) this.callback.onFailure("No authorization state retained");
        }
    }


    /**
     * For the registration sign-in (AuthConfig) and the PIN login (AuthConfiguration): the
     * config's connection builder feeds the authorization service.
     */
    public void initialize(ClientConfig config) {
        storage = AuthStateManager.getInstance(context);
        net.openid.appauth.AppAuthConfiguration.Builder builder = new net.openid.appauth.AppAuthConfiguration.Builder().setConnectionBuilder(config.getConnectionBuilder());
        authService = new AuthorizationService(context, builder.build());
    }

    /**
     * For PIN-confirmed transactions: as initialize, but the result is kept in
     * the transaction state (TransactionAuthStateManager), which transaction requests read.
     */
    public void initializeTransaction(AuthConfiguration config) {
        initialize(config);
        storage = TransactionAuthStateManager.getInstance(context);
    }

    public void setCallback(AuthFlow.AuthCallback callback) {
        this.callback = callback;
    }

    public interface AuthCallback{
        void onSuccess();
        void onFailure(String errMsg);
    }


}
