/*
 * Screen for changing the nickname from the settings. onCreate sets the layout and binds the
 * toolbar through hideLoading. It shows the back arrow with no title and places a new
 * ProfileNickNameFragment, which does the editing, in the fragment container.
 */
package com.ralrinix.fps.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Hosts ProfileNickNameFragment to change the nickname from the settings; back is allowed.
 */
public class ProfileEditNameActivity extends BaseActivity {

    private Toolbar toolbar;
    private ProfileNickNameFragment nickNameFragment;

    /**
     * Binds the toolbar, so it must run after setContentView and before setSupportActionBar, as in
     * onCreate.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_name);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        nickNameFragment = ProfileNickNameFragment.newInstance();
        FragmentUtils.replaceFragment(this, nickNameFragment, R.id.fragmentLayout);
    }
}
