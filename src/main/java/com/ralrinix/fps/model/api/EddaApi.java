/*
 * Sends eDDA mandate requests through the shared ApiClient web service: history, submission,
 * cancellation, confirmation, callbacks, detail and the corporate list. Each method builds a
 * Retrofit call, enqueues it with the given callback and returns it so the caller can cancel it;
 * results arrive only through the callback. Most calls pass the access token, with the region code
 * as the language. Submission also sends a JWT made from the serialized body. Construction runs
 * TokenRefresher's setup, so callers can use refreshIfNeeded before a call.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.event.MandateRequest;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.HashMap;

import retrofit2.Call;

public class EddaApi extends TokenRefresher {

    public EddaApi(Context context) {
        super(context);
    }

    public Call<JsonObject> getEddaHistory(Context context, int page, int size, String input, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getEddaHistory(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size, input);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> submitEdda(Context context, MandateRequest data, ApiResponseCallback callback){
        // lang is set before serializing so that the hashed JSON includes it; setting it after
        // createHashJwt would leave it out of the hash.
        data.setLang(LocaleUtils.getRegionCode(context));
        String dataJson = ApiClient.getInstance(context).getGson().toJson(data);
        // createHashJwt gets the exact JSON text of data, lang included.
        String hashJwt = ApiClient.getInstance(context).createHashJwt(dataJson);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().submitEdda(ApiClient.getInstance(context).getAccessToken(), hashJwt, data);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> cancelEddaInitial (Context context, String mandateId, ApiResponseCallback callback){
        HashMap<String, String> params = new HashMap<>();
        // The reason and the creditor flag are fixed and additionalReasonInfo is sent empty; only
        // lang varies.
        params.put("reason", "REQUEST_BY_CUSTOMER");
        params.put("fromCreditor", "true");
        params.put("additionalReasonInfo", "");
        params.put("lang", LocaleUtils.getRegionCode(context));

        // The id is Base64-encoded from its default-charset bytes, URL-safe and without padding or
        // line breaks, so "ab" becomes "YWI" rather than "YWI=".
        byte[] data = mandateId.getBytes();
        String mandateIdBase64 = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().cancelEddaInitial(ApiClient.getInstance(context).getAccessToken(), mandateIdBase64, params);
        call.enqueue(callback);
        return call;
    }

    /**
     * trxId goes in the body with lang. resourceId both feeds the JWT and is sent beside it.
     */
    public Call<JsonObject> confirmEdda (Context context, String trxId, String resourceId, ApiResponseCallback responseCallback){
        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("trxId", trxId);
        // Confirmations send the refresh token instead of the access token, plus a JWT made from
        // the resourceId and the resourceId itself. cancelEddaConfirm and eddaCallbackConfirm
        // follow the same pattern.
        String code = ApiClient.getInstance(context).createRnJwt(resourceId);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().confirmEdda(ApiClient.getInstance(context).getRefreshToken(), code, resourceId, data);
        call.enqueue(responseCallback);
        return call;
    }

    public Call<JsonObject> getCorporates (Context context, int page, int size, String search, ApiResponseCallback callback){
        // page, size and search are passed through unchanged.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getCorporates(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size, search);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> cancelEddaConfirm (Context context, String trxId, String resourceId, ApiResponseCallback responseCallback){
        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("trxId", trxId);
        String code = ApiClient.getInstance(context).createRnJwt(resourceId);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().cancelEddaConfirm(ApiClient.getInstance(context).getRefreshToken(), code, resourceId, data);
        call.enqueue(responseCallback);
        return call;
    }


    /**
     * Unlike the confirm endpoints, this one uses the access token and no JWT. accepted is sent as
     * the given string.
     */
    public Call<JsonObject> eddaCallback (Context context, String trxId, String accepted, ApiResponseCallback responseCallback){
        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("trxId", trxId);
        data.put("accepted", accepted);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().eddaCallback(ApiClient.getInstance(context).getAccessToken(),data);
        call.enqueue(responseCallback);
        return call;
    }

    public Call<JsonObject> eddaCallbackConfirm (Context context, String trxId, String resourceId, ApiResponseCallback responseCallback){
        HashMap<String, String> data = new HashMap<>();
        data.put("lang", LocaleUtils.getRegionCode(context));
        data.put("trxId", trxId);
        String code = ApiClient.getInstance(context).createRnJwt(resourceId);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().eddaCallbackConfirm(ApiClient.getInstance(context).getRefreshToken(), code, resourceId, data);
        call.enqueue(responseCallback);
        return call;
    }


    public Call<JsonObject> eddaMandateDetail (Context context, String mandateId, String type, ApiResponseCallback responseCallback){
        // mandateId is sent as given, unlike in cancelEddaInitial, which Base64-encodes it.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().eddaMandateDetail(ApiClient.getInstance(context).getAccessToken(), mandateId, LocaleUtils.getRegionCode(context), type);
        call.enqueue(responseCallback);
        return call;
    }


}
