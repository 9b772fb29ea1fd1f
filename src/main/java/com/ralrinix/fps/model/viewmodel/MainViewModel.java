package com.ralrinix.fps.model.viewmodel;

import a.ad;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.m;

import com.ralrinix.fps.model.api.StartupRepository;
import com.ralrinix.fps.model.event.ApiResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainViewModel extends AndroidViewModel {

    private StartupRepository repository;
    private m<ApiResult> state;
    /**
     * Held so onCleared can cancel the startup call.
     */
    private Call<ad> request;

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
        state = new m<>();
    }

    public m<ApiResult> getState() {
        return state;
    }

    /**
     * START goes to state first. Any Retrofit response then becomes SUCCESS without the body or
     * HTTP status being looked at, and only a failed call becomes FAIL.
     */
    public void loadStartup(){
        state.a(new ApiResult(ApiResult.ResultStatus.START));

        request = repository.loadStartup(this.getApplication(), new Callback<ad>() {

            @Override
            public void onFailure(Call<ad> call, Throwable t) {
                state.a(new ApiResult(ApiResult.ResultStatus.FAIL));
            }

            @Override
            public void onResponse(Call<ad> call, Response<ad> response) {
                state.a(new ApiResult(ApiResult.ResultStatus.SUCCESS));
            }
        });
    }
}
