/*
 * Shows the registration language choice by placing a RegLanguageFragment into the fragmentLayout
 * container.
 */
package com.ralrinix.fps.registration;

import android.os.Bundle;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class RegLanguageActivity extends BaseActivity {

    private RegLanguageFragment languageFragment;

    @Override
    public void hideLoading()
    {
        super.hideLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set first so that the fragmentLayout container exists when the
        // fragment is put into it.
        setContentView(R.layout.activity_reg_language);

        hideLoading();

        languageFragment = RegLanguageFragment.newInstance();
        FragmentUtils.replaceFragment(this, languageFragment, R.id.fragmentLayout);

    }

}
