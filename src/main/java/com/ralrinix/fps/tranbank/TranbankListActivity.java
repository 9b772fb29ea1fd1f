/*
 * Hosts the saved-payee list with a toolbar search box. The activity styles and limits the
 * SearchView's inner text field, shares that field with TranbankListFragment, and forwards search
 * actions to the fragment: submitting or tapping the search label runs a search, and clearing the
 * text clears it. The search label is shown only while the query is non-empty.
 */
package com.ralrinix.fps.tranbank;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.TextWatchers;

public class TranbankListActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;

    private TranbankListFragment fragment;

    private SearchView searchView;
    private TextView searchLabel;

    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searchView);
        searchLabel = findViewById(R.id.lblSearch);
    }

    /**
     * Resets the box from outside the query listener; the label is hidden here as well, matching
     * what the listener does on empty text.
     */
    public void clearSearch() {
        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setText("");
        searchLabel.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd:
                Intent intent = new Intent(this, TranbankAddAccActivity.class);
                startActivity(intent);
                break;

            case R.id.lblSearch:
                fragment.search(searchView.getQuery().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tranbank_list);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fragment = TranbankListFragment.newInstance();
        FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);

        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        searchInput.setHintTextColor(ContextCompat.getColor(this, R.color.grayTextColor));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchInput.addTextChangedListener(TextWatchers.createTextSizeWatcher(searchInput));

        // The fragment reads the search field through this reference.
        fragment.searchInput = searchInput;

        FpsUtils.disableLongClickSelection(searchInput);

        // This single 140-character filter replaces any filters already on the field.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(140)};
        searchInput.setFilters(filters);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Empty submissions are ignored; returning false leaves the SearchView's default
            // submit handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query))
                    fragment.search(query);

                return false;
            }

            // Typing never searches by itself: empty text clears the fragment's results and hides
            // the label, and any other text shows the label.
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
