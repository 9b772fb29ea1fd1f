/*
 * Logs the user out of the sign-in server. It sends the stored access token, the client id and the
 * refresh token from the saved auth state. The call is enqueued with a raw-body callback and
 * returned for cancelling.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.ralrinix.fps.auth.AuthConfig;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.utils.ApiClient;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Ends the session on the sign-in server (logout). No token check runs first.
 */
public class StartupRepository {

    /**
     * The Context is not kept; loadStartup takes its own.
     */
    public StartupRepository(Context context) {
    }

    /**
     * Sends whatever session tokens are still stored; a null refresh token is left out of the
     * form.
     */
    public Call<ResponseBody> loadStartup(Context context, Callback<ResponseBody> callback) {
        String refreshToken = AuthStateManager.getInstance(context).getCurrentState().getRefreshToken();
        Call<ResponseBody> call = ApiClient.getInstance(context).getWebService().logout(ApiClient.getInstance(context).getAccessToken(), AuthConfig.getInstance(context).getClientId(), refreshToken);
        call.enqueue(callback);
        return call;
    }
}
