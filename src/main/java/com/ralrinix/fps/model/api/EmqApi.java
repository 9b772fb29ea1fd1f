/*
 * Sends EMQ payee and transfer requests through the shared ApiClient web service: the payee list,
 * payee create, detail, update and delete, friends, bank, city and state lookups, and transfer
 * create and confirm. Each method builds a Retrofit call, enqueues it with the callback and
 * returns it so the caller can cancel it. createPayee, updatePayeeDetail and createEmqTransfer
 * serialize their body with ApiClient's Gson and pass a JWT of that JSON alongside the body.
 * Construction runs TokenRefresher's setup.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.HashMap;

import retrofit2.Call;

public class EmqApi extends TokenRefresher {

    public EmqApi(Context context) {
        super(context);
    }

    public Call<JsonObject> getEmqPayeeList (Context context, int page, int size, String search, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getEmqPayeeList(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size, search);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> createPayee (Context context, PayeeInfo info, ApiResponseCallback callback) {
        // The hash covers info as it is serialized here, so info must not change between this line
        // and the call.
        String dataJson = ApiClient.getInstance(context).getGson().toJson(info);
        String hashJwt = ApiClient.getInstance(context).createHashJwt(dataJson);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().createPayee(ApiClient.getInstance(context).getAccessToken(), hashJwt, LocaleUtils.getRegionCode(context), info);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getFriends (Context context, ApiResponseCallback callback) {
        // The friend list is fetched with the fixed type "EMQ", while deleteFriends takes its type
        // from the caller.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getFriends (ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), "EMQ");
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> updatePayeeDetail (Context context, String payeeId, PayeeInfo info, ApiResponseCallback callback) {
        String dataStr = ApiClient.getInstance(context).getGson().toJson(info);
        String hashJwt = ApiClient.getInstance(context).createHashJwt(dataStr);
        // Hashed the same way as createPayee. payeeId is passed separately and is not in the
        // hashed JSON.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().updatePayeeDetail(ApiClient.getInstance(context).getAccessToken(), hashJwt, payeeId, LocaleUtils.getRegionCode(context), info);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getEmqBankList (Context context, String search, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getEmqBankList(ApiClient.getInstance(context).getAccessToken(), search, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> createEmqTransfer (Context context, String payeeId, Double amount, String tcVersion, ApiResponseCallback callback) {
        // Object values keep amount a number in the JSON, so an amount of 100.0 serializes as
        // 100.0, not "100.0".
        HashMap<String, Object> params = new HashMap<>();
        params.put("lang", LocaleUtils.getRegionCode(context));
        params.put("payeeId", payeeId);
        params.put("amount", amount);
        params.put("tcVersion", tcVersion);
        // The hash is over this map and the same map is sent as the body; lang also goes as a
        // separate argument.
        String dataStr = ApiClient.getInstance(context).getGson().toJson(params);
        String hashJwt = ApiClient.getInstance(context).createHashJwt(dataStr);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().createEmqTransfer(ApiClient.getInstance(context).getAccessToken(), hashJwt, LocaleUtils.getRegionCode(context), params);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> confirmEmqTransfer (Context context, String trxId, String resourceId, ApiResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", LocaleUtils.getRegionCode(context));
        params.put("trxId", trxId);
        // Confirmation uses the refresh token and a JWT made from the resourceId, not the access
        // token.
        String rnJwt = ApiClient.getInstance(context).createRnJwt(resourceId);
        // lang is sent both as its own argument and inside params.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().confirmEmqTransfer(ApiClient.getInstance(context).getRefreshToken(), rnJwt, resourceId, LocaleUtils.getRegionCode(context), params);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getPayeeDetail (Context context, String payeeId, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getPayeeDetail(ApiClient.getInstance(context).getAccessToken(), payeeId, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> deleteFriends (Context context, String proxyIdType, String proxyId, ApiResponseCallback callback) {
        // The value encoded here is proxyId, URL-safe with no padding or line breaks. proxyIdType
        // is sent as it is.
        String encodedBankId = Base64.encodeToString(proxyId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().deleteFriends(ApiClient.getInstance(context).getAccessToken(), proxyIdType, encodedBankId);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> deletePayeeDetail (Context context, String payeeId, ApiResponseCallback callback) {
        // payeeId is sent as given, with no encoding.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().deletePayeeDetail(ApiClient.getInstance(context).getAccessToken(), payeeId, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getEmqCities (Context context, String search, String bankcode, ApiResponseCallback callback) {
        // search comes before bankcode, followed by the region code; getEmqState takes only
        // bankcode.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getEmqCities(ApiClient.getInstance(context).getAccessToken(), search, bankcode, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getEmqState (Context context, String bankcode, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getEmqState(ApiClient.getInstance(context).getAccessToken(), bankcode, LocaleUtils.getRegionCode(context));
        call.enqueue(callback);
        return call;
    }


}
