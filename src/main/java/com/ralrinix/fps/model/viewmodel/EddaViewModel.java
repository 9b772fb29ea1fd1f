/*
 * Drives the mandate screens: it submits, looks up, confirms, answers and cancels mandates, pages
 * through corporates and three mandate histories, and publishes each outcome to the UI through
 * LiveData. Every public action first sets a START status, then asks the api to refresh the access
 * token, and only sends its request once the token is valid. Every request reports into one shared
 * status LiveData, while each payload goes to its own LiveData. initLiveData must run before any
 * action or getter, because until then the LiveData fields are null. reset returns the paging
 * counters and accumulated lists to their starting state.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.ProxyInfo;
import com.ralrinix.fps.model.EddaMandate;
import com.ralrinix.fps.model.api.EddaApi;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.MandateRequest;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.AppConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * A ViewModel that outlives configuration changes, so the accumulated lists, page counters and
 * loading flags survive a screen rotation. All of them are plain fields with no locking.
 * LiveData.setValue throws when called off the main thread, so every callback here has to be
 * delivered on the main thread.
 */
public class EddaViewModel extends AndroidViewModel {

    /**
     * Built once from the Application context. It performs the token refresh and every request,
     * and is disposed in onCleared.
     */
    private EddaApi api;

    /**
     * Each field holds only the most recent request started through its own method, so onCleared
     * can cancel it. A second call to the same method overwrites the field, and the earlier call
     * is no longer reachable from here.
     */
    private Call<JsonObject> accountCall;
    private Call<JsonObject> sessionCall;
    private Call<JsonObject> corporateCall;
    private Call<JsonObject> loginCall;
    private Call<JsonObject> confirmCall;
    private Call<JsonObject> infoCall;
    private Call<JsonObject> transferCall;
    private Call<JsonObject> mandateCall;
    private Call<JsonObject> rMandateCall;
    private Call<JsonObject> aMandateCall;
    private Call<JsonObject> pMandateCall;
    private Call<JsonObject> pendingCall;

    /**
     * Shared by every request. It starts with a default ApiResult and is overwritten with START,
     * then with the final result of whichever request reports last.
     */
    private MutableLiveData<ApiResult> statusLiveData;
    private MutableLiveData<JsonObject> sessionLiveData;
    private MutableLiveData<JsonObject> detailLiveData;

    /**
     * These receive only the page that just arrived, not the running total. The running totals are
     * kept in corporates and allMandates.
     */
    private MutableLiveData<ArrayList<ProxyInfo>> corporateListLiveData;
    private MutableLiveData<ArrayList<EddaMandate>> rListLiveData;
    private MutableLiveData<ArrayList<EddaMandate>> pListLiveData;
    private MutableLiveData<ArrayList<EddaMandate>> aListLiveData;

    private MutableLiveData<JsonObject> infoLiveData;
    private MutableLiveData<JsonObject> accountInfoLiveData;
    private MutableLiveData<JsonObject> transferLiveData;

    /**
     * Receives the first mandate from a fetchMandate lookup.
     */
    private MutableLiveData<EddaMandate> mandateLiveData;

    /**
     * Running list of corporates. Index 0 is always the highlighted placeholder added by
     * initLiveData or reset, and each successful page is appended after it.
     */
    private ArrayList<ProxyInfo> corporates = new ArrayList<>();
    /**
     * One flattened list for all three history types. Each type's header entry is followed by its
     * mandates, and blocks appear in the order their pages arrive. For example, an R page of 3
     * followed by a P page of 2 gives [R header, r1, r2, r3, P header, p1, p2].
     */
    private ArrayList<EddaMandate> allMandates = new ArrayList<>();
    /**
     * Each of these lists holds at most one entry. It acts as an "already added" marker, so a
     * type's header goes into allMandates only once until reset.
     */
    private ArrayList<EddaMandate> rHeaders = new ArrayList<>();
    private ArrayList<EddaMandate> pHeaders = new ArrayList<>();
    private ArrayList<EddaMandate> aHeaders = new ArrayList<>();

    /**
     * -1 means nothing has been loaded yet. Each load increments the counter before it sends the
     * request, so the first request asks for page 0. Pages hold 50 items each.
     */
    private int rPage = -1;
    private int pPage = -1;
    private int aPage = -1;
    private int rPageSize = 50;
    private int pPageSize = 50;
    private int aPageSize = 50;
    private int corporatePage = -1;
    private int corporatePageSize = 50;

