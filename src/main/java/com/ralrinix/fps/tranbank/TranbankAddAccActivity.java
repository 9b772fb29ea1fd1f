/*
 * Hosts the add-account transfer screen: it turns the layout's toolbar into an action bar with an
 * up button and no title, then places a new TranbankAddAccFragment, which holds the form, into the
 * fragment container.
 */
package com.ralrinix.fps.tranbank;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class TranbankAddAccActivity extends BaseActivity {
    private Toolbar toolbar;

    private TranbankAddAccFragment fragment;

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tranbank_add);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fragment = TranbankAddAccFragment.newInstance();
        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);
    }
}
