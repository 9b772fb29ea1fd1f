/*
 * Drives a paged message list, a single-message fetch and a push-token update through
 * MessageRepository. Each one first passes a token check that either goes on with the request or
 * reports ACCESS_TOKEN_EXPIRE or NO_NETWORK. All three report progress and outcome on one shared
 * state LiveData, and a result carries no marker of which operation produced it. Pages pile up in
 * messages, while messageList gets only the latest page. initLiveData must run before any load,
 * and onCleared cancels whatever requests are still held.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.model.api.MessageRepository;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class MessageCentreViewModel extends AndroidViewModel {

    private MessageRepository repository;
    /**
     * Holds the push-token update call. onCleared cancels it along with the list and message
     * calls.
     */
    private Call<JsonObject> detailRequest;
    private Call<JsonObject> listRequest;
    private Call<JsonObject> messageRequest;
    private MutableLiveData<ApiResult> state;
    private MutableLiveData<ArrayList<Message>> messageList;
    private MutableLiveData<Message> singleMessage;
    /**
     * pageIndex is the last page asked for, -1 before the first, and pageSize asks for 50 messages
     * per request. Example: after reset, loadNextPage requests page 0; a success leaves pageIndex
     * at 0, and the next call requests page 1.
     */
    private int pageIndex = -1, pageSize = 50;
    /**
     * Set while a page load is in flight. loadNextPage returns at once while it is true, so
     * repeated calls send one request.
     */
    private boolean loadingMore = false;
    /**
     * Every page fetched since the last reset, in arrival order. getMessages hands out this same
     * list, so callers see later additions and the clearing done by reset.
     */
    private ArrayList<Message> messages = new ArrayList<>();

    public MessageCentreViewModel(Application application) {
        super(application);
        repository = new MessageRepository(this.getApplication());
    }

    /**
     * No busy flag guards this call, so it can run alongside a page load, and both write to the
     * same state.
     */
    public void loadMessage(int messageId) {
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                messageRequest = repository.getMessage(getApplication(), messageId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

                    @Override
                    public void onStateChanged(ApiResult result) {
                        state.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject jsonObject) {
                        // The message arrives inside a list, and only its first element goes to
                        // singleMessage; an absent, null or empty list leaves it unchanged.
                        if(jsonObject.has("messageList") && !jsonObject.get("messageList").isJsonNull() && jsonObject.getAsJsonArray("messageList").size() > 0) {
                            // The TypeToken captures the generic List<Message> type, so Gson
                            // builds Message objects rather than plain maps.
                            Type type = new TypeToken<List<Message>>() {}.getType();
                            ArrayList<Message> allMessages = new Gson().fromJson(jsonObject.get("messageList"), type);
                            singleMessage.setValue(allMessages.get(0));
                        }

                        state.setValue(result);
                    }

                    @Override
                    public void onResponse(ApiResult result, JsonObject jsonObject) {
                        // A non-success response only updates state, and singleMessage keeps its
                        // earlier value.
                        state.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                // When no usable token is available, the message request is never sent.
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                state.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                state.setValue(apiResult);
            }
        });
    }

    /**
     * Sends the push token once the access token is confirmed usable. The outcome appears only on
     * state, with no other effect here.
     */
    public void updatePushToken(String pushToken) {
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                detailRequest = repository.updatePushToken(getApplication(), pushToken, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

                    @Override
                    public void onStateChanged(ApiResult result) {
                        state.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject jsonObject) {
                        state.setValue(result);
                    }

                    @Override
                    public void onResponse(ApiResult result, JsonObject jsonObject) {
                        state.setValue(result);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                state.setValue(result);
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                state.setValue(apiResult);
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(detailRequest != null)
            detailRequest.cancel();
        if(listRequest != null)
            listRequest.cancel();
        if(messageRequest != null)
            messageRequest.cancel();
    }

    /**
     * Must run before any load or getter use. It replaces every holder and the accumulated list,
     * so observers attached to earlier holders stop receiving updates.
     */
    public void initLiveData(){
        state = new MutableLiveData<>();
        messageList = new MutableLiveData<>();
        singleMessage = new MutableLiveData<>();
        messages = new ArrayList<>();
    }

    public MutableLiveData<ApiResult> getState() {
        return state;
    }

    public MutableLiveData<ArrayList<Message>> getMessageList() {
        return messageList;
    }

    public MutableLiveData<Message> getSingleMessage() {
        return singleMessage;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    /**
     * The next loadNextPage asks for page 0 again, and accumulated messages and a page request in
     * flight are dropped. The holders themselves are kept, so existing observers stay attached.
     */
    public void reset() {
        pageIndex = -1;
        loadingMore = false;
        messages.clear();
        // pageIndex and loadingMore are reset before the in-flight page call is cancelled, so the
        // next loadNextPage is not blocked by the dropped request.
        if(listRequest != null)
            listRequest.cancel();
    }

    public void loadNextPage() {
        if(loadingMore)
            return;
        else
            loadingMore = true;


        // START goes out before the token check, so observers see it even when the check ends in
        // NO_NETWORK.
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // The index advances before the token check and steps back on every failure path, so a
        // retry asks for the same page.
        pageIndex++;

        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                listRequest = repository.getMessageList(getApplication(), pageIndex, pageSize, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

                    // Both onStateChanged and onResponse mean the page did not arrive: state gets
                    // the result, pageIndex steps back and the busy flag clears. Example:
                    // pageIndex 1 becomes 2 for the request, a failure returns it to 1, and the
                    // next call asks for page 2 again.
                    @Override
                    public void onStateChanged(ApiResult result) {
                        state.setValue(result);
                        pageIndex--;
                        loadingMore = false;
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject jsonObject) {
                        // Update the unread-message indicator from the server's count
                        if(jsonObject.has("unreadMsgCnt") && !jsonObject.get("unreadMsgCnt").isJsonNull()){
                            // Any count other than 0 marks unread messages as remaining. An absent
                            // or JSON null count, or no current user, leaves the flag untouched.
                            if(jsonObject.get("unreadMsgCnt").getAsInt() == 0){
                                if(FpsUtils.currentUser !=null)
                                FpsUtils.currentUser.setRemainUnreadMessages(false);
                            }else {
                                if(FpsUtils.currentUser !=null)
                                FpsUtils.currentUser.setRemainUnreadMessages(true);
                            }
                        }
                        // Starts empty, so messageList still gets a list rather than null when the
                        // messageList field is absent or JSON null, and messages gains nothing.
                        ArrayList<Message> allMessages = new ArrayList<>();
                        if(jsonObject.has("messageList") && !jsonObject.get("messageList").isJsonNull()) {
                            Type type = new TypeToken<List<Message>>() {}.getType();
                            allMessages = new Gson().fromJson(jsonObject.get("messageList"), type);
                            messages.addAll(allMessages);
                        }
                        // messageList carries only this page, while the running total lives in
                        // messages. It is set before state, so a state observer can already read
                        // the new page.
                        messageList.setValue(allMessages);
                        state.setValue(result);
                        // The busy flag clears last, and pageIndex keeps the page just loaded, so
                        // the next call moves on.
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
                // Without a usable token no request is sent, and the page index steps back just as
                // after a failed response.
                ApiResult result = new ApiResult();
                result.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                state.setValue(result);
                pageIndex--;
                loadingMore = false;
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                state.setValue(apiResult);
                pageIndex--;
                loadingMore = false;
            }
        });
    }
}
