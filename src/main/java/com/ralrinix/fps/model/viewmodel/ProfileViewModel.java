/*
 * Loads and updates the signed-in user's profile through ProfileRepository and publishes the
 * results as LiveData. initialize must run before any request, because every method writes to
 * LiveData that initialize creates. Calling initialize again replaces each LiveData, so observers
 * attached earlier stop getting values. Each request posts START and asks the repository to
 * refresh the token if needed, and it sends the call only once the token is valid; a failed
 * refresh or no network becomes ACCESS_TOKEN_EXPIRE or NO_NETWORK. fetchProfile and fetchSettings
 * send the same profile request but keep separate calls and LiveData, and both copy two values
 * into static fields of FpsUtils.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.api.ProfileRepository;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.FpsUtils;

import java.lang.reflect.Type;

import retrofit2.Call;

public class ProfileViewModel extends AndroidViewModel {
    /**
     * Each request kind has its own call handle so onCleared can cancel each one; linkCall holds
     * the nickname update.
     */
    private Call<JsonObject> profileCall;
    private Call<JsonObject> linkCall;
    private Call<JsonObject> settingsCall;
    private MutableLiveData<ApiResult> statusLiveData;
    private MutableLiveData<JsonObject> dataLiveData;
    private MutableLiveData<UserProfile> profileLiveData;
    private MutableLiveData<UserProfile> settingsLiveData;
    private MutableLiveData<Boolean> linkedLiveData;
    /**
     * Created in the constructor, so it exists before initialize runs, unlike the LiveData fields.
     */
    ProfileRepository repository;
    public ProfileViewModel(Application application) {
        super(application);
        repository =new ProfileRepository(getApplication());
    }

    /**
     * Sends the language change. On success it posts the status and then the raw response JSON to
     * dataLiveData.
     */
    public void updateLanguage(String lang){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                repository.updateLanguage( getApplication(),lang, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                        dataLiveData.setValue(data);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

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
    /**
     * Both string flags go to requestProfile unchanged; fetchSettings sends the fixed values "N"
     * and "Y" for the same pair.
     */
    public void fetchProfile(String isUpdateLastLoginTime, String checkIsActiveHkiclAcc){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                profileCall = repository.requestProfile(getApplication(),isUpdateLastLoginTime,checkIsActiveHkiclAcc,new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }
                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        // The status is posted before the profile is parsed, so status observers
                        // run before profileLiveData changes.
                        statusLiveData.setValue(apiResult);
                        // This TypeToken resolves to the plain UserProfile class, and the whole
                        // response object is mapped onto it.
                        Type userProfileType = new TypeToken<UserProfile>(){}.getType();
                        Gson gson=new Gson();
                        UserProfile userProfile=gson.fromJson(data, userProfileType);
                        profileLiveData.setValue(userProfile);
                        // Each static is replaced only by a non-empty value, so a response that
                        // lacks one keeps whatever an earlier response stored. Being static, the
                        // values are shared by every user of FpsUtils in the process.
                        if(!TextUtils.isEmpty(userProfile.getEncryptedMobileNo()))
                            FpsUtils.encryptedMobileNo=userProfile.getEncryptedMobileNo();
                        if(!TextUtils.isEmpty(userProfile.getGenId()))
                            FpsUtils.mobileNoKey=userProfile.getGenId();
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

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
    /**
     * Cancels whichever profile, settings and nickname calls were last started; requests that
     * never started leave their handle null.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        if(profileCall!=null)
            profileCall.cancel();
        if(linkCall!=null)
            linkCall.cancel();
        if(settingsCall!=null)
            settingsCall.cancel();
    }
    /**
     * Saves a nickname. On success it posts true to linkedLiveData, which getNicknameSavedLiveData
     * exposes. false is never posted, so a failure shows only through the status.
     */
    public void updateNickname(String nickname){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                linkCall = repository.updateNickname(getApplication(),nickname,new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                        linkedLiveData.setValue(true);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

            // No request is sent here; only the status reports the failed refresh.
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
    /**
     * statusLiveData starts with no value, so its observers get nothing until the first request
     * posts START.
     */
    public void initialize(){
        statusLiveData =new MutableLiveData<>();
        dataLiveData=new MutableLiveData<>();
        profileLiveData=new MutableLiveData<>();
        linkedLiveData=new MutableLiveData<>();
        settingsLiveData=new MutableLiveData<>();
    }
    public MutableLiveData<ApiResult> getStatusLiveData(){
        return statusLiveData;
    }
    public MutableLiveData<JsonObject> getDataLiveData(){
        return dataLiveData;
    }
    public MutableLiveData<UserProfile> getProfileLiveData(){
        return profileLiveData;
    }
    public MutableLiveData<Boolean> getNicknameSavedLiveData(){
        return linkedLiveData;
    }
    public MutableLiveData<UserProfile> getSettingsLiveData(){
        return settingsLiveData;
    }
    /**
     * Does the same request and parsing as fetchProfile, but with fixed flags, its own call handle
     * and settingsLiveData, so the profile and settings results do not overwrite each other.
     */
    public void fetchSettings(){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                settingsCall = repository.requestProfile(getApplication(),"N","Y",new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }
                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        // As in fetchProfile, the status goes out before the parsed profile.
                        statusLiveData.setValue(apiResult);
                        Type userProfileType = new TypeToken<UserProfile>(){}.getType();
                        Gson gson=new Gson();
                        UserProfile userProfile=gson.fromJson(data, userProfileType);
                        settingsLiveData.setValue(userProfile);
                        // These are the same static updates as in fetchProfile, so whichever of
                        // the two responses arrives last sets the values.
                        if(!TextUtils.isEmpty(userProfile.getEncryptedMobileNo()))
                            FpsUtils.encryptedMobileNo=userProfile.getEncryptedMobileNo();
                        if(!TextUtils.isEmpty(userProfile.getGenId()))
                            FpsUtils.mobileNoKey=userProfile.getGenId();
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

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
}
