/*
 * Opens the payment entry screen. It unpacks one AccountSelection extra into a payee, a list of
 * payee accounts, a bank account and an optional earlier payment request, then hands them to a
 * SendMoneyFragment in the fragment container. handleIntentExtras fills the fields and onCreate
 * reads them, so any part missing from the selection stays null.
 */
package com.ralrinix.fps.pay;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.AccountSelection;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

import java.util.ArrayList;

public class PayActivity extends BaseActivity {

    private Toolbar toolbar;

    private Payee contact;
    private ArrayList<PayeeAccount> addressings;
    private ReceiverAccount payOptions;
    private PaymentRequest sendMoneyInfo;
    private AccountSelection sendMoneyData;
    private SendMoneyFragment payFragment;

    @Override
    public void handleIntentExtras(Bundle bundle) {

        super.handleIntentExtras(bundle);

        // Nothing is read unless the key maps to a non-null value, and each part is then copied
        // only when its getter returns non-null, so a partly filled selection leaves the other
        // fields null.
        if (bundle.containsKey("SEND_MONEY_DATA") && bundle.get("SEND_MONEY_DATA") != null) {

            sendMoneyData = (AccountSelection) bundle.get("SEND_MONEY_DATA");
            if (sendMoneyData.getPayee() != null) {
                contact = sendMoneyData.getPayee();
            }

            if (sendMoneyData.getAccounts() != null) {
                addressings = sendMoneyData.getAccounts();
            }

            if (sendMoneyData.getBankAccount() != null) {
                payOptions = sendMoneyData.getBankAccount();
            }

            if (sendMoneyData.getPaymentRequest() != null) {
                sendMoneyInfo = sendMoneyData.getPaymentRequest();
            }
        }
    }

    @Override
    public void hideLoading() {

        super.hideLoading();
        // The toolbar is looked up here because onCreate calls this right after setContentView.
        // Before the layout is set, findViewById would return null and setSupportActionBar would
        // get null.
        toolbar = findViewById(R.id.toolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A fragment the system restored is reused and given its data again (see PayDetailActivity).
        payFragment = savedInstanceState == null ? SendMoneyFragment.newInstance(contact)
                : (SendMoneyFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        // Contact and accounts are passed on both paths, even when null. The bank account and
        // previous payment below are passed only when present, so a null there leaves whatever the
        // fragment already holds.
        payFragment.setContact(contact);
        payFragment.setParticipants(addressings);
        if (payOptions != null) {
            payFragment.setParticipantState(payOptions);
        }

        if (sendMoneyInfo != null) {
            payFragment.setPreviousPayment(sendMoneyInfo);
        }


        FragmentUtils.replaceFragment(this, payFragment, R.id.fragmentLayout);
    }
}
