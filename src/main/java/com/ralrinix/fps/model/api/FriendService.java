/*
 * Wraps the friend endpoints of the shared ApiClient web service. Each method builds a Retrofit
 * call with the current access token, starts it asynchronously on the given callback, and returns
 * the call so the caller can cancel it.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import retrofit2.Call;

public class FriendService extends TokenRefresher {

    public FriendService(Context context) {
        super(context);
    }

    public Call<JsonObject> getFriends(Context context, final ApiResponseCallback callback) {
        // The region code from LocaleUtils and the fixed "ACCT" go with every fetch. The result
        // arrives only through the callback, since enqueue returns before any response.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getFriends(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), "ACCT");
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> deleteFriend(Context context, String proxyIdType, String proxyId, final ApiResponseCallback callback) {
        // Same URL-safe, unpadded Base64 as getAddressing; a null proxyId throws before any request
        // is made.
        String encodeToString = Base64.encodeToString(proxyId.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().deleteFriends(ApiClient.getInstance(context).getAccessToken(), proxyIdType, encodeToString);
        call.enqueue(callback);
        return call;
    }

}