    /**
     * Set true on entry and cleared on every callback path. While a flag is true, repeat calls to
     * its method return at once without touching the status.
     */
    private boolean corporateLoading = false;
    private boolean loginLoading = false;
    private boolean transferLoading = false;
    private boolean confirmLoading = false;
    private boolean rLoading = false;
    private boolean pLoading = false;
    private boolean aLoading = false;

    /**
     * A second guard, checked inside onTokenValid, so that no second request goes out even if the
     * token check reports valid more than once. Each flag is always cleared together with its
     * matching loading flag.
     */
    private boolean transferInFlight = false;
    private boolean confirmInFlight = false;
    private boolean loginInFlight = false;

    public EddaViewModel(Application application) {
        super(application);

        api = new EddaApi(getApplication());
    }

    /**
     * Must be called exactly once, before any other method. Calling it again replaces every
     * LiveData, which detaches existing observers, and adds a second placeholder to corporates.
     */
    public void initLiveData() {
        statusLiveData = new MutableLiveData<>();
        // Starting from a default result means an observer that attaches before any request still
        // receives a value.
        statusLiveData.setValue(new ApiResult());

        corporateListLiveData = new MutableLiveData<>();
        sessionLiveData = new MutableLiveData<>();
        rListLiveData = new MutableLiveData<>();
        aListLiveData = new MutableLiveData<>();
        pListLiveData = new MutableLiveData<>();
        detailLiveData = new MutableLiveData<>();
        infoLiveData = new MutableLiveData<>();
        accountInfoLiveData = new MutableLiveData<>();
        transferLiveData = new MutableLiveData<>();
        mandateLiveData = new MutableLiveData<>();

        // This placeholder entry is selected and uses merchantHeaderCode as its label. reset builds
        // the same entry, so the two must be kept in step.
        ProxyInfo all = new ProxyInfo();
        all.highlighted = true;
        all.number = AppConstants.merchantHeaderCode;
        corporates.add(all);
    }

