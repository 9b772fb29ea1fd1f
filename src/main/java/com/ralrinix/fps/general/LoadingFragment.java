/*
 * Clears the stored session once its activity exists, then finishes that activity and ends the
 * process, so its inflated layout is seen only briefly if at all.
 */
package com.ralrinix.fps.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the exit so the session is cleared while the activity context is still
        // valid; nothing after System.exit executes.
        FpsUtils.clearSession(getActivity());

        onFragmentReady();
        getActivity().finish();
        System.exit(0);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }
}
