/*
 * Pages through transaction history in two directions with one shared loading flag, so only one
 * next-page or previous-page request runs at a time. Each direction keeps its own page index,
 * starting at -1, and its own list, which begins with a highlighted marker Transaction. Loaded
 * pages are appended to that list and, in load order, to a combined history. Page indices advance
 * before the request and step back when the request or the token check does not succeed.
 * loadDetail fetches one transaction separately. initLiveData creates the holders and lists and
 * must run first, while reset restores the lists and indices without replacing the holders.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.api.TransactionService;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TransactionHistoryViewModel extends AndroidViewModel {

    private MutableLiveData<ApiResult> statusLiveData;
    private MutableLiveData<ArrayList<Transaction>> nextPagesLiveData;
    private MutableLiveData<ArrayList<Transaction>> prevPagesLiveData;
    private MutableLiveData<Transaction> detailLiveData;
    private TransactionService repository = new TransactionService(this.getApplication());

    /**
     * Entries from both directions in the order they arrived, markers included: after a next load
     * of 3 items and then a previous load of 2, it holds the next marker, 3 items, the previous
     * marker and 2 items, 7 in all.
     */
    private ArrayList<Transaction> history;
    private ArrayList<Transaction> nextPages;
    private ArrayList<Transaction> prevPages;
    /**
     * -1 means no page is loaded yet, so the first loadNextPage requests page 0, the next one page
     * 1, and so on.
     */
    private int nextPageIndex = -1;
    private int prevPageIndex = -1;
    /**
     * Rows requested per page, exposed through getPageSize.
     */
    private int pageSize = 50;

    /**
     * Shared by both directions, so loadPrevPage is ignored while a next page is loading, and the
     * other way round.
     */
    private boolean loading = false;

    private Call<JsonObject> nextPageCall;

    private Call<JsonObject> prevPageCall;
    private Call<JsonObject> detailCall;


    public TransactionHistoryViewModel(Application application) {
        super(application);
    }


    /**
     * Publishes START and, once the token is valid, requests the detail for trxId; no loading flag
     * applies, so it can run alongside a page load.
     */
    public void loadDetail(final String trxId) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                detailCall = repository.getTransactionDetail(getApplication(), trxId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        // Only the first entry of paymentTrxHistDtlList is published: an empty
                        // list publishes null, and a response without the key publishes nothing to
                        // detailLiveData.
                        if (data.has("paymentTrxHistDtlList") && data.get("paymentTrxHistDtlList") != null) {
                            Type dataType = new TypeToken<List<Transaction>>() {}.getType();
                            List<Transaction> newTransactions = (new Gson()).fromJson(data.get("paymentTrxHistDtlList"), dataType);
                            detailLiveData.setValue(newTransactions != null && newTransactions.size() > 0 ? newTransactions.get(0) : null);
                        }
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
        if (nextPageCall != null) {
            nextPageCall.cancel();
        }

        if (prevPageCall != null) {
            prevPageCall.cancel();
        }

        if (detailCall != null) {
            detailCall.cancel();
        }

        repository.dispose();
    }

    /**
     * Creates every holder and list; until it runs, each load method and reset hit null fields.
     * Both page lists start with one highlighted marker, pendingCode for next pages and activeCode
     * for previous pages.
     */
    public void initLiveData() {
        statusLiveData = new MutableLiveData<>();
        nextPagesLiveData = new MutableLiveData<>();
        prevPagesLiveData = new MutableLiveData<>();
        detailLiveData = new MutableLiveData<>();
        history = new ArrayList<>();
        nextPages = new ArrayList<>();
        prevPages = new ArrayList<>();

        Transaction transaction = new Transaction();
        transaction.highlighted = true;
        transaction.number = Transaction.pendingCode;
        nextPages.add(transaction);

        transaction = new Transaction();
        transaction.highlighted = true;
        transaction.number = Transaction.activeCode;
        prevPages.add(transaction);
    }

    public MutableLiveData<ApiResult> getStatus() {
        return statusLiveData;
    }

    public MutableLiveData<ArrayList<Transaction>> getNextPagesLiveData() {
        return nextPagesLiveData;
    }

    public MutableLiveData<ArrayList<Transaction>> getPrevPagesLiveData() {
        return prevPagesLiveData;
    }

    public MutableLiveData<Transaction> getDetailLiveData() {
        return detailLiveData;
    }

    public ArrayList<Transaction> getTransactions() {
        return history;
    }

    public void loadNextPage() {
        // A call made while any page load is running returns without publishing anything.
        if (loading) return;
        loading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // The index is rolled back if the request fails, so the next call asks for the same page
        // again.
        nextPageIndex++;
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                // The page index, the fixed pageSize and the direction argument are the only
                // inputs; loadPrevPage sends the same request with its own index and a different
                // direction argument.
                nextPageCall = repository.getTransactionHistory(getApplication(), nextPageIndex, pageSize, "1", new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        // onStateChanged and onResponse both undo the increment and only onSuccess
                        // keeps it, so the index advances only on success.
                        statusLiveData.setValue(result);
                        nextPageIndex--;
                        loading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        loading = false;
                        // With the key missing, nothing is published. With an empty page, the
                        // lists stay unchanged but are still republished, and the index stays
                        // advanced, so the next call asks for the following page.
                        if (data.has("paymentTrxHistList") && data.get("paymentTrxHistList") != null) {
                            Type dataType = new TypeToken<List<Transaction>>() {}.getType();
                            List<Transaction> newTransactions = (new Gson()).fromJson(data.get("paymentTrxHistList"), dataType);
                            if (newTransactions != null && newTransactions.size() > 0) {
                                // The header item joins the history only with the first loaded page
                                if (nextPages.size() == 1) {
                                    history.addAll(nextPages);
                                }
                                // Example: a first page of 50 rows grows nextPages from 1 to 51
                                // and history by 51, marker included; a second page then adds 50
                                // to each.
                                nextPages.addAll(newTransactions);
                                history.addAll(newTransactions);
                            }
                            // The same nextPages instance is emitted each time, grown in place.
                            nextPagesLiveData.setValue(nextPages);
                        }
                    }


                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        nextPageIndex--;
                        loading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                nextPageIndex--;
                loading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                nextPageIndex--;
                loading = false;
            }
        });
    }

    /**
     * Mirrors loadNextPage for the other direction: it uses prevPageIndex, prevPages and
     * prevPagesLiveData, and shares the loading flag and history.
     */
    public void loadPrevPage() {
        if (loading) return;
        loading = true;
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // Advanced before the request; onStateChanged, onResponse and both token failures step it
        // back.
        prevPageIndex++;
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                prevPageCall = repository.getTransactionHistory(getApplication(), prevPageIndex,pageSize, "0", new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                        prevPageIndex--;
                        loading = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        loading = false;
                        if (data.has("paymentTrxHistList") && data.get("paymentTrxHistList") != null) {
                            Type dataType = new TypeToken<List<Transaction>>() {}.getType();
                            List<Transaction> newTransactions = (new Gson()).fromJson(data.get("paymentTrxHistList"), dataType);
                            if (newTransactions != null && newTransactions.size() > 0) {
                                // As with next pages, the previous-page marker enters history only
                                // when the first non-empty previous page arrives.
                                if (prevPages.size() == 1) {
                                    history.addAll(prevPages);
                                }
                                prevPages.addAll(newTransactions);
                                history.addAll(newTransactions);
                            }
                            prevPagesLiveData.setValue(prevPages);
                        }
                    }


                    @Override
                    public void onResponse(ApiResult result, JsonObject data) {
                        statusLiveData.setValue(result);
                        prevPageIndex--;
                        loading = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(result);
                prevPageIndex--;
                loading = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(result);
                prevPageIndex--;
                loading = false;
            }
        });
    }

    /**
     * Returns both directions to their state right after initLiveData but keeps the LiveData
     * holders and their observers; it needs initLiveData to have run, since it clears the lists in
     * place.
     */
    public void reset() {
        nextPageIndex = -1;
        prevPageIndex = -1;
        history.clear();
        nextPages.clear();
        prevPages.clear();
        // Clearing the flag lets the next load start at once.
        loading = false;

        // The markers are recreated exactly as in initLiveData, so the first page loaded after a
        // reset adds them to history again.
        Transaction transaction = new Transaction();
        transaction.highlighted = true;
        transaction.number = Transaction.pendingCode;
        nextPages.add(transaction);

        transaction = new Transaction();
        transaction.highlighted = true;
        transaction.number = Transaction.activeCode;
        prevPages.add(transaction);
    }

    public int getPageSize() {
        return pageSize;
    }
}
