/*
 * Shows the terms page in a TouchWebView and closes the activity on Next. The address comes from
 * the TERM_CONDITION_PATH preference, with a built-in fallback. The page is loaded only when a
 * network is available; otherwise the activity's no-network dialog is shown instead.
 */
package com.ralrinix.fps.remit;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.TouchWebView;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

public class TermConditionFragment extends BaseFragment implements View.OnClickListener, TouchWebView.ScrollEndListener {

    private boolean pageLoaded = false;

    private Button nextButton;
    private TouchWebView webView;

    public static TermConditionFragment newInstance() {
        return new TermConditionFragment();
    }

    @Override
    public void onPageLoaded() {
        // Set from the TouchWebView callback registered through setListener.
        pageLoaded = true;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        webView = getView().findViewById(R.id.wvTerm);
        nextButton = getView().findViewById(R.id.btnNext);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // A transparent background lets the layout behind show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setListener(this);

        String termCondition = PreferencesUtils.getString(getContext(), "TERM_CONDITION_PATH", "https://www.bank.example/tch/main/internet-privacy-policy.jsp");

        if (FpsUtils.isNetworkAvailable(getActivity())) {
            webView.loadUrl(termCondition);
        } else {
            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
        }

        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // Next only finishes the activity; no result is set for the caller.
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_term_condition, container, false);
    }
}
