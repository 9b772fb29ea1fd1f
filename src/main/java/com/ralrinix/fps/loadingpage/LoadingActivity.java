/*
 * Hosts the loading page: it sets its layout, hides the base loading indicator and puts a new
 * LoadingFragment into fragmentLayout, which does the rest. showNotificationDialog is overridden
 * to do nothing here.
 */
package com.ralrinix.fps.loadingpage;

import android.os.Bundle;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * An {@link android.app.Activity} used as a loading page.
 *
 */
public class LoadingActivity extends BaseActivity {

    private LoadingFragment loadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        hideLoading();

        loadingFragment = LoadingFragment.newInstance();
        FragmentUtils.replaceFragment(this, loadingFragment, R.id.fragmentLayout);
    }

    @Override
    public void showNotificationDialog() {
    }
}
