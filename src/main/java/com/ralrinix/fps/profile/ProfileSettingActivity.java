/*
 * Profile settings screen. onCreate sets the layout, binds the toolbar through hideLoading, shows
 * the back arrow without a title and puts a new ProfileSettingFragment into the fragment
 * container.
 */
package com.ralrinix.fps.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Hosts ProfileSettingFragment. The fragment starts the reset-PIN screen itself, so its result
 * (6003) comes back to the fragment.
 */
public class ProfileSettingActivity extends BaseActivity {

    private Toolbar toolbar;
    private ProfileSettingFragment settingFragment;

    /**
     * Binds the toolbar that setSupportActionBar needs, so it must run after setContentView, as
     * onCreate does.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        settingFragment = ProfileSettingFragment.newInstance();
        FragmentUtils.replaceFragment(this, settingFragment, R.id.fragmentLayout);
    }
}
