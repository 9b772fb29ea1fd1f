/*
 * Hosts the detail screen for one message. The Message arrives as the messageCentre intent extra
 * and is kept in a field. onCreate then hands it to a new MessageCentreDetailFragment, placed in
 * the fragment container under a toolbar with an up arrow and no title.
 */
package com.ralrinix.fps.messagecentre;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

/**
 * Class name: MessageCentreDetailActivity
 * Package: com.ralrinix.fps.messagecentre
 * Function: Message Centre Detail Activity
 */
public class MessageCentreDetailActivity extends BaseActivity {

    // Attributes
    private MessageCentreDetailFragment detailFragment;
    private Message messageCentre;
    private Toolbar toolbar;

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);
        // Both checks must pass: the key has to exist and its value has to be non-null. Otherwise
        // the field keeps its current value, which is null on a fresh activity.
        if (extras.containsKey("messageCentre") && extras.get("messageCentre") != null) {
            this.messageCentre = (Message) extras.get("messageCentre");
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        // The toolbar is only found once this runs after setContentView, so onCreate keeps that
        // order.
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_centre_detail);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The fragment gets whatever messageCentre holds at this point, so the extra must already
        // have been handled.
        detailFragment = MessageCentreDetailFragment.newInstance(this.messageCentre);
        FragmentUtils.replaceFragment(this, detailFragment, R.id.fragmentLayout);
    }
}
