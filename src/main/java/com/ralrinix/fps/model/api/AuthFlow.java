package com.ralrinix.fps.model.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.auth.AuthConfiguration;
import com.ralrinix.fps.auth.AuthStateManager;

import net.openid.appauth.e;
import net.openid.appauth.g;
import net.openid.appauth.h;
import net.openid.appauth.k;
import net.openid.appauth.v;
import net.openid.appauth.w;

/**
 * Handles the sign-in redirect: stores the result, runs a token request and reports once through
 * Callback2. One of the initialize overloads must run before handleAuthIntent, because storage and
 * authService stay null until then.
 */
public class AuthFlow {

    private h authService;

    // state
    private AuthStateManager storage;

    private AuthFlow.Callback2 callback;

    private Context context;

    public AuthFlow(Context context) {
        this.context = context;
    }

    private void handleAuthorizationResponse(g response) {
        v request = response.a();
        performTokenRequest(request, (r, ex) -> onTokenResponse(r, ex));

    }


    private void performTokenRequest(
            v request,
            h.b_2 callback) {
        k clientAuthentication;
        try {
            // If client authentication cannot be built, no request is sent and the callback, if
            // set, receives the formatted message.
            clientAuthentication = storage.getCurrentState().k();
        } catch (k.a_2 ex) {
            String msg = String.format(
                    "Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)",ex);
            Log.d("DEBUG", msg);
            if (this.callback != null) this.callback.onFailure(msg);
            return;
        }
        authService.a(request, clientAuthentication, callback);
    }

    /**
     * Storage is updated before the check, so the g() test sees this response. On failure the
     * callback gets the localized generic error, not the logged detail.
     */
    private void onTokenResponse(w response, e ex) {
        storage.updateAfterTokenResponse(response, ex);
        if (!storage.getCurrentState().g()) {
            String out = "Authorization Code exchange failed ";
            if (ex != null) {
                out += ex.c;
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
            authService.a();
        }
    }


    public void handleAuthIntent(Intent intent) {
        g resp = g.a(intent);
        e ex = e.a(intent);
        // The result is stored whenever either part is present, so an error is kept even when
        // nothing else runs.
        if (resp != null || ex != null) {
            storage.updateAfterAuthorization(resp, ex);
        }
        // Only a response with a non-null d continues to the token request. Any other case ends in
        // onFailure.
        if (resp != null && resp.d != null) {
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
     * Both overloads set storage and authService the same way and differ only in which config
     * value feeds the builder.
     */
    public void initialize(AuthConfig config) {
        storage = AuthStateManager.getInstance(context);
        net.openid.appauth.b_2.a_2 builder = new net.openid.appauth.b_2.a_2().a(config.getConnectionBuilder());
        authService = new h(context, builder.a());
    }

    public void initialize(AuthConfiguration config) {
        storage = AuthStateManager.getInstance(context);
        net.openid.appauth.b_2.a_2 builder = new net.openid.appauth.b_2.a_2().a(config.getServiceConfiguration());
        authService = new h(context, builder.a());
    }

    public void setCallback(AuthFlow.Callback2 callback) {
        this.callback = callback;
    }

    public interface Callback2{
        void onSuccess();
        void onFailure(String errMsg);
    }


}
