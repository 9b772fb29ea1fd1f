/*
 * Shows the terms page in a web view and records the user's acceptance. The checkbox cannot stay
 * ticked until the web view reports the page loaded through onPageLoaded, which sets termLoaded.
 * Pressing next calls submit. If the box is ticked, submit copies the latest terms version from
 * preferences into the accepted-version key and closes the host activity; otherwise it shows an
 * error dialog.
 */
package com.ralrinix.fps.profile;

import android.graphics.Color;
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
import com.ralrinix.fps.utils.PreferencesUtils;

public class ProfileTermFragment extends BaseFragment implements View.OnClickListener, TouchWebView.ScrollEndListener {

    private CheckBox acceptCheckBox;
    private TouchWebView termWebView;
    private Button nextButton;

    /**
     * False until the web view calls onPageLoaded; while it is false, the checkbox listener
     * reverts any tick.
     */
    private boolean termLoaded = false;

    public static ProfileTermFragment newInstance() {
        return new ProfileTermFragment();
    }

    private void submit() {
        if (acceptCheckBox.isChecked()) {

            // Defaults to "1" when no latest version is stored, so acceptance then records version
            // "1".
            String latestTermVersion = PreferencesUtils.getString(getContext(), "TERM_CONDITION_VERSION_LASTEST", "1");
            PreferencesUtils.saveString(getContext(), "TERM_CONDITION_VERSION", latestTermVersion);

            getActivity().finish();

        } else {
            new MessageDialog(getActivity(), getString(R.string.error_reg_accept_tc)).show();
        }
    }


    @Override
    public void onPageLoaded() {
        // allow accept
        termLoaded = true;
    }

    @Override
    public void onFragmentReady() {

        super.onFragmentReady();

        termWebView = getView().findViewById(R.id.wvTerm);
        nextButton = getView().findViewById(R.id.btnNext);
        acceptCheckBox = getView().findViewById(R.id.cbAcceptTerm);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        termWebView.setBackgroundColor(Color.TRANSPARENT);
        termWebView.setListener(this);

        // The saved path is used when one exists; the constant applies only when none is stored.
        String url = PreferencesUtils.getString(getContext(), "TERM_CONDITION_REG_PATH", "https://www.bank.example/tch/main/internet-privacy-policy.jsp");
        // With no network the page is never requested, so termLoaded stays false and the box
        // cannot be ticked on this screen.
        if (FpsUtils.isNetworkAvailable(getActivity())) {
            termWebView.loadUrl(url);
        } else {
            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
        }

        nextButton.setOnClickListener(this);

        acceptCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecks the box and explains why whenever it is ticked before the page has
                // loaded.
                if (termLoaded == false && isChecked) {
                    // Unticking fires this listener again with isChecked false, which the
                    // condition ignores, so there is no loop.
                    acceptCheckBox.setChecked(false);

                    MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_reg_read_tc));
                    dialog.show();

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            submit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_term_condition, container, false);
    }
}
