/*
 * Shows the receiver list fragment together with a toolbar search box. Typing toggles a search
 * label. Submitting a non-empty query or tapping the label calls search on the fragment, and
 * clearing the text calls clearSearch and hides the label. The back key is first offered to the
 * fragment, and the activity closes only when handleBackPress returns true. The add button opens
 * country selection.
 */
package com.ralrinix.fps.remit;

import android.content.Intent;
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

public class EmqListActivity extends BaseActivity implements View.OnClickListener {

	private EmqListFragment listFragment;
	private Toolbar toolbar;
	private SearchView searchView;
	private TextView searchLabel;

	@Override
	public void hideLoading() {
		super.hideLoading();

		// Find views.
		this.toolbar = findViewById(R.id.toolbar);
		this.searchView = findViewById(R.id.searchView);
		this.searchLabel = findViewById(R.id.lblSearch);
	}

	@Override
    public void onBackPressed() {

		// This flag indicated if the Activity can be closed.
		boolean canGoBack = this.listFragment.handleBackPress();

		// When this is false the fragment has handled back itself, and the activity stays open.
		if (canGoBack)
			super.onBackPressed();
	}

	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			Intent i = new Intent(this, EmqSelectCountryActivity.class);
			startActivity(i);
			break;
		case R.id.lblSearch:
			// The label is visible only while the box has text, so this normally searches a
			// non-empty query.
			this.listFragment.search(this.searchView.getQuery().toString());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_emq_list);
		hideLoading();

		// Set the toolbar.
		setSupportActionBar(this.toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		this.listFragment = EmqListFragment.newInstance();
		FragmentUtils.replaceFragment(this, this.listFragment,
				R.id.fragmentLayout);

		EditText searchInput = (EditText) this.searchView
				.findViewById(R.id.search_src_text);
		// Styles the search view's internal text field with black text, a gray hint and a 14dp
		// starting size.
		Resources res = getResources();
		searchInput.setTextColor(res.getColor(android.R.color.black));
		searchInput.setHintTextColor(res.getColor(R.color.grayTextColor));
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				14.0F);
		searchInput.addTextChangedListener(TextWatchers
				.createTextSizeWatcher(searchInput));
		// Gives the fragment direct access to the search field.
		this.listFragment.searchInput = searchInput;
		FpsUtils.disableLongClickSelection(searchInput);
		// Caps the query at AppConstants.searchMaxLength characters, and setFilters replaces any
		// filters the field already had.
		searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				AppConstants.searchMaxLength) });

		this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
            public boolean onQueryTextSubmit(String query) { // query submit
				// An empty submit is ignored here, unlike the country, city and bank screens,
				// which filter with "".
				if (!TextUtils.isEmpty(query)) {
					listFragment.search(query);
				}
				// Returning false lets SearchView run its default submit handling.
				return false;
			}

			@Override
            public boolean onQueryTextChange(String newText) { // change
				// Edits only toggle the label, and the list is searched only on submit or a label
				// tap, but emptying the box resets the search at once.
				if (TextUtils.isEmpty(newText)) {
					listFragment.clearSearch();
					EmqListActivity.this.searchLabel.setVisibility(View.GONE);

				} else {
					EmqListActivity.this.searchLabel
							.setVisibility(View.VISIBLE);
				}

				return false;
			}
		});

		this.searchLabel.setOnClickListener(this);

	}

}
