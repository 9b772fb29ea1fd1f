/*
 * Hosts the plain registration login in a RegLoginFragment built with no parameters and mode 1,
 * with no reg type set, plus a contact button that dials the hotline. Back and the toolbar home
 * button both open a cancel-confirmation dialog that finishes the activity only on confirm. Views
 * are looked up in hideLoading, which onCreate calls right after setContentView so the toolbar and
 * button are set before use.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class RegINBLoginActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageButton contactButton;

    private RegLoginFragment loginFragment;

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
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",  getString(R.string.help_hotline_num), null));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_login_activity);

        // Called for its view lookups; setSupportActionBar and the click listener below need the
        // results.
        hideLoading();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Null parameters and mode 1 set this host apart from the amendment (mode 2) and
        // forget-PIN (mode 3) hosts, and no setRegType call is made here.
        loginFragment = RegLoginFragment.newInstance(null, 1);
        FragmentUtils.replaceFragment(this, loginFragment, R.id.fragmentLayout);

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

    public void showCancelDialog() {
        // Confirm finishes the activity. onCancel has an empty body, so only confirm leaves this
        // screen.
        MessageDialog dialog = new MessageDialog(this,
            getString(R.string.general_dialog_title),
            getString(R.string.reg_alert_cancel_auth),
            "",
            new MessageDialog.DialogActionListener() {
                 @Override
                 public void onConfirm() {
                     finish();
                 }

                 @Override
                 public void onCancel() {

                 }
            },
            true);

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, so items other than home are consumed with no action.
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always goes through the confirmation dialog instead of
        // closing.
        showCancelDialog();
    }
}
