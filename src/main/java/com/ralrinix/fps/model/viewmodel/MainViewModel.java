/*
 * Issues one startup request through StartupRepository and reduces its outcome to a START, SUCCESS
 * or FAIL ApiResult on a LiveData. initState must run before loadStartup, and onCleared cancels
 * the last request still held.
 */
package com.ralrinix.fps.model.viewmodel;

import okhttp3.ResponseBody;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.ralrinix.fps.model.api.StartupRepository;
import com.ralrinix.fps.model.event.ApiResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainViewModel extends AndroidViewModel {

    private StartupRepository repository;
    private MutableLiveData<ApiResult> state;
    private Call<ResponseBody> request;

    public MainViewModel(Application application) {
        super(application);

        repository = new StartupRepository(this.getApplication());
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

    public void loadStartup(){
        state.setValue(new ApiResult(ApiResult.ResultStatus.START));

        // Retrofit calls onResponse for any HTTP reply, error status codes included, so this path
        // reports SUCCESS without reading the body. Only a transport failure or exception reaches
        // onFailure and reports FAIL.
        request = repository.loadStartup(this.getApplication(), new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                state.setValue(new ApiResult(ApiResult.ResultStatus.FAIL));
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                state.setValue(new ApiResult(ApiResult.ResultStatus.SUCCESS));
            }
        });
    }
}
