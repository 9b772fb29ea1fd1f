/*
 * Backs a friend list screen. loadFriends fetches the server's friend list after a token check and
 * republishes it as Payee entries, and removeFriend sends a delete for one proxy id. Each step
 * reports progress through the shared status holder, and the friend list lives in one ArrayList
 * that both list holders are given. initLiveData must run before either action because it creates
 * the holders, and onCleared cancels the two stored calls and disposes the service.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.Friend;
import com.ralrinix.fps.model.TestCredentials;
import com.ralrinix.fps.model.api.FriendService;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TranbankViewModel extends AndroidViewModel {

    private MutableLiveData<ApiResult> statusLiveData;
    /**
     * friendsLiveData and contactsLiveData are both given the friends list instance, so either
     * holder's value is that same object.
     */
    private MutableLiveData<ArrayList<Payee>> friendsLiveData;
    private MutableLiveData<ArrayList<Payee>> contactsLiveData;
    private FriendService repository = new FriendService(getApplication());

    /**
     * Rebuilt by initLiveData with two TestCredentials entries, the first one highlighted.
     */
    private ArrayList<TestCredentials> accountOptions = new ArrayList<TestCredentials>();
    /**
     * Replaced in place by each successful loadFriends that carries a friendList; getFriends
     * returns this same object.
     */
    private ArrayList<Payee> friends = new ArrayList<>();

    private Call<JsonObject> friendListCall;
    private Call<JsonObject> removeFriendCall;


    public TranbankViewModel(Application application) {
        super(application);
    }


    /**
     * Sends deleteFriend for the given proxy id type and proxy id. On success the current friends
     * list is emitted unchanged to the contacts holder, and no entry is removed from it here.
     */
    public void removeFriend(final String proxyIdType, final String proxyId) {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        // Only onTokenValid sends the delete; a failed refresh or a missing network publishes a
        // fixed status instead.
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                removeFriendCall = repository.deleteFriend(getApplication(), proxyIdType, proxyId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // The contacts holder is set before the status, and only on success.
                        contactsLiveData.setValue(friends);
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

        // The isCanceled check skips calls already cancelled, and both calls are cancelled before
        // the service is disposed.
        if (friendListCall != null && !friendListCall.isCanceled()) {
            friendListCall.cancel();
        }

        if (removeFriendCall != null && !removeFriendCall.isCanceled()) {
            removeFriendCall.cancel();
        }

        repository.dispose();
    }

    /**
     * Must run before loadFriends or removeFriend, which set values on holders created here.
     * Repeating it clears friends and rebuilds accountOptions, so there are exactly two options
     * afterwards.
     */
    public void initLiveData() {
        statusLiveData = new MutableLiveData<>();

        friendsLiveData = new MutableLiveData<>();
        contactsLiveData = new MutableLiveData<>();

        accountOptions.clear();
        friends.clear();

        TestCredentials credentials = new TestCredentials();
        // Only the first option is highlighted; the second keeps the TestCredentials defaults.
        credentials.highlighted = true;
        accountOptions.add(credentials);

        credentials = new TestCredentials();
        accountOptions.add(credentials);
    }

    public ArrayList<Payee> getFriends() {
        return friends;
    }

    public MutableLiveData<ApiResult> getStatus() {
        return statusLiveData;
    }

    public MutableLiveData<ArrayList<Payee>> getFriendsLiveData() {
        return friendsLiveData;
    }

    public MutableLiveData<ArrayList<Payee>> getContactsLiveData() {
        return contactsLiveData;
    }

    public void loadFriends() {
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher. RefreshCallback() {
            @Override
            public void onTokenValid() {
                // The call is stored in friendListCall, so onCleared can cancel it while it is in
                // flight.
                friendListCall = repository.getFriends(getApplication(), new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult result) {
                        statusLiveData.setValue(result);
                    }

                    @Override
                    public void onSuccess(ApiResult result, JsonObject data) {
                        // If friendList is absent or JSON null, friends keeps its previous
                        // entries, and that old list is still published below.
                        if (data.has("friendList") && !data.get("friendList").isJsonNull()) {
                            Type dataType = new TypeToken<List<Friend>>() {}.getType();
                            List<Friend> newFriends = (new Gson()).fromJson(data.get("friendList"), dataType);
                            // The list is replaced rather than appended, so each load mirrors the
                            // full server list. Every entry is wrapped as a Payee with the
                            // flag set to true.
                            friends.clear();
                            for (int i = 0; i < newFriends.size(); i++) {
                                Payee friend = new Payee(newFriends.get(i), true);
                                friends.add(friend);
                            }
                        }
                        statusLiveData.setValue(result);
                        // The list is emitted after the status on every success, even when no new
                        // entries were parsed.
                        friendsLiveData.setValue(friends);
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
}
