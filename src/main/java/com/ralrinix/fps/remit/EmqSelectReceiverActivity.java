/*
 * Hosts the receiver selection fragment for one receiver id, plus an edit button that opens the
 * edit screen for that receiver. The id arrives in the "EMQ_SELECT_RECEIVER_ID" extra, can be
 * replaced through setReceiverId and is given to the fragment in onCreate. The edit screen is
 * started through the fragment so that the fragment receives its result.
 */
package com.ralrinix.fps.remit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqSelectReceiverActivity extends BaseActivity implements
		View.OnClickListener {

	private EmqSelectReceiverFragment receiverFragment;
	private Toolbar toolbar;
	private ImageButton editButton;
	private TextView titleLabel;

	private String receiverId;

	@Override
	public void handleIntentExtras(Bundle b) {
		super.handleIntentExtras(b);

		// Extract the selected receiver id.
		if (b.containsKey("EMQ_SELECT_RECEIVER_ID")
				&& b.get("EMQ_SELECT_RECEIVER_ID") != null) {
			this.receiverId = b.get("EMQ_SELECT_RECEIVER_ID")
					.toString();
		}
	}

	/**
	 * Changes only the id put on the edit intent, because the fragment received its id in onCreate
	 * and is not updated here.
	 */
	public void setReceiverId(String id) {
		this.receiverId = id;
	}

	@Override
	public void hideLoading() {
		super.hideLoading();

		// Find views.
		this.toolbar = findViewById(R.id.toolbar);
		// The edit button's listener is attached only at the end of onCreate.
		this.editButton = findViewById(R.id.btnReceiverEdit);
		this.titleLabel = findViewById(R.id.lblToolbarTitle);
	}

	@Override
	public void onClick(View v) {
		if (v == this.editButton) {

			// Start the edit screen for a result.
			Intent i = new Intent(this, EmqEditReceiverActivity.class);
			// Puts a null id when no extra was found and setReceiverId was not called.
			i.putExtra("EMQ_SELECT_RECEIVER_ID", this.receiverId);
			// Starting from the fragment delivers the result to the fragment's onActivityResult
			// with request code 7003.
			this.receiverFragment.startActivityForResult(i, 7003);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emq_select_receiver);
		hideLoading();

		// Setting the toolbar.
		setSupportActionBar(this.toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Initialize the fragment.
		this.receiverFragment = EmqSelectReceiverFragment.newInstance();

		// Set the receiverId if any.
		if (this.receiverId != null) {
			// Must run before the fragment is added so it has the id from the start.
			this.receiverFragment.setReceiverId(this.receiverId);
		}

		FragmentUtils.replaceFragment(this, this.receiverFragment,
				R.id.fragmentLayout);

		// add the click listener after everything is ready.
		this.editButton.setOnClickListener(this);

	}

}
