/*
 * Shows the detail screen for one transaction. It reads a Transaction from the launch extras, sets
 * up the toolbar, and puts a new TransactionDetailFragment holding that record into the fragment
 * layout. The fragment then loads the full detail and calls setToolbarTitle to name the screen
 * after the transaction type.
 */
package com.ralrinix.fps.transaction;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class TransactionDetailActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private Transaction transactionRecord;

    @Override
    public void handleIntentExtras(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("INTENT_TRAN_RECORD")) {
                // If the extras are null or lack this key, transactionRecord stays null. The
                // fragment then gets no record and shows its own error dialog.
                transactionRecord = (Transaction) extras.get("INTENT_TRAN_RECORD");
            }
        }
    }

    public void setToolbarTitle(int titleRes) {
        // Called by the fragment while binding. titleView is only set once hideLoading has run, so
        // calls before onCreate's hideLoading would fail.
        titleView.setText(titleRes);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        // init Basic Setting
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.lblToolbarTitle);
    }

    private TransactionDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran_detail);
        // hideLoading also looks up the toolbar and title views. It must follow setContentView and
        // come before setSupportActionBar, or toolbar would be null.
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        detailFragment = TransactionDetailFragment.newInstance();
        if (transactionRecord != null) {
            detailFragment.setRecord(transactionRecord);
        }
        FragmentUtils.replaceFragment(this, detailFragment, R.id.fragmentLayout);
    }
}
