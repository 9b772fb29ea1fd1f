/*
 * Shows the loading layout and waits on a LoadingViewModel shared with the host activity. Once the
 * view exists it initialises the view model, subscribes to its loading result and, 400 ms later,
 * asks it to check the connection. That result decides whether the activity finishes or an access
 * token timeout is shown.
 */
package com.ralrinix.fps.loadingpage;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.viewmodel.LoadingViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

/**
 * A fragment displaying the app loading page.
 *
 */
public class LoadingFragment extends BaseFragment {

    /** Used in the MVVM design for data binding. */
    private LoadingViewModel viewModel;

    /**
     * @return A new instance of this fragment.
     */
    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        return fragment;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // do nothing
    }

    /**
     * Observes the loading result and finishes the activity when done,
     * or reports an access token timeout on failure.
     */
    public void observeFinish(){

        // A true result finishes the host activity. False shows the access token timeout and keeps
        // the activity open. Null finishes the activity only when the host is a BaseActivity, and
        // otherwise does nothing.
        final Observer<Boolean> finishObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loadingResult) {
                if (loadingResult == null) {
                    if (!(getActivity() instanceof BaseActivity)) {
                        return;
                    }

                } else if (!loadingResult) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showAccessTokenTimeout();
                    }
                    return;
                }
                getActivity().finish();
            }
        };
        // The subscription is made after initLoading and before checkConnection is posted, so the
        // observer is in place before the connection check can report.
        viewModel.getLoading().observe(this, finishObserver);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(
     *      android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize view
        onFragmentReady();

        // initialize view model
        viewModel = ViewModelProviders.of(getActivity()).get(LoadingViewModel.class);
        viewModel.initLoading();

        observeFinish();


        // A Handler created without a looper posts to the current thread's looper, here the main
        // thread, so checkConnection runs there after 400 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewModel.checkConnection();
            }
        }, 400L);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);

        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
