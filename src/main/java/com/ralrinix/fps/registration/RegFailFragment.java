/*
 * Shows a registration error message and lets the user start registration again. The text must be
 * passed to setMessage before onActivityCreated runs, because that is the only point where it is
 * copied into the label. The Done button replaces the whole task with RegStartActivity.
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

public class RegFailFragment extends BaseFragment implements View.OnClickListener {

    private TextView errorView;
    private Button doneButton;
    /**
     * Read only once, in onActivityCreated, so calling setMessage after that does not change the
     * label.
     */
    private String message;

    public static RegFailFragment newInstance() {
        RegFailFragment fragment = new RegFailFragment();
        return fragment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reg_fail, container, false);
        return view;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        errorView = getView().findViewById(R.id.lblErrorMessage);
        doneButton = getView().findViewById(R.id.btnDone);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first because it looks up errorView and doneButton, which the next two lines
        // dereference.
        onFragmentReady();

        doneButton.setOnClickListener(this);

        errorView.setText(message);
    }

    @Override
    public void onClick(View v) {
        if(v == doneButton) {
            Intent intent = new Intent(getActivity(), RegStartActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back cannot
            // return to the failed registration screens. finish() then also ends the host.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }
}
