package com.ralrinix.fps.model.api;

import android.content.Context;

import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.session.SessionManager;
import com.ralrinix.fps.utils.FpsUtils;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

/**
 * Base for the API classes. The constructor already sets up storage and authService, so
 * refreshIfNeeded can be called right after construction.
 */
public class TokenRefresher {
    private AuthStateManager storage;

    private AuthorizationService authService;

    private RefreshCallback callback;
    private boolean refreshed = false;

    private Context context;

    public TokenRefresher(Context context) {
        this.context = context;
        setUpAuthService();
    }

    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = storage.getCurrentState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            // Without client authentication the refresh ends in onRefreshFailed and no request is
            // sent.
            if (this.callback != null) this.callback.onRefreshFailed();
            return;
        }
        // An exception from sending is printed and ends the refresh in onRefreshFailed.
        try {
            authService.performTokenRequest(request, clientAuthentication, callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.callback != null) this.callback.onRefreshFailed();
        }

    }

    /**
     * Only an error-free response resets the session and marks the update time. The re-check below
     * then falls inside the one-minute window and reports onTokenValid, as long as the network is
     * still up. An error ends the refresh in onRefreshFailed.
     */
    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        storage.updateAfterTokenResponse(response, ex);
        refreshed = true;
        if (ex == null) {
            SessionManager.resetIfInitialised();
            storage.markUpdated();
        } else {
            if (this.callback != null) this.callback.onRefreshFailed();
            return;
        }
        refreshIfNeeded(this.callback);
    }

    private void setUpAuthService() {
        AuthConfig mConfig = AuthConfig.getInstance(context);
        storage = AuthStateManager.getInstance(context);

        if (authService == null) {
            net.openid.appauth.AppAuthConfiguration.Builder builder = new net.openid.appauth.AppAuthConfiguration.Builder().setConnectionBuilder(mConfig.getConnectionBuilder());
            authService = new AuthorizationService(context, builder.build());
        }
    }

    private void refreshToken() {

        TokenRequest request = storage.getCurrentState().createTokenRefreshRequest();
        performTokenRequest(request, (r, ex) -> onTokenResponse(r, ex));

    }

    public void dispose(){
        if (authService != null) {
            authService.dispose();
        }
    }


    /**
     * The callback is stored first so onTokenResponse can reuse it. onNoNetwork is called without
     * a null check, so the callback must be non-null. Checks run in this order: network, then getAccessToken(),
     * then age.
     */
    public void refreshIfNeeded(RefreshCallback callback) {
        this.callback = callback;

        if (!FpsUtils.isNetworkAvailable(context)) {
            this.callback.onNoNetwork();
            return;
        }

        if(storage.getCurrentState().getAccessToken() == null) {
            if(callback != null) callback.onRefreshFailed();
            return;
        }

        // a token updated within the last minute is still treated as valid
        if(storage.getLastUpdated() != null && (System.currentTimeMillis() <= (storage.getLastUpdated().getTime() + 60000))){
            // Example: with lastUpdated at 1,000,000 ms the token counts as valid through
            // 1,060,000 ms inclusive. At 1,060,001 ms a refresh runs.
            if (callback != null) callback.onTokenValid();
        } else {
            refreshToken();
        }

    }
    public interface RefreshCallback {
        void onTokenValid();
        void onRefreshFailed();
        void onNoNetwork();
    }


}
