/*
 * Hosts the PIN login page as a PinLoginFragment. handleIntentExtras stores the send-money flag,
 * login type, transaction id, resource id and title from the launching intent, and onCreate turns
 * them into toolbar settings and passes them on to the fragment. When the forget PIN screen
 * started by the fragment comes back cancelled, a new fragment replaces the old one.
 */
package com.ralrinix.fps.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * A {@link BaseActivity} that hosts the fragment loading the HKICL PIN login page.
 *
 */
public class PINLoginActivity extends BaseActivity {

    /**
     * This flag is also passed to PinLoginFragment.newInstance as useTransactionFlow, so it picks
     * which auth handler the fragment builds.
     */
    private boolean sendMoney = false;

    private int loginType = 0;

    private boolean showBack = false;

    private Toolbar toolbar;

    private TextView titleView;

    private String resourceId = "";

    private String trxId = "";

    private int titleResId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_login_activity);
        // hideLoading is overridden below to look up toolbar and titleView. It must therefore run
        // after setContentView and before setSupportActionBar and showPinLoginFragment use them.
        hideLoading();
        FpsUtils.clearCookies();

        // The back arrow shows in send-money mode or for login type 3. A plain login (sendMoney
        // false) also resets FpsUtils.isLoggedIn to false, whatever the type.
        if (!sendMoney) {
            FpsUtils.isLoggedIn = false;

            // show back button when changing PIN
            if (loginType == 3) {
                showBack = true;
            }
        } else {
            showBack = true;
        }

        // setup toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(showBack);

        showPinLoginFragment();
    }

    /**
     * Display PIN login fragment
     */
    private void showPinLoginFragment() {
        // Every setter runs before the fragment is added, because the fragment reads these values
        // in onActivityCreated and startAuth. A titleResId of 0 means no title, so the fragment
        // and the toolbar title keep their defaults.
        PinLoginFragment fragment = PinLoginFragment.newInstance(sendMoney);
        fragment.setTrxId(trxId);
        fragment.setResourceId(resourceId);
        fragment.setMode(loginType);
        if (titleResId != 0) {
            fragment.setTitleResId(titleResId);
        }
        FragmentUtils.replaceFragment(PINLoginActivity.this, fragment, R.id
                .fragmentLayout);

        if (titleResId != 0) {
            titleView.setText(titleResId);
        }
    }

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        // Each field changes only when its key is present, so a missing extra keeps the default
        // set above.
        if (extras.containsKey("SEND_MONEY_PIN_LOGIN_KEY")) {
            sendMoney = extras.getBoolean("SEND_MONEY_PIN_LOGIN_KEY");
        }

        if (extras.containsKey("PIN_LOGIN_TYPE_KEY")) {
            loginType = extras.getInt("PIN_LOGIN_TYPE_KEY");
        }

        if (extras.containsKey("PIN_LOGIN_TRXID_KEY")) {
            trxId = extras.getString("PIN_LOGIN_TRXID_KEY");
        }

        if (extras.containsKey("PIN_LOGIN_RESOURCE_ID_KEY")) {
            resourceId = extras.getString("PIN_LOGIN_RESOURCE_ID_KEY");
        }

        if (extras.containsKey("PIN_LOIGN_SET_TITLE")) {
            titleResId = extras.getInt("PIN_LOIGN_SET_TITLE");
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        // setup toolbar
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.lblToolbarTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returning from forget PIN: reload the PIN login page
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 104) {
            // 104 is the request code PinLoginFragment uses for forget PIN. A fresh fragment
            // replaces the old one and starts authorization again.
            showPinLoginFragment();
        }
    }
}
