/*
 * Closes the app: it shows the loading layout with a LoadingFragment that clears the session, and
 * on start it finishes itself and ends the process with System.exit.
 */
package com.ralrinix.fps.general;

import android.os.Bundle;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class GeneralFinishAppActivity extends BaseActivity {

    private LoadingFragment loadingFragment;

    /**
     * The body is empty, so a call to it on this screen does nothing.
     */
    @Override
    public void showNotificationDialog() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        hideLoading();

        loadingFragment = LoadingFragment.newInstance();
        FragmentUtils.replaceFragment(this, loadingFragment, R.id.fragmentLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Terminate the whole process as soon as the activity starts
        finish();
        System.exit(0);
    }
}
