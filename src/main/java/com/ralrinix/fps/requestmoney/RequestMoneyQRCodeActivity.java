package com.ralrinix.fps.requestmoney;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class RequestMoneyQRCodeActivity extends BaseActivity {

    private Toolbar toolbar;
    private RequestMoneyQRCodeFragment fragment;

    private String requestCurrency;
    private String requestAmount;
    private String rawData;

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        // Each extra is copied only when present and non-null. A missing one leaves its field
        // null, and onCreate hands it to the fragment as it is.
        if (extras.containsKey("REQUEST_MONEY_CCY_KEY")
                && extras.get("REQUEST_MONEY_CCY_KEY") != null) {
            requestCurrency = extras.getString("REQUEST_MONEY_CCY_KEY");
        }

        if (extras.containsKey("REQUEST_MONEY_AMOUNT_KEY")
                && extras.get("REQUEST_MONEY_AMOUNT_KEY") != null) {
            requestAmount = extras.getString("REQUEST_MONEY_AMOUNT_KEY");
        }

        if (extras.containsKey("REQUEST_MONEY_QRCODE_RAWDATA_KEY")
                && extras.get("REQUEST_MONEY_QRCODE_RAWDATA_KEY") != null) {
            rawData = extras.getString("REQUEST_MONEY_QRCODE_RAWDATA_KEY");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_money_qrcode);
        // hideLoading is overridden to look up the toolbar, so it must run after setContentView
        // and before setSupportActionBar(toolbar).
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A fragment the system restored (after a rotation, say) is reused: it was made through its
        // empty constructor, so it gets these again. It reads them in onActivityCreated, so they
        // must be set before the replace.
        fragment = savedInstanceState == null ? RequestMoneyQRCodeFragment.newInstance()
                : (RequestMoneyQRCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        fragment.setRawData(rawData);
        fragment.setCurrency(requestCurrency);
        fragment.setAmount(requestAmount);
        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }
}
