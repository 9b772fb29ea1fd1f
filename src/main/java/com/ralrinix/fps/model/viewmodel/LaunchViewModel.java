/*
 * Runs a version check through VersionApi, saves the terms, registration-terms and privacy links
 * it returns into preferences, and publishes each stage as an ApiResult on a LiveData. initState
 * must run before fetchLaunchConfig, since the state holder does not exist until then. onCleared
 * cancels the call stored by the latest fetch, so a reply cannot reach a cleared model.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.api.VersionApi;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.PreferencesUtils;

import retrofit2.Call;

public class LaunchViewModel extends AndroidViewModel {

    /**
     * Created only by initState; each call makes a new holder, and observers on an earlier holder
     * stop getting updates.
     */
    private MutableLiveData<ApiResult> state;
    private VersionApi repository;
    /**
     * Only the latest check is kept, and onCleared cancels that one.
     */
    private Call<JsonObject> request;

    public LaunchViewModel(Application application) {
        super(application);
        repository = new VersionApi();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(request != null)
            request.cancel();
    }

    public void initState(){
        state = new MutableLiveData<>();
    }

    public MutableLiveData<ApiResult> getState() {
        return state;
    }

    public void fetchLaunchConfig(){
        // START is published synchronously before the request is issued, so observers see it
        // before any outcome.
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));

        request = repository.checkVersion(this.getApplication(), new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {

            @Override
            public void onStateChanged(ApiResult result) {
                state.setValue(result);
            }

            @Override
            public void onSuccess(ApiResult result, JsonObject jsonObject) {
                // Each of the four keys is saved only when present and non-empty, so a missing key
                // or an empty string writes nothing and the earlier stored value stays. For
                // example, tcLink set to "" leaves TERM_CONDITION_PATH unchanged.
                if(jsonObject.has("tcLink") && !TextUtils.isEmpty(jsonObject.get("tcLink").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_PATH", jsonObject.get("tcLink").getAsString());
                }
                if(jsonObject.has("tcVersion") && !TextUtils.isEmpty(jsonObject.get("tcVersion").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_VERSION_LASTEST", jsonObject.get("tcVersion").getAsString());
                }
                if(jsonObject.has("regTcLink") && !TextUtils.isEmpty(jsonObject.get("regTcLink").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_REG_PATH", jsonObject.get("regTcLink").getAsString());
                }
                if(jsonObject.has("privacyPolicyLink") && !TextUtils.isEmpty(jsonObject.get("privacyPolicyLink").getAsString())){
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_PRIVACY_LINK", jsonObject.get("privacyPolicyLink").getAsString());
                }
                // The whole response rides along in payload, so observers can read fields beyond
                // the four saved here.
                result.payload = jsonObject;
                state.setValue(result);
            }

            @Override
            public void onResponse(ApiResult result, JsonObject jsonObject) {
                // Saves and publishes exactly as onSuccess does, so preferences are updated
                // whichever of the two callbacks ApiResponseCallback calls.
                if(jsonObject.has("tcLink") && !TextUtils.isEmpty(jsonObject.get("tcLink").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_PATH", jsonObject.get("tcLink").getAsString());
                }
                if(jsonObject.has("tcVersion") && !TextUtils.isEmpty(jsonObject.get("tcVersion").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_VERSION_LASTEST", jsonObject.get("tcVersion").getAsString());
                }
                if(jsonObject.has("regTcLink") && !TextUtils.isEmpty(jsonObject.get("regTcLink").getAsString())) {
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_CONDITION_REG_PATH", jsonObject.get("regTcLink").getAsString());
                }
                if(jsonObject.has("privacyPolicyLink") && !TextUtils.isEmpty(jsonObject.get("privacyPolicyLink").getAsString())){
                    PreferencesUtils.saveString(LaunchViewModel.this.getApplication(), "TERM_PRIVACY_LINK", jsonObject.get("privacyPolicyLink").getAsString());
                }
                result.payload = jsonObject;
                state.setValue(result);
            }
        }));
    }
}
