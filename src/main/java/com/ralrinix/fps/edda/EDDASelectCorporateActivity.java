/*
 * Lets the user search within an EddaListFragment placed in the container, using a SearchView and
 * a separate search label. onCreate styles the SearchView's inner text field, caps its input and
 * wires the query events. Submitting runs a search. Clearing the text runs an empty search and
 * hides the label. Typing only shows the label, and tapping the label searches with the current
 * query. Every view reference comes from hideLoading, so each one is null until it runs.
 */
package com.ralrinix.fps.edda;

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

public class EDDASelectCorporateActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private SearchView searchView;
    private EddaListFragment corporateFragment;
    private TextView searchLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edda_select_corporate);
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        corporateFragment = EddaListFragment.newInstance();
        FragmentUtils.replaceFragment(this, corporateFragment, R.id.fragmentLayout);

        // search_src_text is the support SearchView's inner EditText, so the styling and filters
        // below apply to the text the user actually types.
        EditText searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(getResources().getColor(android.R.color.black));
        searchTextView.setHintTextColor(getResources().getColor(R.color.grayTextColor));
        searchTextView.addTextChangedListener(TextWatchers.createTextSizeWatcher(searchTextView));
        // Sets a fixed 14sp size after the watcher is attached, so the watcher sees later edits
        // but not this initial size.
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        FpsUtils.disableLongClickSelection(searchTextView);
        // setFilters replaces earlier filters, so the length cap and the unsafe-character filter
        // must go in one array. Input is capped at AppConstants.searchMaxLength characters.
        searchTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(AppConstants.searchMaxLength), FpsUtils.unsafeCharFilter});
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both branches pass a string on, using an empty string for a null or empty query,
                // so search never receives null.
                if (!TextUtils.isEmpty(query)) {
                    corporateFragment.search(query);
                } else {
                    corporateFragment.search("");
                }
                // Returning false leaves the SearchView free to run its default submit handling
                // after this listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not search. It only reveals the label, and the user then taps
                // the label or submits. Clearing the field resets the list with an empty search
                // and hides the label.
                if (TextUtils.isEmpty(newText)) {
                    corporateFragment.search("");
                    searchLabel.setVisibility(View.GONE);
                } else {
                    searchLabel.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        searchLabel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matched by id. getQuery returns the text as typed, which may be empty.
        if (v.getId() == R.id.lblSearch) {
            corporateFragment.search(searchView.getQuery().toString());
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        searchLabel = findViewById(R.id.lblSearch);
        searchView = findViewById(R.id.searchView);
    }

}
