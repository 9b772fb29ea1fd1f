/*
 * Asks the server about this app's version, sending the platform, a fixed version value and the
 * language.
 */
package com.ralrinix.fps.model.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrinix.fps.utils.ApiClient;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.HashMap;

import retrofit2.Call;

public class VersionApi {

    public VersionApi() {
    }

    /**
     * No token is sent, and the result arrives only through the callback.
     */
    public Call<JsonObject> checkVersion(Context context, ApiResponseCallback callback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("platform", "android");
        data.put("version", "53");
        data.put("lang", LocaleUtils.getRegionCode(context));
        Call<JsonObject> call = ApiClient.getInstance(context).getWebService().versionCheck(data);
        call.enqueue(callback);
        return call;
    }
}
