/*
 * Asks the server, through RequestMoneyRepository, for a money request built from a type, currency
 * and amount, and publishes the returned rawData string through LiveData. initialize must be
 * called first: it creates the LiveData and seeds statusLiveData with a default ApiResult so that
 * observers get a value at once. requestMoney posts START and goes through the token check. On
 * success it either reports ACCT_BLOCK or posts the status followed by rawData.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.BillPayee;
import com.ralrinix.fps.model.api.RequestMoneyRepository;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;

import retrofit2.Call;

public class RequestMoneyViewModel extends AndroidViewModel {
    private RequestMoneyRepository repository;
    private Call<JsonObject> requestCall;
    private Call<JsonObject> pendingCall;
    private MutableLiveData<ApiResult> statusLiveData;
    private MutableLiveData<String> rawDataLiveData;
    private MutableLiveData<BillPayee> accountLiveData;
    /**
     * Cleared at the start of every request, so a success without rawData posts an empty string
     * and not the previous result.
     */
    private String rawData="";
    public RequestMoneyViewModel(Application application) {
        super(application);
        repository =new RequestMoneyRepository(getApplication());

    }
    public void requestMoney(String qrType, String ccy, String amount){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        rawData="";
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                requestCall = repository.submitRequest(getApplication(),qrType, ccy, amount, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        // a missing or false isActiveHkiclAcc flag is reported as a blocked account
                        if (data.has("isActiveHkiclAcc") && !data.get("isActiveHkiclAcc").isJsonNull() ? !data.get("isActiveHkiclAcc").getAsBoolean() : true) {
                            // For a blocked account, ACCT_BLOCK replaces the server's status and
                            // the method returns early, so rawDataLiveData keeps its old value.
                            ApiResult blockedResult = new ApiResult();
                            blockedResult.status = ApiResult.ResultStatus.ACCT_BLOCK;
                            statusLiveData.setValue(blockedResult);
                            return;
                        }
                        if (data.has("rawData") && !data.get("rawData").isJsonNull())
                            rawData = data.get("rawData").getAsString();
                        // The status is posted before rawData, so status observers run first.
                        statusLiveData.setValue(apiResult);
                        rawDataLiveData.setValue(rawData);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

            // A failed token refresh or missing network sends no request and posts only a status.
            @Override
            public void onRefreshFailed() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(apiResult);
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(apiResult);
            }
        });
    }
    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels each stored call that was started; a call never started leaves its field null
        // and is skipped.
        if(requestCall!=null)
            requestCall.cancel();
        if(pendingCall!=null)
            pendingCall.cancel();
    }
    public void initialize(){
        statusLiveData =new MutableLiveData<>();
        // The seeded default result gives observers a value before any request starts.
        statusLiveData.setValue(new ApiResult());
        rawDataLiveData=new MutableLiveData<>();
        accountLiveData=new MutableLiveData<>();
    }
    public MutableLiveData<ApiResult> getStatusLiveData(){
        return statusLiveData;
    }
    public MutableLiveData<String> getRawDataLiveData(){
        return rawDataLiveData;
    }
}
