/*
 * Screen for accepting updated terms. onCreate sets the layout and binds the toolbar through
 * hideLoading. It shows the toolbar with no title, up arrow or home icon, then places a new
 * ProfileTermFragment in the container.
 */
package com.ralrinix.fps.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Hosts ProfileTermFragment, shown when the server has newer terms than the accepted ones. The
 * fragment saves the accepted version and closes the screen; there is no back arrow.
 */
public class ProfileTermConditionActivity extends BaseActivity {

    private Toolbar toolbar;
    private ProfileTermFragment termFragment;

    /**
     * Binds the toolbar, so it has to run after setContentView and before setSupportActionBar, as
     * in onCreate.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_term_condition);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        termFragment = ProfileTermFragment.newInstance();
        FragmentUtils.replaceFragment(this, termFragment, R.id.fragmentLayout);
    }
}
