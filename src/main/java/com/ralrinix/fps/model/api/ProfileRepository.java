/*
 * Sends the signed-in user's profile requests: saving the language, loading the profile and
 * setting the nickname. Each method builds its request through the shared ApiClient and passes the
 * stored access token as the first argument. It enqueues the request with the caller's
 * ApiResponseCallback and returns the Call so the caller can cancel it. The response arrives on
 * that callback, never as the return value.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import java.util.HashMap;

import retrofit2.Call;

/**
 * Profile calls; each enqueues its call and returns it for cancelling.
 */
public class ProfileRepository extends TokenRefresher {

    /**
     * The Context goes only to TokenRefresher; each request method still takes its own Context for
     * ApiClient.
     */
    public ProfileRepository(Context context) {
        super(context);
    }

    /**
     * Saves lang as the user's language on the server.
     */
    public Call<JsonObject> updateLanguage(Context context, String lang, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().setProfileLang(ApiClient.getInstance(context).getAccessToken(), lang);
        call.enqueue(callback);
        return call;
    }

    /**
     * Both flags are "Y" or "N". The jws header is the device token, and the accepted terms version
     * goes along with the request.
     */
    public Call<JsonObject> requestProfile(Context context, String isUpdateLastLoginTime, String checkIsActiveHkiclAcc, ApiResponseCallback callback) {
        // Falls back to "1" when no accepted terms version has been saved yet, so the request
        // always carries a version.
        String termVersion = PreferencesUtils.getString(context, "TERM_CONDITION_VERSION", "1");
        // Besides the two tokens, the region code of the current locale is sent; both flags and
        // the terms version are passed through unchanged.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getUserProfile(ApiClient.getInstance(context).getAccessToken(), FpsUtils.getAccessToken(context), LocaleUtils.getRegionCode(context), isUpdateLastLoginTime, termVersion, checkIsActiveHkiclAcc);
        call.enqueue(callback);
        return call;
    }

    /**
     * Sets the user's nickname, sent as typed.
     */
    public Call<JsonObject> updateNickname(Context context, String nickname, ApiResponseCallback callback) {
        // The body is a map with the single key "nickname"; null or empty values are not checked
        // here.
        HashMap<String, String> data = new HashMap<>();
        data.put("nickname", nickname);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().updateNickname(ApiClient.getInstance(context).getAccessToken(), data);
        call.enqueue(callback);
        return call;
    }
}
