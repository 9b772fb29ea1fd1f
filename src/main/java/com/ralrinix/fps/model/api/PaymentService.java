/*
 * Builds payment requests on the shared ApiClient web service. Calls that carry a body first
 * serialize it with ApiClient's Gson and pass that text to createHashJwt, then send the result
 * along with the same body. The confirm step instead signs the resourceId with createRnJwt. Every
 * method enqueues its call on the callback and returns it.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.HashMap;

import retrofit2.Call;

/**
 * The raw HashMap bodies below are what raise the unchecked warnings.
 */
@SuppressWarnings("unchecked")
public class PaymentService extends TokenRefresher {

    public PaymentService(Context context) {
        super(context);
    }

    public Call<JsonObject> sendMoney (Context context, PaymentRequest paymentRequest, ApiResponseCallback callback) {
        // The hash input is this Gson text of paymentRequest, so changes made to the request after
        // this line would not be covered by the hash.
        String sendMoneyPinHash = ApiClient.getInstance(context).getGson().toJson(paymentRequest);
        String sendMoneyJwsHash = ApiClient.getInstance(context).createHashJwt(sendMoneyPinHash);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().sendMoney(ApiClient.getInstance(context).getAccessToken(), sendMoneyJwsHash, paymentRequest);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> decodeQrCode(Context context, String rawData, ApiResponseCallback callback) {
        // The same map is both hashed and sent, so it must be complete before the toJson call;
        // keys added afterwards would be missing from the hash.
        HashMap bodyMap = new HashMap<>();
        bodyMap.put("rawData", rawData);
        bodyMap.put("lang", LocaleUtils.getRegionCode(context));

        String checkHash = ApiClient.getInstance(context).getGson().toJson(bodyMap);
        String bodyHash = ApiClient.getInstance(context).createHashJwt(checkHash);

        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().qrcodeDecode(ApiClient.getInstance(context).getAccessToken(), bodyHash, bodyMap);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> confirmSendMoney(Context context, String trxId, String resourceId, ApiResponseCallback callback) {
        HashMap param = new HashMap<>();
        param.put("trxId", trxId);
        param.put("resourceId", resourceId);
        // The resourceId is passed three times here: to createRnJwt, as the path argument and in
        // the body.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().sendMoneyConfirm(ApiClient.getInstance(context).getRefreshToken(), ApiClient.getInstance(context).createRnJwt(resourceId), resourceId, param);
        call.enqueue(callback);
        return call;
    }

    public Call<JsonObject> getAddressing (Context context, String proxyIdType, String proxyId, String agent, ApiResponseCallback callback) {
        // For a proxyId of "ab", the bytes encode to "YWI" instead of "YWI=". URL_SAFE swaps + and
        // / for - and _, and NO_WRAP keeps the value on one line.
        String encodeAddrValue = Base64.encodeToString(proxyId.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getAddressing(ApiClient.getInstance(context).getAccessToken(), proxyIdType, encodeAddrValue, LocaleUtils.getRegionCode(context), agent);
        call.enqueue(callback);
        return call;
    }

}
