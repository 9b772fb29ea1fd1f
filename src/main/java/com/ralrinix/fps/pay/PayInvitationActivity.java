/*
 * Shows the invitation screen for one payee. It reads a Payee from the SELECT_CONTACT_KEY extra
 * and hands it to a PayInvitationFragment in the fragment container, under a toolbar that shows
 * the up arrow and no title.
 */
package com.ralrinix.fps.pay;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class PayInvitationActivity extends BaseActivity {

    private Toolbar toolbar;

    private PayInvitationFragment invitationFragment;

    private Payee contact;

    @Override
    public void handleIntentExtras(Bundle bundle) {

        super.handleIntentExtras(bundle);

        if (bundle.containsKey("SELECT_CONTACT_KEY") && bundle.get("SELECT_CONTACT_KEY") != null) {
            contact = (Payee) bundle.get("SELECT_CONTACT_KEY");
        }
    }

    @Override
    public void hideLoading() {

        super.hideLoading();
        // This runs right after onCreate sets the layout, so the toolbar is non-null by the time
        // setSupportActionBar receives it.
        toolbar = findViewById(R.id.toolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_invitation);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // contact is null when the extra was absent or null.
        // A fragment the system restored is reused and given the contact again (see
        // PayDetailActivity).
        invitationFragment = savedInstanceState == null ? PayInvitationFragment.newInstance(contact)
                : (PayInvitationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        // setContact runs on both paths, so a newly made fragment gets the contact twice: once
        // through newInstance and once here.
        invitationFragment.setContact(contact);

        FragmentUtils.replaceFragment(this, invitationFragment, R.id.fragmentLayout);
    }
}
