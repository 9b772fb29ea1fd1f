/*
 * Wraps two participant lookups. Each one builds a Retrofit call carrying ApiClient's current
 * access token and the region code from LocaleUtils, enqueues it with the given callback and
 * returns it.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import retrofit2.Call;

/**
 * Participant (bank) queries; each enqueues its call and returns it for cancelling.
 */
public class ParticipantRepository extends TokenRefresher {

    public ParticipantRepository(Context context) {
        super(context);
    }

    /**
     * bankName filters the list by name; null leaves the filter out.
     */
    public Call<JsonObject> getParticipantList(Context context, int page, int size, String bankName, ApiResponseCallback callback) {
        // Arguments are positional, so the token, region, page, size and bankName must stay in the
        // order that getParticipants declares.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getParticipants(ApiClient.getInstance(context).getAccessToken(), LocaleUtils.getRegionCode(context), page, size, bankName);
        call.enqueue(callback);
        return call;
    }

    /**
     * One participant by its clearing code; isRealtimeMode is "Y" or "N".
     */
    public Call<JsonObject> searchParticipant(Context context, String clearingCode, String isRealtimeMode, ApiResponseCallback callback) {
        // Here the clearing code comes before the region code, unlike the other calls, where the
        // region follows the token directly.
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().getParticipant(ApiClient.getInstance(context).getAccessToken(), clearingCode, LocaleUtils.getRegionCode(context), isRealtimeMode);
        call.enqueue(callback);
        return call;
    }
}
