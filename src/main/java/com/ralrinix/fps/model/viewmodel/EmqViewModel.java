/*
 * Backs screens that manage remittance payees, banks, states, cities, friends and transfers by
 * turning each user action into one request on EmqApi and publishing the outcome through
 * MutableLiveData holders. Each request method posts a START ApiResult to statusData, asks the
 * repository to refresh the token if needed, and builds the call only once the token is valid. Its
 * three callback routes all forward their ApiResult to statusData, and the success route may also
 * parse the JsonObject with Gson and publish the data. resetData must run before any request
 * method, because it is the only place the holders are created. The lists, the page counter and
 * the stored Call references are shared across calls; onCleared cancels the stored calls and
 * disposes the repository.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.LabelItem;
import com.ralrinix.fps.model.Option;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.Friend;
import com.ralrinix.fps.model.TransferQuote;
import com.ralrinix.fps.model.api.EmqApi;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.AppConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;

/**
 * AndroidViewModel is used so getApplication() can be passed as the Context to the EmqApi
 * constructor and to every repository call.
 */
public class EmqViewModel extends AndroidViewModel {

    /**
     * Single EmqApi instance built in the constructor; it runs the token check through
     * refreshIfNeeded, creates every Call, and is disposed in onCleared.
     */
    private EmqApi repository;
    /**
     * Receives START before each request and then the outcome of every request, so observers of
     * this one holder see progress and errors for all operations. LiveData setValue is only valid
     * on the main thread, so the repository callbacks that post here must be delivered there. It
     * is null until resetData runs.
     */
    private MutableLiveData<ApiResult> statusData;
    private MutableLiveData<ArrayList<Bank>> banksData;
    private MutableLiveData<ArrayList<PayeeInfo>> payeesData;
    private MutableLiveData<ArrayList<LabelItem>> statesData;
    private MutableLiveData<ArrayList<Option>> citiesData;
    private MutableLiveData<PayeeInfo> payeeData;
    private MutableLiveData<JsonObject> resultData;
    private MutableLiveData<String> payeeIdData;
    private MutableLiveData<TransferQuote> summaryData;
    private MutableLiveData<ArrayList<Payee>> friendsData;
    private MutableLiveData<ArrayList<Payee>> friendsUpdateData;

    /**
     * The latest Call of each kind is kept so onCleared can cancel it; starting the same request
     * again overwrites the reference, so only the most recent call of that kind can be cancelled.
     */
    private Call<JsonObject> bankCall;
    private Call<JsonObject> payeeListCall;
    private Call<JsonObject> payeeCall;
    private Call<JsonObject> createPayeeCall;
    private Call<JsonObject> bindPayeeCall;
    private Call<JsonObject> accountCall;
    private Call<JsonObject> transferAmountCall;
    private Call<JsonObject> verifyCall;
    private Call<JsonObject> friendsCall;
    private Call<JsonObject> deleteFriendCall;
    private Call<JsonObject> statesCall;
    private Call<JsonObject> citiesCall;

    /**
     * These lists grow across requests: the load methods append to them and hand the same list
     * object to the matching holder, so observers and the getters share one instance. resetData
     * empties banks, friends, states and cities, but not payees.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<PayeeInfo> payees = new ArrayList<>();
    private ArrayList<Payee> friends = new ArrayList<>();
    private ArrayList<LabelItem> states = new ArrayList<>();
    private ArrayList<Option> cities = new ArrayList<>();
    private int startPage = -1;
    private int defaultPageSize = 50;

    /**
     * Page last requested by loadPayees; -1 means no page has been fetched yet, so the next call
     * asks for page 0.
     */
    private int pageIndex = -1;
    private int pageSize = 50;
    /**
     * Set while a loadPayees request is pending so that a second call returns at once instead of
     * requesting the same page twice; each of the five completion routes in loadPayees sets it
     * back to false.
     */
    private boolean loading = false;

    public EmqViewModel(Application app) {
        super(app);
        repository = new EmqApi(getApplication());
    }

    /**
     * 设置页码
     */
    public void setPageIndex(int pageIndex) {
        // loadPayees increments before it requests, so setting -1 here makes the next load ask for
        // page 0 and add the header item to payees again; setting 4 makes it ask for page 5.
        this.pageIndex=pageIndex;
    }

