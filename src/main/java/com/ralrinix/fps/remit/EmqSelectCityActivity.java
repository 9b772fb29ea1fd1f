/*
 * Shows a city list for a given country and state and filters it from a toolbar search box. The
 * country and state come from the "EMQ_SELECTED_COUNTRY" and "EMQ_SELECTED_STATE" extras and go to
 * the EmqSelectStateFragment factory, so they must be read before onCreate builds the fragment.
 * Typing only toggles a search label. Submitting or tapping the label calls filterCities with the
 * current text, and emptying the box calls filterCities with "" and hides the label. All views are
 * found in hideLoading right after setContentView.
 */
package com.ralrinix.fps.remit;

import android.content.res.Resources;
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

public class EmqSelectCityActivity extends BaseActivity implements
        View.OnClickListener {

    private EmqSelectStateFragment cityFragment;
    private SearchView searchView;
    private Toolbar toolbar;
    private TextView searchLabel;

    private String selectedCountry;
    private String selectedState;

    @Override
    public void handleIntentExtras(Bundle b) {
        super.handleIntentExtras(b);

        // Extract the selected country code.
        if (b.containsKey("EMQ_SELECTED_COUNTRY")
                && b.get("EMQ_SELECTED_COUNTRY") != null) {
            // Each extra is read independently, converted with toString and left null when
            // missing.
            this.selectedCountry = b.get("EMQ_SELECTED_COUNTRY")
                    .toString();
        }

        // Extract the selected state name.
        if (b.containsKey("EMQ_SELECTED_STATE")
                && b.get("EMQ_SELECTED_STATE") != null) {
            this.selectedState = b.get("EMQ_SELECTED_STATE").toString();
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        // Find views.
        this.toolbar = findViewById(R.id.toolbar);
        this.searchLabel = findViewById(R.id.lblSearch);
        // searchLabel and searchView must be found here, because onCreate dereferences both.
        this.searchView = findViewById(R.id.searchView);
    }

    @Override
    public void onClick(View v) {
        // The label is shown only while the box has text, so this normally filters a non-empty
        // query.
        if (v.getId() == R.id.lblSearch) {
            this.cityFragment
                    .filterCities(this.searchView.getQuery().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_select_city);
        hideLoading();

        // Setting the toolbar.
        setSupportActionBar(this.toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Setting up the city list fragment.
        this.cityFragment = EmqSelectStateFragment.newInstance(
                this.selectedCountry, this.selectedState);
        // The fragment is built with both values even when either is null.
        FragmentUtils.replaceFragment(this, this.cityFragment,
                R.id.fragmentLayout);

        // Custom search view.
        EditText searchInput = (EditText) this.searchView
                .findViewById(R.id.search_src_text);
        // Styles the search view's internal text field with black text, a gray hint, a 14dp
        // initial size and the size watcher from TextWatchers.
        Resources res = getResources();
        searchInput.setTextColor(res.getColor(android.R.color.black));
        searchInput.setHintTextColor(res.getColor(R.color.grayTextColor));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                14.0F);
        searchInput.addTextChangedListener(TextWatchers
                .createTextSizeWatcher(searchInput));
        FpsUtils.disableLongClickSelection(searchInput);
        // Caps the query at AppConstants.searchMaxLength characters and replaces any filters
        // already on the field.
        searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                AppConstants.searchMaxLength) });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { // query submit
                // A null or an empty query reaches filterCities as "", since TextUtils.isEmpty
                // treats null as empty.
                if (!TextUtils.isEmpty(query)) {

                    cityFragment.filterCities(query);
                } else {
                    cityFragment.filterCities("");
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) { // text change
                // Only an empty box filters immediately, and other edits just show the label and
                // wait for a submit or a tap.
                if (TextUtils.isEmpty(newText)) {
                    cityFragment.filterCities("");
                    EmqSelectCityActivity.this.searchLabel
                            .setVisibility(View.GONE);
                } else {
                    EmqSelectCityActivity.this.searchLabel
                            .setVisibility(View.VISIBLE);
                }

                // Returning false from both callbacks leaves SearchView's own handling in place.
                return false;
            }
        });

        // Add click listener after everything is ready.
        this.searchLabel.setOnClickListener(this);

    }

}