    /**
     * Sends a new mandate request and publishes the response body through sessionLiveData, which
     * is exposed as getSubmitResult. Only a success updates that LiveData; every other outcome
     * updates just the status.
     */
    public void submitMandate(MandateRequest request) {
        // START is published right away, before the token check, so the UI can show progress
        // during the refresh as well.
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // Exactly one of the three callbacks runs. A failed refresh is reported as
        // ACCESS_TOKEN_EXPIRE and missing connectivity as NO_NETWORK, and in both cases no request
        // is sent.
        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // The returned Call is kept only so onCleared can cancel it.
                sessionCall = api.submitEdda(getApplication(), request, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);

                        // The status is set before the payload, so an observer of the payload
                        // already sees the success status.
                        sessionLiveData.setValue(result);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                // The same two fallback results are built in every action of this class. Only the
                // status field is set; the other ApiResult fields keep their defaults.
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
     * Like submitMandate, this has no guard against repeat calls. mandateLiveData receives only the
     * first entry of the returned mandateList.
     */
    public void fetchMandate(String reference, String type) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // The reference is sent Base64-encoded with the URL-safe alphabet, no padding and
                // no line breaks. For example, "ab" becomes "YWI" instead of "YWI=". getBytes()
                // uses the platform's default charset.
                String request = Base64.encodeToString(reference.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                mandateCall = api.eddaMandateDetail(getApplication(), request, type, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        // If mandateList is absent, null or empty, mandateLiveData is left
                        // unchanged and only the status is delivered.
                        if (result.has("mandateList") && !result.get("mandateList").isJsonNull() && result.getAsJsonArray("mandateList").size() > 0) {
                            Type myTypeVariable = new TypeToken<List<EddaMandate>>() {
                            }.getType();
                            List<EddaMandate> mandateList = new Gson().fromJson(result.get("mandateList"), myTypeVariable);
                            // Any further entries in mandateList are ignored.
                            mandateLiveData.setValue(mandateList.get(0));
                        }

                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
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
     * Confirms a cancellation. Only the status is published; the response body is dropped.
     */
    public void confirmCancellation(String trxId, String resourceId) {

        // This check runs synchronously, so two taps in a row send one request. The second tap
        // does not even publish START.
        if (transferLoading) {
            return;
        }

        transferLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // When this returns early, both flags stay set, and the request already in flight
                // clears them in its own callback.
                if (transferInFlight) {
                    return;
                }
                transferInFlight = true;
                transferCall = api.cancelEddaConfirm(getApplication(), trxId, resourceId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        // Every outcome, including an onStateChanged report, ends the operation:
                        // both flags are cleared, so the next call can proceed.
                        transferLoading = false;
                        transferInFlight = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        transferLoading = false;
                        transferInFlight = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        transferLoading = false;
                        transferInFlight = false;

                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                transferLoading = false;
                transferInFlight = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                transferLoading = false;
                transferInFlight = false;
            }
        });
    }

    /**
     * Same two-flag guard as confirmCancellation. On success the body is also handed to
     * transferLiveData.
     */
    public void confirmMerchantAnswer(String trxId, String resourceId) {

        if (confirmLoading) {
            return;
        }
        confirmLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                if (confirmInFlight) {
                    return;
                }
                confirmInFlight = true;
                confirmCall = api.eddaCallbackConfirm(getApplication(), trxId, resourceId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        confirmLoading = false;
                        confirmInFlight = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        // Status is set first, then the body, so observers of the body already see
                        // the final status.
                        transferLiveData.setValue(result);

                        confirmLoading = false;
                        confirmInFlight = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        confirmLoading = false;
                        confirmInFlight = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                confirmLoading = false;
                confirmInFlight = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                confirmLoading = false;
                confirmInFlight = false;
            }
        });
    }

    /**
     * The page counter advances before the request and steps back if the request fails, so a
     * retry asks for the same page. Only reset brings it back to -1.
     */
    public void fetchCorporates(String keyword) {
        // Loads the next corporate page for keyword. The keyword is not stored, and the page
        // counter carries on from the previous call whatever keyword was used before, so a caller
        // that searches a new keyword has to call reset first to start from page 0.
        if (corporateLoading) {
            return;
        }
        corporateLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        // For example, the first call asks for page 0. If it fails, the counter returns to -1, so
        // a retry asks for page 0 again. If it succeeds, the counter stays at 0 and the next call
        // asks for page 1.
        corporatePage++;

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // corporatePage is read when the token becomes valid, not when the method was
                // called. Any other change to it in between, such as a reset, changes the page
                // that is sent.
                corporateCall = api.getCorporates(getApplication(), corporatePage, corporatePageSize, keyword, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        // onStateChanged is handled like a failure here: the page steps back and
                        // the loading flag is cleared.
                        corporatePage--;
                        corporateLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        // A missing or null corporateList still counts as success: an empty list
                        // is posted, and the page counter stays advanced.
                        ArrayList<ProxyInfo> cList = new ArrayList<>();
                        if (result.has("corporateList") && !result.get("corporateList").isJsonNull()) {
                            Type myTypeVariable = new TypeToken<List<ProxyInfo>>() {
                            }.getType();
                            List<ProxyInfo> tmpList = new Gson().fromJson(result.get("corporateList"), myTypeVariable);
                            cList.addAll(tmpList);

                            // The new page is appended after the placeholder and any earlier
                            // pages, so getCorporates grows for each successful page until reset.
                            corporates.addAll(cList);
                        }

                        // Observers receive only this page. Anyone who needs the whole list reads
                        // getCorporates.
                        corporateListLiveData.setValue(cList);

                        statusLiveData.setValue(apiResult);
                        corporateLoading = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        corporatePage--;
                        corporateLoading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                corporatePage--;
                corporateLoading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                corporatePage--;
                corporateLoading = false;
            }
        });
    }

    /**
     * Sends the user's answer to a merchant request. accepted is passed through unchanged as a
     * string. On success the body goes to accountInfoLiveData, which is exposed as
     * getAnswerResult. There is no repeat-call guard, so each call sends a new request and
     * replaces accountCall.
     */
    public void answerMerchantRequest(String trxId, String accepted) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                accountCall = api.eddaCallback(getApplication(), trxId, accepted, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        accountInfoLiveData.setValue(result);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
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
     * Same two-flag guard as confirmCancellation. No response body is forwarded.
     */
    public void confirmMandate(String trxId, String resourceId) {
        if (loginLoading) {
            return;
        }
        loginLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                if (loginInFlight) {
                    return;
                }
                loginInFlight = true;
                loginCall = api.confirmEdda(getApplication(), trxId, resourceId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        loginLoading = false;

                        loginInFlight = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);

                        loginLoading = false;
                        loginInFlight = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);

                        loginLoading = false;
                        loginInFlight = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                loginLoading = false;

                loginInFlight = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                loginLoading = false;

                loginInFlight = false;
            }
        });
    }

    /**
     * Starts a cancellation for mandateId. On success the body goes to infoLiveData, which is
     * exposed as getCancelResult, and confirmCancellation can then finish the flow. There is no
     * repeat-call guard.
     */
    public void cancelMandate(String mandateId) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                infoCall = api.cancelEddaInitial(getApplication(), mandateId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);

                        infoLiveData.setValue(result);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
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

        // Cancels the last stored call of each kind, if one was ever started. Cancelling an
        // already-finished Retrofit call has no effect.
        if (aMandateCall != null) {
            aMandateCall.cancel();
        }
        if (pMandateCall != null) {
            pMandateCall.cancel();
        }
        if (corporateCall != null) {
            corporateCall.cancel();
        }
        if (sessionCall != null) {
            sessionCall.cancel();
        }
        if (loginCall != null) {
            loginCall.cancel();
        }
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        if (infoCall != null) {
            infoCall.cancel();
        }
        if (transferCall != null) {
            transferCall.cancel();
        }
        if (accountCall != null) {
            accountCall.cancel();
        }
        if (confirmCall != null) {
            confirmCall.cancel();
        }
        if (mandateCall != null) {
            mandateCall.cancel();
        }
        if (rMandateCall != null) {
            rMandateCall.cancel();
        }

        // The api is disposed after the calls are cancelled, so none of them is left running
        // against a disposed api.
        api.dispose();
    }

    /**
     * The getters return the LiveData objects themselves, so these return null until initLiveData
     * has run.
     */
    public MutableLiveData<ApiResult> getStatus() {
        return statusLiveData;
    }

    public MutableLiveData<ArrayList<EddaMandate>> getRMandates() {
        return rListLiveData;
    }

    public MutableLiveData<ArrayList<EddaMandate>> getPMandates() {
        return pListLiveData;
    }

    public MutableLiveData<ArrayList<EddaMandate>> getAMandates() {
        return aListLiveData;
    }

    public MutableLiveData<ArrayList<ProxyInfo>> getCorporateList() {
        return corporateListLiveData;
    }

    public MutableLiveData<JsonObject> getSubmitResult() {
        return sessionLiveData;
    }

    public MutableLiveData<JsonObject> getDetail() {
        return detailLiveData;
    }

    public MutableLiveData<JsonObject> getCancelResult() {
        return infoLiveData;
    }

    public MutableLiveData<JsonObject> getAnswerResult() {
        return accountInfoLiveData;
    }

    public MutableLiveData<EddaMandate> getMandate() {
        return mandateLiveData;
    }

    /**
     * Returns the live backing list, not a copy. Later pages and reset change what the caller
     * holds.
     */
    public ArrayList<ProxyInfo> getCorporates() {
        return corporates;
    }

    /**
     * Also the live backing list. Mandates of all three types are mixed in it, with their header
     * entries.
     */
    public ArrayList<EddaMandate> getMandateList() {
        return allMandates;
    }

    /**
     * Callers can compare a page's size with this value; a page shorter than it suggests there are
     * no more pages.
     */
    public int getRPageSize() {
        return rPageSize;
    }

    public int getPPageSize() {
        return aPageSize;
    }

    public int getCorporatePageSize() {
        return corporatePageSize;
    }

    /**
     * Loads the next page of type "R" mandates. rLoading is cleared on every callback path. The
     * page number advances before the request, steps back if it fails, and only reset brings it
     * back to -1.
     */
    public void loadRMandates() {

        // Repeat calls while a page is loading return without any effect.
        if (rLoading) {
            return;
        }
        rLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        // For example, the counter goes from -1 to 0 on the first call. The whole flow works the
        // same way as the corporate paging.
        rPage++;

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // "R" selects which history is returned. The same endpoint serves "P" and "A".
                rMandateCall = api.getEddaHistory(getApplication(), rPage, rPageSize, "R", new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        rPage--;
                        rLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        ArrayList<EddaMandate> rList = new ArrayList<>();
                        if (result.has("mandateList") && !result.get("mandateList").isJsonNull()) {
                            Type myTypeVariable = new TypeToken<List<EddaMandate>>() {
                            }.getType();
                            // Gson builds an ArrayList for a List type by default, which is why
                            // the result can be assigned to an ArrayList here.
                            rList = new Gson().fromJson(result.get("mandateList"), myTypeVariable);

                            // The header is added only when the first non-empty page of this type
                            // arrives. An empty first page adds no header, so a later non-empty
                            // page still gets one.
                            if (rHeaders.size() == 0 && rList.size() > 0) {

                                EddaMandate headerMandate = new EddaMandate();
                                headerMandate.highlighted = true;
                                headerMandate.number = AppConstants.rejectedMandatesCode;
                                rHeaders.add(headerMandate);
                                allMandates.add(headerMandate);
                            }

                            // Items are appended straight after the header, or after earlier
                            // items. If pages of other types finish in between, their blocks are
                            // interleaved with this type's items in allMandates.
                            allMandates.addAll(rList);
                        }

                        statusLiveData.setValue(apiResult);
                        // A missing or null mandateList posts an empty list, and the page counter
                        // stays advanced.
                        rListLiveData.setValue(rList);
                        rLoading = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        rPage--;
                        rLoading = false;
                    }

                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                rPage--;
                rLoading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                rPage--;
                rLoading = false;
            }
        });
    }

    /**
     * Same as loadRMandates, but for type "P". The header label here is pendingMandatesCode.
     */
    public void loadNextMandates() {

        if (pLoading) {
            return;
        }
        pLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        pPage++;

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                pMandateCall = api.getEddaHistory(getApplication(), pPage, pPageSize, "P", new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                        pPage--;
                        pLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        // Despite its name, this local holds the "P" page. It is posted to
                        // pListLiveData and appended to allMandates.
                        ArrayList<EddaMandate> aList = new ArrayList<>();
                        if (result.has("mandateList") && !result.get("mandateList").isJsonNull()) {
                            Type myTypeVariable = new TypeToken<List<EddaMandate>>() {
                            }.getType();
                            aList = new Gson().fromJson(result.get("mandateList"), myTypeVariable);

                            // This works like the R header check, but is keyed on pHeaders, so the
                            // P header is added independently of the other types.
                            if (pHeaders.size() == 0 && aList.size() > 0) {

                                EddaMandate headerMandate = new EddaMandate();
                                headerMandate.highlighted = true;
                                headerMandate.number = AppConstants.pendingMandatesCode;
                                pHeaders.add(headerMandate);
                                allMandates.add(headerMandate);
                            }

                            allMandates.addAll(aList);
                        }

                        statusLiveData.setValue(apiResult);
                        pListLiveData.setValue(aList);
                        pLoading = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        pPage--;
                        pLoading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                pPage--;
                pLoading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                pPage--;
                pLoading = false;
            }
        });
    }

    /**
     * Same as loadRMandates, but for type "A". The header label here is activeMandatesCode.
     */
    public void loadPrevMandates() {

        if (aLoading) {
            return;
        }
        aLoading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        aPage++;

        api.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                aMandateCall = api.getEddaHistory(getApplication(), aPage, aPageSize, "A", new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);

                        aPage--;
                        aLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject result) {
                        ArrayList<EddaMandate> aList = new ArrayList<>();
                        if (result.has("mandateList") && !result.get("mandateList").isJsonNull()) {
                            Type myTypeVariable = new TypeToken<List<EddaMandate>>() {
                            }.getType();
                            aList = new Gson().fromJson(result.get("mandateList"), myTypeVariable);

                            // This works like the R header check, but is keyed on aHeaders. A
                            // header entry has only highlighted and number set.
                            if (aHeaders.size() == 0 && aList.size() > 0) {

                                EddaMandate headerMandate = new EddaMandate();
                                headerMandate.highlighted = true;
                                headerMandate.number = AppConstants.activeMandatesCode;
                                aHeaders.add(headerMandate);
                                allMandates.add(headerMandate);
                            }

                            allMandates.addAll(aList);
                        }

                        statusLiveData.setValue(apiResult);
                        aListLiveData.setValue(aList);

                        aLoading = false;
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject result) {
                        statusLiveData.setValue(apiResult);
                        aPage--;
                        aLoading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                aPage--;
                aLoading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                aPage--;
                aLoading = false;
            }
        });
    }

    /**
     * Returns all four page counters to -1 and clears both accumulated lists and all three header
     * markers, so the next load of each kind starts from page 0 and adds its header again. Loading
     * flags, in-flight calls and LiveData values are left untouched. A load still in progress
     * keeps blocking new loads of its kind until its callback runs.
     */
    public void reset() {

        corporatePage = -1;
        aPage = -1;
        pPage = -1;
        rPage = -1;

        corporates.clear();
        allMandates.clear();
        aHeaders.clear();
        pHeaders.clear();
        rHeaders.clear();

        // The placeholder is rebuilt so that index 0 of corporates is the highlighted placeholder
        // again, as it is after initLiveData.
        ProxyInfo all = new ProxyInfo();
        all.highlighted = true;
        all.number = AppConstants.merchantHeaderCode;
        corporates.add(all);
    }
}
