/*
 * Hosts the message list screen. It inflates a layout holding a toolbar and a fragment container,
 * makes the toolbar the action bar with an up arrow and no title, and places a new
 * MessageCentreListFragment into the container.
 */
package com.ralrinix.fps.messagecentre;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Class name: MessageCentreActivity
 * Package: com.ralrinix.fps.messagecentre
 * Function: Message Centre Activity
 */
public class MessageCentreActivity extends BaseActivity {

    // Attributes
    private MessageCentreListFragment listFragment;
    private Toolbar toolbar;

    @Override
    public void hideLoading() {
        super.hideLoading();
        // The toolbar is looked up here, so onCreate must call hideLoading after setContentView
        // and before setSupportActionBar; otherwise the action bar is given a null toolbar.
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_centre);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listFragment = MessageCentreListFragment.newInstance();
        FragmentUtils.replaceFragment(this, listFragment, R.id.fragmentLayout);
    }
}
