/*
 * Asks the server for the payment QR code of a money request. submitRequest collects the request
 * fields into one map and serialises it with ApiClient's Gson. It turns that JSON into a signed
 * hash token and sends the token together with the same map, so the server can compare the body
 * against what was signed.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.HashMap;

import retrofit2.Call;

/**
 * Builds the payment QR code of a money request; the call is enqueued and returned for
 * cancelling.
 */
public class RequestMoneyRepository extends TokenRefresher {

    public RequestMoneyRepository(Context context) {
        super(context);
    }

    /**
     * qrType is "STATIC" (no amount) or "DYNAMIC"; amount is a plain number string or null. Like
     * PaymentService.decodeQrCode, the jws header signs the hash of exactly this body.
     */
    public Call<JsonObject> submitRequest(Context context, String qrType, String ccy, String amount, ApiResponseCallback callback) {
        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("lang", LocaleUtils.getRegionCode(context));
        bodyMap.put("qrType", qrType);
        bodyMap.put("ccy", ccy);
        // Leaving the key out, rather than sending null, keeps a static request's JSON free of an
        // amount entry; the hash is taken over that same map.
        if (amount != null)
            bodyMap.put("amount", amount);

        // The map must not change after this point, because the body sent has to match the string
        // hashed here.
        String checkHash = ApiClient.getInstance(context).getGson().toJson(bodyMap);
        String bodyHash = ApiClient.getInstance(context).createHashJwt(checkHash);

        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().qrcodeGenerate(ApiClient.getInstance(context).getAccessToken(), bodyHash, bodyMap);
        call.enqueue(callback);
        return call;
    }
}
