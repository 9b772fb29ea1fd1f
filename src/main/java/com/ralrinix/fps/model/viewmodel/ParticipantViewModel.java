/*
 * Loads receiver accounts as a paged participant list filtered by bank name, or as a single
 * participant looked up by clearing code. Both paths first pass a token check in
 * ParticipantRepository and report START, the outcome, ACCESS_TOKEN_EXPIRE or NO_NETWORK on a
 * shared state LiveData. Pages pile up in participants, which can be seeded with a default account
 * and an add entry, while participantList carries only the latest page. One loadingMore flag
 * guards both paths, so a search started during a page load is dropped, and a page load started
 * during a search is dropped too. onCleared cancels held calls and disposes the repository.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.api.ParticipantRepository;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.AppConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class ParticipantViewModel extends AndroidViewModel {

    private ParticipantRepository repository;
    /**
     * detailRequest holds the clearing-code search and listRequest the page fetch; onCleared
     * cancels both.
     */
    private Call<JsonObject> detailRequest;
    private Call<JsonObject> listRequest;
    private MutableLiveData<ApiResult> state;
    private MutableLiveData<ArrayList<ReceiverAccount>> participantList;
    /**
     * Built by initLiveData or initParticipants. getParticipants returns this same list, so
     * callers see pages appended later and the clearing done by reset.
     */
    private ArrayList<ReceiverAccount> participants;
    private MutableLiveData<ReceiverAccount> singleParticipant;
    /**
     * pageIndex is the last page requested, -1 before any. loadParticipants advances it before the
     * token check and steps it back on each failure path, so the next call retries the same page.
     * Example: at 0, a call asks for page 1, and NO_NETWORK returns it to 0.
     */
    private int pageIndex = -1, pageSize = 50;
    /**
     * Shared by the list and single loads. While it is true, either load method returns without
     * doing anything.
     */
    private boolean loadingMore = false;

    public ParticipantViewModel(Application application) {
        super(application);
        repository = new ParticipantRepository(this.getApplication());
    }

    /**
     * Requires initLiveData or initParticipants first. bankName is passed unchanged to every
     * page request.
     */
    public void loadParticipants(String bankName) {
        if(loadingMore) {
            return;
        }else {
            loadingMore = true;
        }

        // START is published before the token check, so even a NO_NETWORK outcome comes after it.
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));
        pageIndex++;

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                listRequest = repository.getParticipantList(getApplication(), pageIndex, pageSize, bankName, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

                    @Override
                    public void onStateChanged(ApiResult result) {
                        state.setValue(result);
                        pageIndex--;
                        loadingMore = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject jsonObject) {
                        // Here state gets the success result before participantList changes, so
                        // state observers run before the new page is published.
                        state.setValue(result);
                        ArrayList<ReceiverAccount> allParticipants = new ArrayList<>();
                        if (jsonObject.has("participantList") && !jsonObject.get("participantList").isJsonNull()) {
                            Type type = new TypeToken<List<ReceiverAccount>>() {
                            }.getType();
                            allParticipants = new Gson().fromJson(jsonObject.get("participantList"), type);
                            // An empty page adds nothing to participants. participantList still
                            // receives it, and a JSON null field leaves it the empty list.
                            if(allParticipants != null && allParticipants.size()>0)
                                participants.addAll(allParticipants);
                        }
                        participantList.setValue(allParticipants);
                        // pageIndex keeps the page just loaded, so the next call requests the
                        // following one.
                        loadingMore = false;
                    }

                    @Override
                    public void onResponse(ApiResult result, JsonObject jsonObject) {
                        state.setValue(result);
                        pageIndex--;
                        loadingMore = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                state.setValue(result);
                pageIndex--;
                loadingMore = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                state.setValue(result);
                pageIndex--;
                loadingMore = false;
            }
        });
    }

    /**
     * Leaves pageIndex untouched, so paging resumes where it was after a search.
     */
    public void loadParticipant(String clearingCode, String isRealtimeMode) {
        if(loadingMore) {
            return;
        }else {
            loadingMore = true;
        }
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                detailRequest = repository.searchParticipant(getApplication(), clearingCode, isRealtimeMode, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

                    @Override
                    public void onStateChanged(ApiResult result) {
                        state.setValue(result);
                        loadingMore = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject jsonObject) {
                        state.setValue(result);
                        // A JSON null or empty list publishes null on singleParticipant, and an
                        // absent key leaves it unchanged. Only the first entry of a non-empty list
                        // is used.
                        if(jsonObject.has("participantList") && jsonObject.get("participantList") != null) {
                            Type type = new TypeToken<List<ReceiverAccount>>() {}.getType();
                            ArrayList<ReceiverAccount> allParticipants = new Gson().fromJson(jsonObject.get("participantList"), type);
                            if(allParticipants != null && allParticipants.size() > 0) {
                                singleParticipant.setValue(allParticipants.get(0));
                            }else {
                                singleParticipant.setValue(null);
                            }
                        }
                        loadingMore = false;
                    }

                    @Override
                    public void onResponse(ApiResult result, JsonObject jsonObject) {
                        // A non-success response leaves singleParticipant as it was.
                        state.setValue(result);
                        loadingMore = false;
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                // Without a usable token the search is never sent, and only the busy flag is
                // released.
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                state.setValue(result);
                loadingMore = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.NO_NETWORK;
                state.setValue(result);
                loadingMore = false;
            }
        });
    }

    /**
     * Starts a fresh list holding the default account from payeeAccounts, when findDefaultAccount
     * returns one, followed by the add entry. Example: with a default found, participants is
     * [default, add]; without one, it is [add]. singleParticipant is not created here.
     */
    public void initParticipants(ArrayList<PayeeAccount> payeeAccounts) {
        state = new MutableLiveData<>();
        participantList = new MutableLiveData<>();
        participants = new ArrayList<>();
        ReceiverAccount participant = ReceiverAccount.findDefaultAccount(this.getApplication(), payeeAccounts);
        if(participant != null)
            participants.add(participant);

        // Trailing entry that acts as the "add" button in the list
        ReceiverAccount addBtn = new ReceiverAccount("", "");
        addBtn.highlighted = true;
        addBtn.number = AppConstants.otherBanksCode;
        participants.add(addBtn);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(listRequest != null)
            listRequest.cancel();
        if(detailRequest != null)
            detailRequest.cancel();
        // Both calls are cancelled before the repository is disposed, and the repository is not
        // used after this.
        repository.dispose();
    }

    /**
     * Appends a default account and another add entry to the current list without clearing it.
     * Calling it once after initParticipants leaves [default, add, default, add] when a default is
     * found. participants must already exist.
     */
    public void addParticipants(ArrayList<PayeeAccount> payeeAccounts) {
        ReceiverAccount participant = ReceiverAccount.findDefaultAccount(this.getApplication(), payeeAccounts);
        if(participant != null)
            participants.add(participant);
        ReceiverAccount addBtn = new ReceiverAccount("", "");
        addBtn.highlighted = true;
        addBtn.number = AppConstants.otherBanksCode;
        participants.add(addBtn);
    }

    /**
     * Replaces every holder and the list. Only this setup creates singleParticipant, so
     * loadParticipant needs it rather than initParticipants.
     */
    public void initLiveData(){
        state = new MutableLiveData<>();
        participantList = new MutableLiveData<>();
        singleParticipant = new MutableLiveData<>();
        participants = new ArrayList<>();
    }

    public ArrayList<ReceiverAccount> getParticipants() {
        return participants;
    }

    public MutableLiveData<ApiResult> getState() {
        return state;
    }

    public MutableLiveData<ArrayList<ReceiverAccount>> getParticipantList() {
        return participantList;
    }

    public MutableLiveData<ReceiverAccount> getSingleParticipant() {
        return singleParticipant;
    }

    /**
     * Empties participants, seeded default and add entries included. loadingMore and pending
     * requests are left as they are, so the next loadParticipants asks for page 0 only when no
     * load is in flight.
     */
    public void reset() {
        pageIndex = -1;
        participants.clear();
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the last page requested: -1 after reset and before any load, and stepped back after
     * a failed load.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
