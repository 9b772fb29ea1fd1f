/*
 * Shows a list screen: a fresh EddaHomeFragment goes in the container under an up-arrow toolbar,
 * and an add button opens EDDASelectCorporateActivity. The toolbar and the button are looked up in
 * the overridden hideLoading, which onCreate calls after setContentView. The button's listener is
 * set only after that lookup.
 */
package com.ralrinix.fps.edda;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EDDAHoneActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EddaHomeFragment homeFragment;
    private ImageButton addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edda_home);
        hideLoading();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        homeFragment = EddaHomeFragment.newInstance();
        FragmentUtils.replaceFragment(EDDAHoneActivity.this, homeFragment, R.id.fragmentLayout);
        // addButton is non-null here only because hideLoading ran above after the layout was set.
        addButton.setOnClickListener(this);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        addButton = findViewById(R.id.btnAddeDDa);
    }

    @Override
    public void onClick(View v) {
        // The view is compared by reference with the bound button, so any other view passed here
        // does nothing.
        if (v == addButton) {
            Intent intent = new Intent(this, EDDASelectCorporateActivity.class);
            startActivity(intent);
        }
    }
}
