/*
 * Hosts a StateSelectFragment for the country code received as EMQ_SELECTED_COUNTRY and filters
 * its list with a toolbar SearchView. onCreate sets the layout, binds the toolbar and search views
 * through hideLoading, adds the fragment, styles the search text field and wires the query
 * listener and the search label. The list is filtered when a query is submitted or the label is
 * tapped, and it is reset when the text is cleared.
 */
package com.ralrinix.fps.remit;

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
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.TextWatchers;

public class EmqSelectStateActivity extends BaseActivity implements View.OnClickListener {

    private StateSelectFragment stateListFragment;
    private Toolbar toolbar;
    private SearchView searchView;
    private TextView searchLabel;
    private String selectedCountry;

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        // Without a non-null extra, selectedCountry stays null and is passed to
        // StateSelectFragment.newInstance as it is.
        if (extras.containsKey("EMQ_SELECTED_COUNTRY") && extras.get("EMQ_SELECTED_COUNTRY") != null) {
            selectedCountry = extras.get("EMQ_SELECTED_COUNTRY").toString();
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        // Must run after setContentView, because findViewById finds nothing before the layout is
        // set. onCreate calls this before setSupportActionBar and before searchView or searchLabel
        // are used.
        toolbar = findViewById(R.id.toolbar);
        searchLabel = findViewById(R.id.lblSearch);
        searchView = findViewById(R.id.searchView);
    }

    @Override
    public void onClick(View view) {
        // Filters with the query currently in the search field; the label only becomes visible
        // while that query is non-empty.
        if (view.getId() == R.id.lblSearch) {
            stateListFragment.filterStates(searchView.getQuery().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_select_state);
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        stateListFragment = StateSelectFragment.newInstance(selectedCountry);
        FragmentUtils.replaceFragment(this, stateListFragment, R.id.fragmentLayout);

        // search_src_text is the id of the SearchView's inner EditText, reached here to set black
        // text, a grey hint, 14dip size, a text watcher and a maximum length of
        // AppConstants.searchMaxLength.
        EditText queryText = searchView.findViewById(R.id.search_src_text);
        queryText.setTextColor(getResources().getColor(android.R.color.black));
        queryText.setHintTextColor(getResources().getColor(R.color.grayTextColor));
        queryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        queryText.addTextChangedListener(TextWatchers.createTextSizeWatcher(queryText));
        FpsUtils.disableLongClickSelection(queryText);
        queryText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.searchMaxLength)});

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty submit filters with "", which gives the same reset as clearing the
                // text. Returning false leaves the SearchView's own submit handling in place.
                if (!TextUtils.isEmpty(s)) {
                    stateListFragment.filterStates(s);
                } else {
                    stateListFragment.filterStates("");
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text resets the list and hides the label. Non-empty text only shows
                // the label; the list is filtered on a label tap or through onQueryTextSubmit().
                if (TextUtils.isEmpty(s)) {
                    stateListFragment.filterStates("");
                    searchLabel.setVisibility(View.GONE);
                } else {
                    searchLabel.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // Label taps go to onClick, which filters using the current query.
        searchLabel.setOnClickListener(this);
    }
}
