/*
 * Shows the payee picker: a PaySelectContactFragment in the fragment container plus a SearchView
 * in the toolbar whose text field the fragment can reach directly. Submitting a non-empty query or
 * tapping the search label calls search, and clearing the text calls resetSearch. Back presses go
 * to the fragment first, and the scan-to-pay button opens PayScanQRActivity.
 */
package com.ralrinix.fps.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.TextWatchers;

public class PaySelectContactActivity extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;

    private SearchView searchView;
    private TextView searchLabel;

    private PaySelectContactFragment contactFragment;

    @Override
    public void hideLoading() {

        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        // The three views are bound here, right after setContentView in onCreate. onBackPressed
        // and onClick also rely on contactFragment, which is set later in onCreate.
        searchView = findViewById(R.id.searchView);
        searchLabel = findViewById(R.id.lblSearch);
    }

    @Override
    public void onBackPressed() {
        // Back only leaves when handleBackPress returns true. Otherwise the press is
        // swallowed.
        if (contactFragment.handleBackPress()) {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnScanToPay: {
                // Opens the QR scanner without passing any extras.
                startActivity(new Intent(PaySelectContactActivity.this, PayScanQRActivity.class));
                break;
            }
            case R.id.lblSearch: {
                contactFragment.search(searchView.getQuery().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_select_contact);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);



        // A new fragment is created on every onCreate, including after the system restores the
        // activity.
        contactFragment = PaySelectContactFragment.newInstance();

        FragmentUtils.replaceFragment(this, contactFragment, R.id.fragmentLayout);

        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(getResources().getColor(android.R.color.black));
        searchInput.setHintTextColor(getResources().getColor(R.color.grayTextColor));
        searchInput.addTextChangedListener(TextWatchers.createTextSizeWatcher(searchInput));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        // This sets only a length limit of AppConstants.contactSearchMaxLength characters. Unlike the
        // bank search, there is no character filter.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.contactSearchMaxLength)});

        // Gives the fragment a direct reference to the query field, so it can work with the field
        // itself. It must come after searchInput is found above.
        contactFragment.searchInput = searchInput;
        FpsUtils.disableLongClickSelection(searchInput);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored, and returning false keeps the SearchView's
                // default submit handling.
                if (!TextUtils.isEmpty(query)) {
                    contactFragment.search(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // An empty query calls resetSearch on the fragment instead of search and hides the
                // search label until text is typed again.
                if (TextUtils.isEmpty(newText)) {
                    contactFragment.resetSearch();
                    searchLabel.setVisibility(View.GONE);
                } else {
                    searchLabel.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });

        searchLabel.setOnClickListener(this);
    }
}
