/*
 * Hosts the remark fragment for a selected receiver. Two optional extras are read: a PayeeInfo
 * under "EMQ_SELECT_RECEIVER" and an id under "EMQ_SELECT_RECEIVER_ID". onCreate sets up the
 * toolbar as the action bar with an up button. It then passes whichever of the two values were
 * found to the fragment before adding it.
 */
package com.ralrinix.fps.remit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqRemarkActivity extends BaseActivity {

	private EmqRemarkFragment remarkFragment;
	private Toolbar toolbar;
	private PayeeInfo selectedReceiver;
	private String receiverId;

	@Override
	public void handleIntentExtras(Bundle b) {
		super.handleIntentExtras(b);

		// Extract the selected payee info.
		if (b.containsKey("EMQ_SELECT_RECEIVER")
				&& b.get("EMQ_SELECT_RECEIVER") != null) {
			// The cast requires a PayeeInfo under this key.
			this.selectedReceiver = (PayeeInfo) b.get("EMQ_SELECT_RECEIVER");
		}
		
		// Extract the selected payee id.
		if (b.containsKey("EMQ_SELECT_RECEIVER_ID")
				&& b.get("EMQ_SELECT_RECEIVER_ID") != null) {
			// Each extra is read on its own, so either one may be present without the other.
			this.receiverId = b.get("EMQ_SELECT_RECEIVER_ID").toString();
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
		setContentView(R.layout.activity_emq_remark);
		// Finds the toolbar that setSupportActionBar needs.
		hideLoading();

		// Set the toolbar.
		setSupportActionBar(this.toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Setup EmqRemarkFragment.
		this.remarkFragment = EmqRemarkFragment.newInstance();
		
		// Set the selected receiver to the fragment.
		if (this.selectedReceiver != null)
			this.remarkFragment.setReceiver(this.selectedReceiver);
		
		// Pass the receiver id if any.
		if (this.receiverId != null)
			this.remarkFragment.setReceiverId(this.receiverId);
		
		// The receiver and id must be set before the fragment is added so it has them from the
		// start.
		FragmentUtils.replaceFragment(this, this.remarkFragment,
				R.id.fragmentLayout);

	}

}
