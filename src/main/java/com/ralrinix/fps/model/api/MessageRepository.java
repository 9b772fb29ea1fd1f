/*
 * Wraps three message web-service calls. Each one builds a Retrofit call carrying ApiClient's
 * current access token, enqueues it with the given callback and returns it. The detail and list
 * calls also send the region code from LocaleUtils; the push-token update sends only the token, in
 * a one-entry map.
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
 * Message-centre calls and the push-token update; each enqueues its call and returns it for
 * cancelling.
 */
public class MessageRepository extends TokenRefresher {

    public MessageRepository(Context context) {
        super(context);
    }

    public Call<JsonObject> getMessage(Context context, int messageId, ApiResponseCallback callback) {
        // The token is read when the call is built, so the call carries whatever token ApiClient
        // holds at that moment.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getMessageDetail(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), messageId);
        call.enqueue(callback);
        return call;
    }

    /**
     * Registers the device's current push token with the server, so the messages of the message
     * centre reach this device.
     */
    public Call<JsonObject> updatePushToken(Context context, String pushToken, ApiResponseCallback callback) {
        HashMap<String, String> data = new HashMap<>();
        // The map holds the single key pushToken, and because HashMap accepts a null value, a null
        // token is still put in.
        data.put("pushToken", pushToken);
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().updatePushToken(ApiClient.getInstance(context).getAccessToken(), data);
        call.enqueue(callback);
        return call;
    }

    /**
     * page and size are passed through unchanged, and nothing here checks their range.
     */
    public Call<JsonObject> getMessageList(Context context, int page, int size, ApiResponseCallback callback) {
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getMessageList(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size);
        call.enqueue(callback);
        return call;
    }
}
