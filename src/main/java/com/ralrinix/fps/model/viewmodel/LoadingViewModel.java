/*
 * Runs a token check through TokenRefresher and reports the outcome as a three-valued flag on a
 * LiveData that initLoading must create before checkConnection runs.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.ralrinix.fps.model.api.TokenRefresher;

public class LoadingViewModel extends AndroidViewModel {

    private MutableLiveData<Boolean> loading;
    TokenRefresher checker;

    public LoadingViewModel(Application application) {
        super(application);
        checker = new TokenRefresher(this.getApplication());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    public void initLoading(){
        loading = new MutableLiveData<>();
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * A valid token sets true, a failed refresh sets false and no network sets null, so observers
     * must treat null as a case of its own, not as false.
     */
    public void checkConnection(){
        checker.refreshIfNeeded(new TokenRefresher.RefreshCallback() {

            @Override
            public void onTokenValid() {
                loading.setValue(true);
            }

            @Override
            public void onRefreshFailed() {
                loading.setValue(false);
            }

            @Override
            public void onNoNetwork() {
                loading.setValue(null);
            }
        });
    }
}
