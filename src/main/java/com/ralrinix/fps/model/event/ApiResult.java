/*
 * Carries the outcome of an API call: a status that starts as NONE, text fields that start empty,
 * an optional Gson JSON payload and an error code.
 */
package com.ralrinix.fps.model.event;

import com.google.gson.JsonObject;

public class ApiResult
{
    public enum ResultStatus
    {
        START,
        SUCCESS,
        ERROR,
        FAIL,
        ACCESS_TOKEN_EXPIRE,
        NONE,
        NO_NETWORK,
        ACCT_BLOCK
    }
    public ResultStatus status = ResultStatus.NONE;

    public String title = "";

    public String detail = "";

    public String message = "";

    public JsonObject payload;

    public int errorCode;

    public ApiResult() {
    }

    public ApiResult(ResultStatus status) {
        this.status = status;
    }

    /**
     * For example, message "Failed" with detail "E01" gives "Failed\n[E01]", and an empty detail
     * still shows "[]".
     */
    public String getDisplayText() {
        return message + "\n[" + detail + "]";
    }
}
