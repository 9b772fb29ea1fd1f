/*
 * Shows a searchable list of a payee's accounts to choose from. It reads the payee and a list of
 * PayeeAccount entries from extras, gives both to a SelectBankFragment, and wires the toolbar's
 * SearchView to that fragment. Submitting a non-empty query or tapping the search label runs
 * bankFragment.search, and clearing the text calls clearSearch. The search label is visible only
 * while the query is non-empty.
 */
package com.ralrinix.fps.pay;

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
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.TextWatchers;

import java.util.ArrayList;

public class PaySelectBankActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private SearchView searchView;
    private TextView searchLabel;

    private SelectBankFragment bankFragment;

    private Payee contact;
    private ArrayList<PayeeAccount> addressings;

    @Override
    public void handleIntentExtras(Bundle bundle) {

        super.handleIntentExtras(bundle);

        if (bundle.containsKey("SEND_MONEY_DATA_ADDRESSING_KEY") && bundle.get("SEND_MONEY_DATA_ADDRESSING_KEY") != null) {
            // An absent or null entry leaves the field null, and it is passed to the fragment as
            // is.
            addressings = (ArrayList<PayeeAccount>) bundle.get("SEND_MONEY_DATA_ADDRESSING_KEY");
        }

        if (bundle.containsKey("SELECT_CONTACT_KEY") && bundle.get("SELECT_CONTACT_KEY") != null) {
            this.contact = (Payee) bundle.get("SELECT_CONTACT_KEY");
        }
    }

    @Override
    public void hideLoading() {

        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        // All three views are looked up here. onCreate calls this right after setContentView and
        // uses searchView and searchLabel further down, so it must run after the layout is set.
        searchView = findViewById(R.id.searchView);
        searchLabel = findViewById(R.id.lblSearch);
    }

    @Override
    public void onClick(View view) {
        // Only the search label is routed here. It searches with the SearchView's current text as
        // is, unlike the submit path, which skips empty queries; the label is hidden while the
        // text is empty.
        switch (view.getId()) {

            case R.id.lblSearch: {
                bankFragment.search(searchView.getQuery().toString());
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_select_bank);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A fragment the system restored is reused and given its data again (see PayDetailActivity).
        bankFragment = savedInstanceState == null ? SelectBankFragment.newInstance()
                : (SelectBankFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        bankFragment.setAddressings(addressings);
        bankFragment.setContact(contact);

        FragmentUtils.replaceFragment(this, bankFragment, R.id.fragmentLayout);

        // search_src_text is the text field inside the support SearchView. It gets black text, a
        // grey hint and a 14dp size, and long-click selection is turned off.
        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(getResources().getColor(android.R.color.black));
        searchInput.setHintTextColor(getResources().getColor(R.color.grayTextColor));
        searchInput.addTextChangedListener(TextWatchers.createTextSizeWatcher(searchInput));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        FpsUtils.disableLongClickSelection(searchInput);

        // setFilters replaces any existing filters. Input is capped at AppConstants.searchMaxLength
        // characters and also passes through unsafeCharFilter.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.searchMaxLength), FpsUtils.unsafeCharFilter});

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are skipped. Returning false leaves the SearchView's default
                // submit handling in place.
                if (!TextUtils.isEmpty(query)) {
                    bankFragment.search(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Emptying the field restores the unfiltered list through clearSearch and hides
                // the label, so the label shows only while there is text to search.
                if (TextUtils.isEmpty(newText)) {
                    bankFragment.clearSearch();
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
