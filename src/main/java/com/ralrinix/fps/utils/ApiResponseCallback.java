/*
 * Picks one ApiResult per Retrofit answer by testing in a fixed order: HTTP 401 first, then an
 * errorCode in the body, then 2xx success, then the remaining failure statuses. The body comes
 * from the parsed success body or, for a non-2xx answer, from the raw error body read through
 * readErrorBody. Both business-error fields are read through getText. Every answer that reaches
 * onResponse calls exactly one method of the wrapped callback and then returns.
 */
package com.ralrinix.fps.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrinix.fps.model.event.ApiResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit answer into an {@link ApiResult} for an {@link APIUtils.ApiCallback}.
 *
 * Every answer is one flat JSON object. An object with a non-empty "errorCode" is a business
 * error (ERROR, detail = errorCode, message = errorMessage) handed to onResponse together with the
 * object, whatever the HTTP status. Otherwise a 2xx answer is SUCCESS and goes to onSuccess (an
 * empty body gives an empty object). HTTP 401 is ACCESS_TOKEN_EXPIRE, HTTP 503 is FAIL with
 * detail "MS0006", any other status and any transport failure are FAIL; these go to
 * onStateChanged. title always holds the request URL and errorCode the HTTP status. A cancelled
 * call reports nothing.
 */
public class ApiResponseCallback implements Callback<JsonObject> {

    /**
     * Receives every outcome. It is set once in the constructor and never null-checked, so it must
     * not be null.
     */
    private final APIUtils.ApiCallback<JsonObject> callback;

    public ApiResponseCallback(APIUtils.ApiCallback<JsonObject> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        ApiResult result = new ApiResult();
        result.title = call.request().url().toString();
        result.errorCode = response.code();

        // Retrofit leaves body() null for a non-2xx answer, so the error body is parsed instead.
        // That body can be read only once, so it is read here and kept in body.
        JsonObject body = response.isSuccessful() ? response.body() : readErrorBody(response);
        result.payload = body;

        // Checked before errorCode, so a 401 whose body carries an errorCode still ends as
        // ACCESS_TOKEN_EXPIRE, not ERROR.
        if (response.code() == 401) {
            result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
            callback.onStateChanged(result);
            return;
        }

        // A JSON null, an array or an object under errorCode gives an empty string and so no
        // business error. A number such as 42 becomes "42" and counts as one.
        String errorCode = getText(body, "errorCode");
        if (!errorCode.isEmpty()) {
            result.status = ApiResult.ResultStatus.ERROR;
            result.detail = errorCode;
            result.message = getText(body, "errorMessage");
            callback.onResponse(result, body);
            return;
        }

        if (response.isSuccessful()) {
            // A 2xx answer with no content, such as 204, has a null body; onSuccess gets an empty
            // object instead, so it never sees null.
            if (body == null) {
                body = new JsonObject();
                result.payload = body;
            }
            result.status = ApiResult.ResultStatus.SUCCESS;
            callback.onSuccess(result, body);
            return;
        }

        result.status = ApiResult.ResultStatus.FAIL;
        if (response.code() == 503) {
            result.detail = "MS0006";
        }
        result.message = response.message() == null ? "" : response.message();
        callback.onStateChanged(result);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A call stopped with Call.cancel also lands here, and it is dropped without any callback.
        if (call.isCanceled()) {
            return;
        }
        ApiResult result = new ApiResult();
        result.status = ApiResult.ResultStatus.FAIL;
        result.title = call.request().url().toString();
        result.message = t.getMessage() == null ? "" : t.getMessage();
        callback.onStateChanged(result);
    }

    /**
     * The body of a non-2xx answer, or null when it is missing or not a JSON object.
     */
    private static JsonObject readErrorBody(Response<JsonObject> response) {
        try {
            if (response.errorBody() == null) {
                return null;
            }
            // string() consumes the body stream. Unreadable input or text that isn't JSON throws
            // and ends in the catch, while valid JSON that is an array or a plain value gives
            // null.
            JsonElement element = new JsonParser().parse(response.errorBody().string());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getText(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return "";
        }
        return object.get(key).getAsString();
    }
}
