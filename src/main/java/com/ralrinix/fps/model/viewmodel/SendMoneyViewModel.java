/*
 * Backs a money-transfer screen. Each public action publishes a START status, asks the payment
 * service to refresh the access token if needed, and only then issues its request, so every
 * outcome reaches observers through the shared status holder. On success, responses are converted
 * with Gson and pushed to a holder per action: raw JSON for a transfer, a BillPayee for decoded QR
 * text and payee accounts for an address lookup. initLiveData must run before any action or getter
 * is used, because the holders are created there and not in the constructor. Each in-flight
 * Retrofit call is kept in a field, so onCleared can cancel it before the service is disposed.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.BillPayee;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.api.PaymentService;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SendMoneyViewModel extends AndroidViewModel {

    /**
     * Receives START first, then whatever state the token check or the request callbacks report;
     * initLiveData seeds it with an empty ApiResult.
     */
    private MutableLiveData<ApiResult> statusLiveData;
    private MutableLiveData<JsonObject> resultLiveData;
    private MutableLiveData<BillPayee> userInfoLiveData;
    private MutableLiveData<List<PayeeAccount>> addressesLiveData;
    /**
     * Field initializers run after super(application) in the constructor, so getApplication()
     * already returns the application here.
     */
    private PaymentService repository = new PaymentService(this.getApplication());

    /**
     * Holds the accounts found since the last loadAddresses call; getAddresses hands out this same
     * list object.
     */
    private ArrayList<PayeeAccount> addresses = new ArrayList<>();

    /**
     * Each call field keeps only the most recent call of its kind, so repeating an action replaces
     * the reference and onCleared cancels just the latest one.
     */
    private Call<JsonObject> infoCall;
    private Call<JsonObject> addressCall;
    private Call<JsonObject> sendMoneyCall;

    // Guard against submitting the same transfer twice while a request is running
    private boolean transferInProgress = false;
    /**
     * Set inside onTokenValid just before the confirm request goes out; while it is true, a
     * further onTokenValid returns without sending anything.
     */
    private boolean transferPending = false;


    public SendMoneyViewModel(Application application) {
        super(application);
    }


    /**
     * Publishes START, then sends the transfer once the token is valid; unlike confirmSendMoney it
     * checks no flag, so each call sends a new request.
     */
    public void sendMoney(final PaymentRequest request) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // refreshIfNeeded reports one of three outcomes: only onTokenValid sends the request,
        // while a failed refresh or a missing network publishes a fixed status and sends nothing.
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // The returned call is stored so onCleared can cancel it if the model is cleared
                // while the transfer is in flight.
                sendMoneyCall = repository.sendMoney(getApplication(), request, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // The status is set before the payload, so observers of both see the
                        // status change first.
                        statusLiveData.setValue(result);
                        resultLiveData.setValue(data);
                    }

                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                // A refresh failure becomes ACCESS_TOKEN_EXPIRE on an otherwise default ApiResult.
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
            }
        });
    }

    /**
     * The request sent is decodeQrCode with the given text. On success the payload is mapped to a
     * BillPayee.
     */
    public void decodeQrCode(final String rawData) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                infoCall = repository.decodeQrCode(getApplication(), rawData, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // The TypeToken gives Gson the BillPayee type, and Gson fills the object
                        // from the JSON fields whose names match.
                        Type dataType = new TypeToken<BillPayee>() {
                        }.getType();
                        BillPayee userInfo = (new Gson()).fromJson(data, dataType);
                        // User info is published only on success and after the status; the other
                        // callbacks update the status alone.
                        statusLiveData.setValue(result);
                        userInfoLiveData.setValue(userInfo);
                    }


                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
            }
        });
    }

    /**
     * A call made while an earlier confirmation is unresolved returns at once, without publishing
     * START; transferInProgress stays true until one of the five outcome branches below clears it
     * together with transferPending.
     */
    public void confirmSendMoney(String trxId, String resourceId) {
        if (transferInProgress) return;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        // Set before the token check, so a second call during the refresh is already rejected.
        transferInProgress = true;

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                if (transferPending) {
                    return;
                }
                transferPending = true;
                // Unlike sendMoney, success here publishes only the status and forwards no
                // payload.
                transferCall = repository.confirmSendMoney(getApplication(), trxId, resourceId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        // Each of the three request callbacks clears both flags, so any outcome
                        // they report lets a new confirmation start.
                        statusLiveData.setValue(result);
                        transferInProgress = false;
                        transferPending = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        transferInProgress = false;
                        transferPending = false;
                    }


                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        transferInProgress = false;
                        transferPending = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                transferInProgress = false;
                transferPending = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                transferInProgress = false;
                transferPending = false;
            }
        });
    }

    /**
     * The confirm call, which onCleared cancels along with the other three.
     */
    private Call<JsonObject> transferCall;


    /**
     * The accounts are cleared before the token check, so even a failed lookup leaves getAddresses
     * empty.
     */
    public void loadAddresses(final String proxyIdType, final String proxyId, final String agent) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        addresses.clear();
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                addressCall = repository.getAddressing(getApplication(), proxyIdType, proxyId, agent,
                        new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                            @Override
                            public void onStateChanged(ApiResult result) {
                                statusLiveData.setValue(result);
                            }

                            @Override
                            public void onSuccess(ApiResult result, JsonObject data) {
                                // A missing or JSON-null addressInfoList adds no accounts and
                                // emits nothing to addressesLiveData, but the status is still
                                // published.
                                if (data.has("addressInfoList") && !data.get("addressInfoList").isJsonNull()) {
                                    Type dataType = new TypeToken<List<PayeeAccount>>() {
                                    }.getType();
                                    List<PayeeAccount> newAddresses = (new Gson()).fromJson(data.get("addressInfoList"), dataType);
                                    addresses.addAll(newAddresses);
                                    // The freshly parsed list is emitted rather than the addresses
                                    // field, so observers get a separate list object holding the
                                    // same entries.
                                    addressesLiveData.setValue(newAddresses);
                                }
                                statusLiveData.setValue(result);
                            }


                            @Override
                            public void onResponse(ApiResult result, JsonObject data) {
                                statusLiveData.setValue(result);
                            }
                        }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (infoCall != null) {
            infoCall.cancel();
        }

        if (addressCall != null) {
            addressCall.cancel();
        }

        if (sendMoneyCall != null) {
            sendMoneyCall.cancel();
        }

        if (transferCall != null) {
            transferCall.cancel();
        }

        repository.dispose();
    }

    /**
     * Must run before any action: the constructor does not create the holders, so calling
     * sendMoney first would throw a NullPointerException on statusLiveData. Calling it again
     * replaces every holder, and observers of the old ones stop receiving values.
     */
    public void initLiveData() {
        statusLiveData = new MutableLiveData<>();
        ApiResult event = new ApiResult();
        // The status starts with a default ApiResult, so an observer attached right away receives
        // a value.
        statusLiveData.setValue(event);

        resultLiveData = new MutableLiveData<>();
        userInfoLiveData = new MutableLiveData<>();
        addressesLiveData = new MutableLiveData<>();

    }

    public ArrayList<PayeeAccount> getAddresses() {
        return addresses;
    }

    public MutableLiveData<ApiResult> getStatus() {
        return statusLiveData;
    }

    public MutableLiveData<JsonObject> getResult() {
        return resultLiveData;
    }

    public MutableLiveData<BillPayee> getUserInfo() {
        return userInfoLiveData;
    }
}
