/*
 * Shows a detail screen by placing a fresh EddaDetailFragment in its container under a toolbar
 * whose action bar shows only an up arrow. A bundle given to handleIntentExtras is stored and
 * passed to the fragment's readArguments before the fragment is attached.
 */
package com.ralrinix.fps.edda;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EDDADetailActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private EddaDetailFragment detailFragment;
    private Bundle savedState;

    @Override
    public void handleIntentExtras(Bundle bundle) {
        super.handleIntentExtras(bundle);
        // Read in onCreate after super.onCreate. If it is still null at that point, the fragment
        // gets no arguments.
        savedState = bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edda_detail);
        // The views are bound inside hideLoading, so this call must come after setContentView and
        // before setSupportActionBar reads toolbar.
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        detailFragment = EddaDetailFragment.newInstance();
        if (null != savedState) {
            detailFragment.readArguments(savedState);
        }
        FragmentUtils.replaceFragment(EDDADetailActivity.this, detailFragment, R.id.fragmentLayout);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.lblToolbarTitle);
    }

}
