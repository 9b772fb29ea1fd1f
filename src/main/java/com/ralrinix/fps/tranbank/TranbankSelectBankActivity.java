/*
 * Hosts the bank picker with a toolbar search box and forwards search actions to
 * TranbankSelectBankFragment: submitting a non-empty query or tapping the search label runs a
 * search, and clearing the text clears the results. The search field is restyled, capped at the
 * shared search length and passed through the unsafe-character filter.
 */
package com.ralrinix.fps.tranbank;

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

public class TranbankSelectBankActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;

    private TranbankSelectBankFragment fragment;

    private SearchView searchView;
    private TextView searchLabel;

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searchView);
        searchLabel = findViewById(R.id.lblSearch);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lblSearch) {
            fragment.search(searchView.getQuery().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tranbank_select_bank);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fragment = TranbankSelectBankFragment.newInstance();
        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);

        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(getResources().getColor(android.R.color.black));
        searchInput.setHintTextColor(getResources().getColor(R.color.grayTextColor));
        searchInput.addTextChangedListener(TextWatchers.createTextSizeWatcher(searchInput));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        FpsUtils.disableLongClickSelection(searchInput);

        // Both filters run on each edit, and setting them replaces any filters from the layout.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(AppConstants.searchMaxLength), FpsUtils.unsafeCharFilter};
        searchInput.setFilters(filters);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Empty submissions are ignored, and returning false keeps the SearchView's default
            // submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query))
                    fragment.search(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    fragment.clearSearch();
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
