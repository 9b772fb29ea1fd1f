/*
 * Hosts the confirmation fragment for a receiver taken from the "EMQ_SELECT_RECEIVER" extra.
 * onCreate sets up the toolbar as an action bar with an up button and no title. It then creates
 * the fragment, hands it the receiver if one was found, and places it in the fragment layout.
 */
package com.ralrinix.fps.remit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqConfirmActivity extends BaseActivity {

	private EmqConfirmFragment confirmFragment;
	private Toolbar toolbar;
	private PayeeInfo selectedReceiver;

	@Override
	public void handleIntentExtras(Bundle b) {
		super.handleIntentExtras(b);

		// Extract the selected payee info.
		if (b.containsKey("EMQ_SELECT_RECEIVER")
				&& b.get("EMQ_SELECT_RECEIVER") != null) {
			// The cast requires the extra to be a PayeeInfo.
			this.selectedReceiver = (PayeeInfo) b.get("EMQ_SELECT_RECEIVER");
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
		setContentView(R.layout.activity_emq_confirm);
		// Finds the toolbar, which setSupportActionBar below needs.
		hideLoading();

		// Setting the toolbar.
		setSupportActionBar(this.toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Initialize the fragment.
		this.confirmFragment = EmqConfirmFragment.newInstance();

		// When no receiver extra was found, the fragment is added without one.
		if (this.selectedReceiver != null)
			this.confirmFragment.setReceiver(this.selectedReceiver);

		FragmentUtils.replaceFragment(this, this.confirmFragment,
				R.id.fragmentLayout);

	}

}