    /**
     * 提交汇款人资料
     *
     * @param payee The data of the payee.
     */
    public void createPayee(final PayeeInfo payee) {
        // statusData must already exist at this point, so resetData has to have been called first;
        // START lets observers show progress before the token check.
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        // The request is only built in onTokenValid; if the token cannot be refreshed or there is
        // no network, no call is made and only a status is posted.
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                createPayeeCall = repository.createPayee(getApplication(), payee, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    // Each of the three routes forwards its ApiResult unchanged; only onSuccess
                    // also publishes data.
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // The raw response object is published unparsed through resultData, after
                        // the status.
                        statusData.setValue(result);
                        resultData.setValue(data);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                // ACCESS_TOKEN_EXPIRE reports that the refresh failed, so the request was never
                // sent.
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                // NO_NETWORK is posted in place of any request.
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });

    }

    /**
     * 加载银行列表_API
     *
     * @param country 国家或地区
     */
    public void loadBanks(final String country) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                bankCall = repository.getEmqBankList(getApplication(),country, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // Starts empty so that a response without a banks array, or with null
                        // there, still publishes the current banks list.
                        List<Bank> list = new ArrayList<>();
                        if (data.has("banks") && !data.get("banks").isJsonNull()) {
                            Type type = new TypeToken<List<Bank>>() {
                            }.getType();
                            list = new Gson().fromJson(data.get("banks"), type);

                            // Only the new batch is sorted with Bank.nameComparator before being
                            // appended; banks is only cleared in resetData, so a second loadBanks
                            // adds its sorted entries after the first batch.
                            Collections.sort(list, Bank.nameComparator);
                            banks.addAll(list);
                        }

                        statusData.setValue(result);
                        // The shared banks list is published, not the batch, so observers receive
                        // every bank fetched since the last resetData.
                        banksData.setValue(banks);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

    /**
     * 更新汇款人资料
     *
     * @param payeeId The ID of the payee.
     * @param payee The data of the payee.
     */
    public void updatePayee(final String payeeId, final PayeeInfo payee) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                bindPayeeCall = repository.updatePayeeDetail(getApplication(), payeeId, payee, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                        // The response must contain a payeeId field, since getAsString is called
                        // on it directly; the value from the response is published, not the
                        // payeeId argument.
                        String id = data.get("payeeId").getAsString();
                        payeeIdData.setValue(id);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });

    }

    /**
     * 创建汇款_API
     *
     * @param payeeId        汇款人ID
     * @param transferAmount 交易金额
     */
    public void createTransfer(final String payeeId, final Double transferAmount) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                transferAmountCall = repository.createEmqTransfer(getApplication(), payeeId,transferAmount, "0", new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        Type type = new TypeToken<TransferQuote>() {
                        }.getType();
                        // The whole response body is mapped onto TransferQuote, not a nested
                        // field.
                        TransferQuote quote = new Gson().fromJson(data, type);

                        // The quote is set before the status, so an observer reacting to a success
                        // status already finds the quote in summaryData.
                        summaryData.setValue(quote);
                        statusData.setValue(result);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

    /**
     * 确认汇款
     *
     * @param trxId      the trxId of the transfer that createTransfer created
     * @param resourceId the resourceId of that transfer
     */
    public void confirmTransfer(final String trxId, final String resourceId) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // confirmTransfer sends trxId and resourceId through confirmEmqTransfer and only
                // updates statusData.
                verifyCall = repository.confirmEmqTransfer(getApplication(), trxId,resourceId, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

    /**
     * Deletes the friend identified by proxyIdType and proxyId, then removes the entry at position
     * from the local friends list. position is used as an index and not looked up by id, so it
     * must still index that list when the response arrives.
     */
    public void removeFriend(final String proxyIdType, final String proxyId, final int position) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                deleteFriendCall = repository.deleteFriends(getApplication(), proxyIdType, proxyId, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // remove(int) drops by index: with 3 friends and position 1, the second
                        // entry goes and the third shifts down to index 1. friendsUpdateData then
                        // receives the same list object.
                        friends.remove(position);
                        friendsUpdateData.setValue(friends);

                        statusData.setValue(result);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (bankCall != null)
            bankCall.cancel();

        if (payeeListCall != null)
            payeeListCall.cancel();

        if (payeeCall != null)
            payeeCall.cancel();

        if (createPayeeCall != null)
            createPayeeCall.cancel();

        if (bindPayeeCall != null)
            bindPayeeCall.cancel();

        if (accountCall != null)
            accountCall.cancel();

        if (transferAmountCall != null)
            transferAmountCall.cancel();

        if (verifyCall != null)
            verifyCall.cancel();

        if (friendsCall != null)
            friendsCall.cancel();

        if (deleteFriendCall != null)
            deleteFriendCall.cancel();

        if(statesCall!=null){
            statesCall.cancel();
        }

        if(citiesCall!=null){
            citiesCall.cancel();
        }
        // Disposed after the calls it created have been cancelled.
        repository.dispose();
    }


    /**
     * 获取汇款人清单
     */
    public void loadPayees(final String query) {
        // Returns without posting anything while a page is still loading, so repeated triggers
        // cannot skip or double-request a page.
        if (loading)
            return;
        loading = true;
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // Incremented before the request, so from -1 the first call asks for page 0 and each later
        // call asks for the next page; a failed request steps it back, so a retry asks again.
        pageIndex += 1;


        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // An empty or null query is sent as null, so the request carries no search text.
                String searchText = TextUtils.isEmpty(query) ? null : query;

                // pageIndex is read when the call is built, after the increment, so the request
                // asks for the page just claimed.
                payeeListCall = repository.getEmqPayeeList(getApplication(), pageIndex, pageSize, searchText, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                        // The failure routes undo the increment: after a failed first load
                        // pageIndex goes from 0 back to -1, so a retry asks for page 0 again.
                        pageIndex -= 1;
                        loading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // Stays empty when remittancePayees is missing or null, so observers of
                        // payeesData get an empty page rather than null.
                        ArrayList<PayeeInfo> list = new ArrayList<>();

                        // the first page starts with a header item
                        if (pageIndex == 0) {
                            // The header entry, with highlighted set and number set to
                            // AppConstants.receiverHeaderCode, goes only into payees and never
                            // into the page published below.
                            PayeeInfo headInfo = new PayeeInfo();
                            headInfo.highlighted = true;
                            headInfo.number = AppConstants.receiverHeaderCode;
                            payees.add(headInfo);
                        }

                        if (data.has("remittancePayees") && !data.get("remittancePayees").isJsonNull()) {
                            Type type = new TypeToken<List<PayeeInfo>>() {
                            }.getType();
                            list = new Gson().fromJson(data.get("remittancePayees"), type);

                            // payees accumulates the header and every page, while payeesData below
                            // receives only this page; for example, a page 0 response with 50
                            // payees leaves 51 items in payees and publishes 50.
                            payees.addAll(list);
                        }

                        statusData.setValue(result);
                        payeesData.setValue(list);
                        loading = false;
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                        pageIndex -= 1;
                        loading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);

                pageIndex -= 1;
                loading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);

                pageIndex -= 1;
                loading = false;
            }
        });
    }

    public void loadCities(final String country, final String state) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                citiesCall = repository.getEmqCities(getApplication(), country, state, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // As in loadBanks, only the fetched batch is sorted with
                        // Option.nameComparator, then appended to cities, and the whole cities
                        // list is published.
                        List<Option> list = new ArrayList<>();
                        if (data.has("cities") && !data.get("cities").isJsonNull()) {
                            Type type = new TypeToken<List<Option>>() {
                            }.getType();
                            list = new Gson().fromJson(data.get("cities"), type);
                            Collections.sort(list, Option.nameComparator);
                            cities.addAll(list);
                        }

                        statusData.setValue(result);
                        citiesData.setValue(cities);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);

            }
        });
    }

    /**
     * Creates fresh holders, so observers attached to the old ones stop receiving updates and must
     * subscribe again through the getters. It must run before any request method, since every
     * request posts to statusData.
     */
    public void resetData() {
        statusData = new MutableLiveData<>();
        banksData = new MutableLiveData<>();
        resultData = new MutableLiveData<>();
        payeesData = new MutableLiveData<>();
        payeeData = new MutableLiveData<>();
        summaryData = new MutableLiveData<>();
        friendsData = new MutableLiveData<>();
        friendsUpdateData = new MutableLiveData<>();
        payeeIdData = new MutableLiveData<>();
        citiesData=new MutableLiveData<>();
        statesData=new MutableLiveData<>();

        // payees and pageIndex are left as they are; paging is reset through setPageIndex.
        banks.clear();
        friends.clear();
        cities.clear();
        states.clear();
    }


    /**
     * 加载汇款人详情_API
     *
     * @param payeeId 汇款人ID
     */
    public void loadPayee(final String payeeId) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                payeeCall = repository.getPayeeDetail(getApplication(), payeeId, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        Type type = new TypeToken<PayeeInfo>() {
                        }.getType();
                        // Only the nested remittancePayee object is mapped to PayeeInfo.
                        PayeeInfo payeeInfo = new Gson().fromJson(data.get("remittancePayee"), type);

                        statusData.setValue(result);
                        payeeData.setValue(payeeInfo);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });


    }

    /**
     * Returns the internal list itself, which later loadBanks calls keep appending to.
     */
    public ArrayList<Bank> getBanks() {
        return banks;
    }

    /**
     * removePayee sends payeeId through deletePayeeDetail and only updates statusData; nothing is
     * read from the response.
     */
    public void removePayee(final String payeeId) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                accountCall = repository.deletePayeeDetail(getApplication(), payeeId, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

    /**
     * Observers must be attached again after each resetData, which replaces this holder.
     */
    public MutableLiveData<ApiResult> getStatus() {
        return statusData;
    }

    /**
     * 加载州列表_API
     */
    public void loadStates(final String country) {
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                statesCall = repository.getEmqState(getApplication(), country, new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // States arrive as plain strings; each one is wrapped in a LabelItem that
                        // holds the string as its label.
                        List<String> list = new ArrayList<>();
                        if (data.has("states") && !data.get("states").isJsonNull()) {
                            Type type = new TypeToken<List<String>>() {
                            }.getType();
                            list = new Gson().fromJson(data.get("states"), type);


                            for (String item : list) {
                                LabelItem stateItem = new LabelItem();
                                stateItem.setLabel(item);
                                states.add(stateItem);
                            }
                            // Unlike banks and cities, the whole accumulated states list is sorted
                            // again after appending, so earlier and new entries end up ordered
                            // together.
                            Collections.sort(states, LabelItem.nameComparator);
                        }

                        statusData.setValue(result);
                        statesData.setValue(states);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

    /**
     * Each holder getter returns the instance current at call time; resetData replaces all of
     * them.
     */
    public MutableLiveData<ArrayList<Bank>> getBanksData() {
        return banksData;
    }

    public MutableLiveData<JsonObject> getResultData() {
        return resultData;
    }

    public MutableLiveData<ArrayList<PayeeInfo>> getPayeesData() {
        return payeesData;
    }

    public MutableLiveData<PayeeInfo> getPayeeData() {
        return payeeData;
    }

    public MutableLiveData<TransferQuote> getSummaryData() {
        return summaryData;
    }

    public ArrayList<PayeeInfo> getPayees() {
        return payees;
    }

    public MutableLiveData<ArrayList<Payee>> getFriendsData() {
        return friendsData;
    }

    public ArrayList<Payee> getFriends() {
        return friends;
    }

    public MutableLiveData<ArrayList<Payee>> getFriendsUpdateData() {
        return friendsUpdateData;
    }

    public MutableLiveData<String> getPayeeIdData() {
        return payeeIdData;
    }

    public ArrayList<LabelItem> getStates() {
        return states;
    }

    public ArrayList<Option> getCities() {
        return cities;
    }

    public MutableLiveData<ArrayList<LabelItem>> getStatesData() {
        return statesData;
    }

    public MutableLiveData<ArrayList<Option>> getCitiesData() {
        return citiesData;
    }

    /**
     * Page size sent with every loadPayees request; it stays 50, because nothing in this class
     * assigns it.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * get friends list
     */
    public void loadFriends() {
        // Not paged: each successful response that carries a friendList replaces the contents of
        // friends.
        statusData.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                friendsCall = repository.getFriends(getApplication(), new ApiResponseCallback
                        (new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        List<Friend> list = new ArrayList<>();
                        if (data.has("friendList") && !data.get("friendList").isJsonNull()) {
                            Type type = new TypeToken<List<Friend>>() {
                            }.getType();
                            list = new Gson().fromJson(data.get("friendList"), type);

                            // Cleared only when friendList is present, so a response without it
                            // republishes the previous friends unchanged.
                            friends.clear();

                            for (int i = 0; i < list.size(); i++) {
                                // Each Friend is wrapped into a Payee, so friends and
                                // both friend holders only ever hold the wrapped type.
                                Payee item = new Payee(list.get(i), true);
                                friends.add(item);
                            }
                        }

                        statusData.setValue(result);
                        // A full load arrives on friendsData, while removeFriend posts the
                        // shortened list to friendsUpdateData, so loads and deletions reach
                        // observers through different holders.
                        friendsData.setValue(friends);
                    }

                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusData.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusData.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusData.setValue(result);
            }
        });
    }

}
