/*
 * Reads pages of transaction history and single transaction details through the shared ApiClient
 * web service. Each call carries the current access token and the LocaleUtils region code, is
 * enqueued on the given callback, and is returned so it can be cancelled.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import retrofit2.Call;

public class TransactionService extends TokenRefresher {

    public TransactionService(Context context) {
        super(context);
    }

    public Call<JsonObject> getTransactionHistory (Context context, int page, int size, String resourceId, ApiResponseCallback callback) {
        // page and size are forwarded unchecked, so any range rule on them is left to the server.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getTransactionHistory(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size, resourceId);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getTransactionDetail(Context context, String resourceId, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getTransactionDetail(ApiClient.getInstance(context).getAccessToken(), resourceId, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }

}
