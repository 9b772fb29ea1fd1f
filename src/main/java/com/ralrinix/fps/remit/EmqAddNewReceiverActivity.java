/*
 * Hosts the fragment for adding a new receiver and passes it the country taken from the
 * "EMQ_SELECTED_COUNTRY" extra. onCreate inflates the layout and finds the toolbar through
 * hideLoading. It then installs the toolbar as an action bar with an up button and no title, and
 * places the fragment in the fragment layout.
 */
package com.ralrinix.fps.remit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqAddNewReceiverActivity extends BaseActivity {

    private EmqNewReceiverFragment newReceiverFragment;
    private Toolbar toolbar;

    private Country selectedCountry;

    @Override
    public void handleIntentExtras(Bundle b) {
        super.handleIntentExtras(b);

        // Extract the selected country.
        if (b.containsKey("EMQ_SELECTED_COUNTRY")
                && b.get("EMQ_SELECTED_COUNTRY") != null) {
            // The extra is cast to Country, so any other type under this key throws
            // ClassCastException.
            this.selectedCountry = (Country) b
                    .get("EMQ_SELECTED_COUNTRY");
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        // Find views.
        this.toolbar = findViewById(R.id.toolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_new_receiver);
        // hideLoading looks up the toolbar, so it must run after setContentView and before
        // setSupportActionBar.
        hideLoading();

        // Setting the toolbar.
        setSupportActionBar(this.toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initialize the fragment.
        this.newReceiverFragment = EmqNewReceiverFragment.newInstance(this.selectedCountry);
        // selectedCountry is still null here when no country extra was stored.
        FragmentUtils.replaceFragment(this, this.newReceiverFragment,
                R.id.fragmentLayout);

    }

}
