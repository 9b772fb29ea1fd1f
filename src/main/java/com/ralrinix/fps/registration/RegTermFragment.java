/*
 * Shows the registration terms in a web view and lets the user continue to login only after
 * accepting them. The accept checkbox will not stay checked until the web view has reported a
 * scroll to the end, and pressing next while it is unchecked shows an error dialog instead. On
 * acceptance the stored latest terms version is saved as the accepted version, the login activity
 * is started and the hosting activity is finished. onActivityCreated calls onFragmentReady to look
 * up the views before it wires the listeners.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.custom.TouchWebView;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

public class RegTermFragment extends BaseFragment implements View.OnClickListener, TouchWebView.ScrollEndListener {

	private Button nextButton;
	private CheckBox acceptCheckBox;
	private TouchWebView webView;

	// Set once the terms have been scrolled to the end.
	private boolean reachedEnd = false;

	public static RegTermFragment newInstance() {
		RegTermFragment regCountryFragment = new RegTermFragment();
		return regCountryFragment;
	}

	private void proceedToLogin() {

		// The box can only be checked once reachedEnd is true, because the checked-change listener
		// unchecks it otherwise.
		if (this.acceptCheckBox.isChecked()) {
			
			// Falls back to "1" when no latest version has been stored.
			String latestTermVersion = PreferencesUtils
					.getString(this.getContext(),
							"TERM_CONDITION_VERSION_LASTEST",
							"1");
			
			PreferencesUtils.saveString(this.getContext(),
					"TERM_CONDITION_VERSION",
					latestTermVersion);
			
			Intent intent = new Intent(this.getActivity(), RegINBLoginActivity.class);
			startActivity(intent);
			// Finishing the hosting activity removes it from the back stack, so pressing back from
			// login does not return to the terms.
			this.getActivity().finish();
		} else {
			new MessageDialog(getActivity(), getString(R.string.error_reg_accept_tc)).show();			
		}

	}

	@Override
	public void onScrolledToEnd() {
		reachedEnd = true;
	}

	@Override
	public void onFragmentReady() {
		super.onFragmentReady();

		this.webView = getView().findViewById(R.id.wvTerm);
		this.nextButton = getView().findViewById(R.id.btnNext);
		this.acceptCheckBox = getView().findViewById(
				R.id.cbAcceptTerm);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views must be found first, because every line below dereferences webView, nextButton
		// or acceptCheckBox.
		onFragmentReady();

		// Activate webView and set the callback.
		this.webView.setBackgroundColor(0x00000000);
		this.webView.setListener(this);

		// Load term as a webpage.
		String termRegPath = PreferencesUtils
				.getString(this.getContext(),
						"TERM_CONDITION_REG_PATH",
						"https://www.bank.example/tch/main/internet-privacy-policy.jsp");
		// Without a network the page is not loaded and the no-network dialog is shown instead.
		if(FpsUtils.isNetworkAvailable(this.getContext()))
		    this.webView.loadUrl(termRegPath);
		else
			((BaseActivity) getActivity()).showNoNetworkDialog(false);

		this.nextButton.setOnClickListener(this);
		this.acceptCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking here fires this listener again with isChecked false, which
						// falls through, so there is no loop.
						if (isChecked && !reachedEnd) {
							acceptCheckBox.setChecked(false);
							MessageDialog dialog = new MessageDialog(
									getActivity(),
									getString(R.string.error_reg_read_tc));
							dialog.show();
						}
					}
				});
		LocaleUtils.setLanguage(getActivity(), LocaleUtils.getSavedLanguage(getContext()));
	}

	@Override
	public void onClick(View v) {
		if (v == this.nextButton) {
			proceedToLogin();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reg_term, container,
				false);
		return rootView;
	}
}
