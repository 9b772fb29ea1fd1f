/*
 * Collects a nickname, saves it through ProfileViewModel, and once the save is reported restarts
 * MainActivity as a fresh task. onActivityCreated binds the views, sets the input limits and
 * listeners, creates and initializes the view model, and only then registers the observers, so
 * observeViewModel must run after viewModel is assigned. A click on next checks the text and calls
 * updateNickname. The view model's status, profile and saved LiveData then drive the loading
 * indicator, the shared FpsUtils user state and the final navigation.
 */
package com.ralrinix.fps.profile;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.help.HelpTutorialActivity;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

public class ProfileNickNameFragment extends BaseFragment implements View.OnClickListener {

    private EditText nickNameInput;
    private Button nextButton;
    private TextView demoLabel;
    /**
     * Kept in a field so the listener callbacks can dismiss the same dialog they were created
     * with.
     */
    private MessageDialog dialog;

    private ProfileViewModel viewModel;

    public static ProfileNickNameFragment newInstance() {
        return new ProfileNickNameFragment();
    }

    private void observeViewModel() {

        // Network status observer
        Observer statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // START shows the loading indicator and returns before hideLoading. Every other
                // status, including the token-expiry and no-network cases, ends by hiding it.
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case ACCESS_TOKEN_EXPIRE:
                        // The instanceof test is false when the host is not a BaseActivity or
                        // getActivity() is null, so the dialog is skipped rather than cast.
                        if(getActivity() instanceof BaseActivity) {
                            ((BaseActivity)getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    default:
                        break;
                }

                hideLoading();
            }
        };

        Observer userObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                // Stores the fetched profile in shared static state and marks the session logged
                // in.
                FpsUtils.currentUser = userProfile;
                FpsUtils.isLoggedIn = true;
            }
        };

        Observer linkedObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                if (result.booleanValue() == true) {

                    // The nickname is read back from the input field when the save is reported,
                    // not carried in the LiveData value.
                    String nickName = nickNameInput.getText().toString();
                    FpsUtils.currentUser.setNickname(nickName);

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the current back stack, so Back from
                    // MainActivity cannot return here. finish() then closes the host too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        };

        // Each observer is tied to this fragment's lifecycle, so values arrive only while it is
        // started, and the observers are removed when it is destroyed.
        viewModel.getStatusLiveData().observe(this, statusObserver);
        viewModel.getProfileLiveData().observe(this, userObserver);
        viewModel.getNicknameSavedLiveData().observe(this, linkedObserver);
    }


    @Override
    public void onFragmentReady()
    {
        super.onFragmentReady();

        nextButton = getView().findViewById(R.id.btnNext);
        nickNameInput = getView().findViewById(R.id.etNickName);
        demoLabel = getView().findViewById(R.id.lblDemo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // Text passes the shared unsafe-character filter first and is then capped at 20
        // characters. For example, a 25-character paste keeps only what fits in 20.
        nickNameInput.setFilters(new InputFilter[]{ FpsUtils.unsafeCharFilter, new InputFilter.LengthFilter(20) });

        // OR-ing in the underline flag keeps any paint flags the label already has.
        demoLabel.setPaintFlags(demoLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        nextButton.setOnClickListener(this);
        demoLabel.setOnClickListener(this);

        viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        viewModel.initialize();

        observeViewModel();

        FpsUtils.isInitialized = true;

        FpsUtils.disableLongClickSelection(nickNameInput);

    }

    @Override
    public void onClick(View v)
    {
        // Clicks are told apart by identity against the bound views; any other view is ignored.
        if (v == nextButton)
        {

            String nickName = nickNameInput.getText().toString();
            // Whitespace-only input counts as empty, but the untrimmed text is what gets sent to
            // updateNickname.
            if (TextUtils.isEmpty(nickName.trim())) {
                // Both confirm and cancel only dismiss the dialog, leaving the entered text in
                // place for correction.
                dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title), getString(R.string.error_input_nickname), null, new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }, false);

                dialog.show();
                return;
            }

            // Only the request is made here; the outcome comes back through the status and saved
            // observers.
            viewModel.updateNickname(nickName);

        } else if (v == demoLabel){
            startActivity(new Intent(getActivity(), HelpTutorialActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_start_nickname, container, false);
    }
}
