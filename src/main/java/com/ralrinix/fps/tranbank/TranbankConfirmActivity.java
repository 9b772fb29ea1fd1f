/*
 * Shows the transfer confirmation screen. handleIntentExtras reads the request and participant
 * from the intent, and onCreate sets up the toolbar, hands whichever of them were present to a new
 * TranbankConfirmFragment and places it in the container.
 */
package com.ralrinix.fps.tranbank;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class TranbankConfirmActivity extends BaseActivity {
    private Toolbar toolbar;

    private TranbankConfirmFragment fragment;

    private PaymentRequest transfer;

    private ReceiverAccount bank;

    /**
     * Each extra is read only when present, so a missing key leaves its field null, and onCreate
     * then skips the matching fragment setter.
     */
    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        if (extras != null && extras.containsKey(AppConstants.tranbankSendMoneyKey)) {
            transfer = (PaymentRequest) extras.get(AppConstants.tranbankSendMoneyKey);
        }

        if (extras != null && extras.containsKey(AppConstants.tranbankParticipantKey)) {
            bank = (ReceiverAccount) extras.get(AppConstants.tranbankParticipantKey);
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tranbank_confirm);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fragment = TranbankConfirmFragment.newInstance();

        if (transfer != null)
            fragment.setTransferDetail(transfer);

        if (bank != null)
            fragment.setParticipant(bank);

        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);
    }
}
