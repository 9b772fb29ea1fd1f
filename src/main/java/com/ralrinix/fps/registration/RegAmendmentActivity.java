/*
 * Hosts the registration-amendment login. It builds a RegLoginFragment with amendment parameters
 * and mode 2, passes on the reg type received in the intent, and offers a contact button that
 * opens the dialer. Views are looked up inside hideLoading, which onCreate calls right after
 * setContentView, so the toolbar exists before setSupportActionBar.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

import java.util.HashMap;

public class RegAmendmentActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageButton contactButton;

    private RegLoginFragment regFragment;
    /**
     * Stays empty unless the extras carry a non-null PROFILE_REG_TYPE. For the value to reach the
     * fragment, handleIntentExtras must run before onCreate reaches setRegType.
     */
    private String regType = "";

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        if (extras.containsKey("PROFILE_REG_TYPE") && extras.get("PROFILE_REG_TYPE") != null)
            regType = (String)extras.get("PROFILE_REG_TYPE");
    }

    @Override
    public void hideLoading()
    {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
        contactButton = findViewById(R.id.btnContact);
    }

    @Override
    public void onClick(View view) {

        if (view == contactButton) {
            // ACTION_DIAL only fills the dialer with the hotline string resource; the user still
            // places the call.
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",  getString(R.string.help_hotline_num), null));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_amend);

        // Called here for its view lookups; setSupportActionBar and the click listener below need
        // toolbar and contactButton to be set.
        hideLoading();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        HashMap<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("rc", "amend");
        loginParams.put("kc_idp_hint", "scb");
        // The parameter map and mode 2 set this host apart from the forget-PIN (mode 3) and plain
        // login (mode 1) hosts that use the same fragment.
        regFragment = RegLoginFragment.newInstance(loginParams, 2);
        regFragment.setRegType(regType);
        FragmentUtils.replaceFragment(this, regFragment, R.id.fragmentLayout);

        contactButton.setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

}
