/*
 * Shows a ScanQrFragment in the fragment container under a toolbar that has only an up arrow. It
 * reads no extras.
 */
package com.ralrinix.fps.pay;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class PayScanQRActivity extends BaseActivity {

    private Toolbar toolbar;

    private ScanQrFragment scanQRFragment;

    @Override
    public void hideLoading() {

        super.hideLoading();
        // Bound here because onCreate calls this right after setContentView.
        toolbar = findViewById(R.id.toolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_scan_qr);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A new fragment is created on every onCreate, including when the system recreates the
        // activity from saved state, and it receives no data from here.
        scanQRFragment = ScanQrFragment.newInstance();


        FragmentUtils.replaceFragment(this, scanQRFragment, R.id.fragmentLayout);
    }
}
