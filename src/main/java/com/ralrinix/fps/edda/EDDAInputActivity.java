/*
 * Shows an input screen by placing a fresh EddaInputFragment under an up-arrow toolbar and passing
 * it the bundle kept by handleIntentExtras.
 */
package com.ralrinix.fps.edda;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EDDAInputActivity extends BaseActivity {

    private Toolbar toolbar;
    private EddaInputFragment inputFragment;
    private Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edda_input);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        inputFragment = EddaInputFragment.newInstance();
        // This is called even when savedState is null, which happens when no non-null bundle
        // reached handleIntentExtras before this point.
        inputFragment.setInputArguments(savedState);
        FragmentUtils.replaceFragment(EDDAInputActivity.this, inputFragment, R.id.fragmentLayout);
    }

    @Override
    public void handleIntentExtras(Bundle bundle) {
        // A null bundle leaves any earlier value in place. Unlike the detail screen, this override
        // does not call super.handleIntentExtras.
        if (null != bundle) {
            savedState = bundle;
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }
}
