/*
 * Shows a TermConditionFragment under a toolbar with no up arrow, title or home icon; onCreate
 * sets the layout, binds the toolbar through hideLoading and then installs the fragment.
 */
package com.ralrinix.fps.remit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqTermConditionActivity extends BaseActivity {

    private TermConditionFragment termsFragment;
    private Toolbar toolbar;

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_term_condition);
        // Binds the toolbar. It must come after setContentView and before setSupportActionBar, or
        // toolbar would still be null.
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Every onCreate, including a recreation, installs a new fragment instance in
        // fragmentLayout in place of any fragment already there.
        termsFragment = TermConditionFragment.newInstance();
        FragmentUtils.replaceFragment(this, termsFragment, R.id.fragmentLayout);
    }
}
