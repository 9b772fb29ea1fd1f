/*
 * Screen where a new user sets a nickname. The back arrow is shown by default, can be turned off
 * by an intent extra read in handleIntentExtras, and is applied in onCreate.
 * ProfileNickNameFragment is then placed in the container.
 */
package com.ralrinix.fps.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Hosts ProfileNickNameFragment for the first nickname of a user. The "GENERAL_TOOLBAR_BACK_CONTROL"
 * extra set to false hides the back arrow.
 */
public class ProfileStartNicknameActivity extends BaseActivity {

    private Toolbar toolbar;
    private ProfileNickNameFragment nickNameFragment;

    /**
     * True by default, so the back arrow stays when the extra is missing.
     */
    private boolean showBack = true;

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        // With the key absent, showBack stays true; Bundle.getBoolean also returns the default
        // true when the key holds a non-boolean value.
        if (extras.containsKey("GENERAL_TOOLBAR_BACK_CONTROL")) {
            showBack = extras.getBoolean("GENERAL_TOOLBAR_BACK_CONTROL", true);
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_start_nickname);

        hideLoading();

        setSupportActionBar(toolbar);
        // Both the up arrow and the home icon follow showBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(showBack);

        nickNameFragment = ProfileNickNameFragment.newInstance();
        FragmentUtils.replaceFragment(this, nickNameFragment, R.id.fragmentLayout);
    }
}
