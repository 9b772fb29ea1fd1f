/*
 * Hosts the payment confirmation screen. It reads the chosen payee, the payment request and the
 * chosen payee account from three separate extras and passes all three to a PayDetailFragment,
 * which shows them and submits the payment. Results of activities started from this screen are
 * forwarded to the fragment in the container.
 */
package com.ralrinix.fps.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class PayDetailActivity extends BaseActivity {

    private Toolbar toolbar;

    private PayDetailFragment detailFragment;

    private Payee contact;
    private PaymentRequest sendMoneyInfo;
    private PayeeAccount addressing;

    @Override
    public void handleIntentExtras(Bundle bundle) {

        super.handleIntentExtras(bundle);

        // Each key is read only when it maps to a non-null value, and a missing or null entry
        // leaves its field null.
        if (bundle.containsKey("SELECT_CONTACT_KEY") && bundle.get("SELECT_CONTACT_KEY") != null) {
            contact = (Payee) bundle.get("SELECT_CONTACT_KEY");
        }

        if (bundle.containsKey("SEND_MONEY_DATA_KEY") && bundle.get("SEND_MONEY_DATA_KEY") != null) {
            sendMoneyInfo = (PaymentRequest) bundle.get("SEND_MONEY_DATA_KEY");
        }

        if (bundle.containsKey("SELECT_ADDRESSING_KEY") && bundle.get("SELECT_ADDRESSING_KEY") != null) {
            addressing = (PayeeAccount) bundle.get("SELECT_ADDRESSING_KEY");
        }
    }

    @Override
    public void hideLoading() {

        super.hideLoading();
        // This runs right after setContentView in onCreate, so the toolbar exists by the time
        // setSupportActionBar uses it.
        toolbar = findViewById(R.id.toolbar);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go unchanged to whatever fragment sits in fragmentLayout. This needs a fragment
        // there, because findFragmentById returns null otherwise.
        getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_detail);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A fragment the system restored (after a rotation, say) is reused: it was made through its
        // empty constructor, so it gets these again before its onActivityCreated, which reads them
        // without null checks.
        detailFragment = savedInstanceState == null ? PayDetailFragment.newInstance()
                : (PayDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        detailFragment.setContact(contact);
        detailFragment.setSendMoneyInfo(sendMoneyInfo);
        detailFragment.setAddressing(addressing);

        FragmentUtils.replaceFragment(this, detailFragment, R.id.fragmentLayout);
    }
}
