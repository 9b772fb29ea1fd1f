/*
 * Hosts the personal QR code screen. It inflates a layout that holds a toolbar and makes that
 * toolbar the action bar, with an up arrow and no title. It then puts a new PersonalQRCodeFragment
 * into the fragmentLayout container.
 */
package com.ralrinix.fps.requestmoney;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class PersonalQRCodeActivity extends BaseActivity {

    private Toolbar toolbar;
    private PersonalQRCodeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_qrcode);
        // hideLoading is overridden to look up the toolbar, so it must run after setContentView
        // and before setSupportActionBar(toolbar), or toolbar is still null.
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The fragment takes no arguments. It gets its data itself through the activity-scoped
        // view model, so nothing is passed here.
        fragment = PersonalQRCodeFragment.newInstance();
        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }
}
