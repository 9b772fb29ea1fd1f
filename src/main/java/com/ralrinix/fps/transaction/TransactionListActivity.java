/*
 * Shows the transaction list screen. It inflates the layout, sets up the toolbar, places a new
 * TransactionListFragment in the fragment layout and then asks for contacts access. Only a grant
 * with request code 5001 switches on the fragment's contact lookup, and a denial changes nothing.
 */
package com.ralrinix.fps.transaction;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.PermissionHelper;

public class TransactionListActivity extends BaseActivity implements PermissionHelper.PermissionCallback {
    private Toolbar toolbar;

    @Override
    public void hideLoading() {
        super.hideLoading();
        // init Basic Setting
        toolbar = findViewById(R.id.toolbar);

    }

    private TransactionListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);
        // hideLoading also finds the toolbar. It must run after setContentView and before
        // setSupportActionBar, or toolbar would be null.
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // listFragment is assigned before the permission request below, so the grant callback can
        // use it.
        listFragment = TransactionListFragment.newInstance();
        FragmentUtils.replaceFragment(this, listFragment, R.id.fragmentLayout);
        permissionHelper = new PermissionHelper();
        permissionHelper.setPermissionCallback(this);
        // Request code 5001 must match the check in onPermissionGranted, or the list never looks
        // up contacts.
        permissionHelper.requestActivityPermission(this, Manifest.permission.READ_CONTACTS, 5001);
    }


    /**
     * Kept as a field so the helper outlives onCreate while the permission result is pending.
     */
    private PermissionHelper permissionHelper;

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 5001) {
            // With contacts access the list looks up its rows' contacts. On denial it does not.
            listFragment.enableContactLookup();
        }
    }


    @Override
    public void onPermissionDenied(int requestCode) {

    }

}
