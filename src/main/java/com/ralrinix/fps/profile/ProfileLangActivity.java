/*
 * Language settings screen. onCreate records the saved language and shows RegLanguageFragment.
 * When the screen finishes, finish compares the saved language with the recorded one. If they
 * differ, it sends the new region code to the server through a fresh ProfileViewModel before
 * closing.
 */
package com.ralrinix.fps.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.registration.RegLanguageFragment;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.LocaleUtils;

/**
 * Language setting. Hosts RegLanguageFragment, which applies the picked language and finishes
 * this screen; a changed language is then also saved on the server.
 */
public class ProfileLangActivity extends BaseActivity {

    private Toolbar toolbar;
    private RegLanguageFragment languageFragment;

    /**
     * The saved language when the screen opened.
     */
    private String startLanguage;

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_lang);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Read before the fragment is added, so it holds the language in force on opening, not a
        // pick made on this screen.
        startLanguage = LocaleUtils.getSavedLanguage(this);

        languageFragment = RegLanguageFragment.newInstance();
        FragmentUtils.replaceFragment(this, languageFragment, R.id.fragmentLayout);
    }

    @Override
    public void finish() {
        String language = LocaleUtils.getSavedLanguage(this);
        // TextUtils.equals treats two nulls as equal, so no request is sent when nothing was saved
        // before or after.
        if (!TextUtils.equals(language, startLanguage)) {
            // Not tied to this screen, so the request still goes out after it closes.
            ProfileViewModel profileViewModel = new ProfileViewModel(getApplication());
            profileViewModel.initialize();
            // The server gets the region code mapped from the language, not the language string
            // itself.
            profileViewModel.updateLanguage(LocaleUtils.getRegionForLanguage(this, language));
        }
        super.finish();
    }
}
