/*
 * Hosts the forget-PIN flow in a RegLoginFragment built with forget-PIN parameters and mode 3,
 * plus a contact button that opens the dialer. The toolbar home button and Back both go through
 * showCancelDialog, which finishes the activity only when the user confirms. Views are looked up
 * in hideLoading, which onCreate calls right after setContentView so the toolbar is ready for
 * setSupportActionBar.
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

import java.util.HashMap;

public class RegForgetPINActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageButton contactButton;

    private RegLoginFragment forgetPinFragment;
    private HashMap<String, String> loginParams = null;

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
        setContentView(R.layout.activity_reg_forget_pin);

        // Called here for its view lookups; the toolbar and contact button below depend on them.
        hideLoading();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loginParams = new HashMap<String, String>();
        loginParams.put("rc", "forgetPin");
        loginParams.put("kc_idp_hint", "scb");
        forgetPinFragment = RegLoginFragment.newInstance(loginParams, 3);
        // The reg type is fixed here rather than read from the intent.
        forgetPinFragment.setRegType("PROFILE_REG_TYPE_FORGET_PIN");
        FragmentUtils.replaceFragment(this, forgetPinFragment, R.id.fragmentLayout);

        contactButton.setOnClickListener(this);

    }

    public void showCancelDialog() {
        // Confirm finishes the activity. onCancel has an empty body, so only confirm leaves the
        // screen.
        MessageDialog dialog = new MessageDialog(this,
            getString(R.string.general_dialog_title),
            getString(R.string.reg_alert_cancel_forget),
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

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
        // super is not called, so Back never closes the screen directly; leaving needs
        // confirmation in the dialog.
        showCancelDialog();
    }

}
