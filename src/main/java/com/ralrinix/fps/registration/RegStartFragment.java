/*
 * First registration screen, which shows the current language, the app name and a version label,
 * and opens either the language picker or the terms screen. onActivityCreated looks up the views
 * through onFragmentReady and wires the clicks. refresh rewrites all four labels from string
 * resources, so they follow whatever locale is active when it runs.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseFragment;

public class RegStartFragment extends BaseFragment implements View.OnClickListener {

    private View languageLayout;
    private TextView languageLabel;
    private Button nextButton;

    private TextView versionLabel;
    private TextView appNameLabel;

    public static RegStartFragment newInstance() {
        RegStartFragment fragment = new RegStartFragment();
        return fragment;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        languageLayout = getView().findViewById(R.id.languageLayout);
        languageLabel = getView().findViewById(R.id.lblLanguage);
        nextButton = getView().findViewById(R.id.btnNext);
        versionLabel = getView().findViewById(R.id.lblVersion);
        appNameLabel = getView().findViewById(R.id.lblAppName);
    }

    @Override
    public void refresh() {
        super.refresh();

        languageLabel.setText(getString(R.string.lang_full));
        nextButton.setText(R.string.reg_start);
        // The localized checking_version text followed by a fixed build string. onActivityCreated
        // sets this same text.
        versionLabel.setText(getText(R.string.checking_version) + "1.1.8(53)");
        appNameLabel.setText(R.string.app_name_display);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // A tap on the language label opens RegLanguageActivity and a tap on the Next button opens
        // RegTermActivity. onClick returns without doing anything for any other view.
        languageLabel.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        versionLabel.setText(getText(R.string.checking_version) + "1.1.8(53)");
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if(v == languageLabel) {
            intent = new Intent(getActivity(), RegLanguageActivity.class);
        }
        else if(v == nextButton) {
            intent = new Intent(getActivity(), RegTermActivity.class);
        }
        else {
            return;
        }

        // This activity is not finished, so Back from the opened screen returns here.
        getActivity().startActivity(intent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reg_start, container, false);

        return view;
    }

}
