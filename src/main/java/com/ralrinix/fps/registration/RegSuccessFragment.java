/*
 * Final registration screen, which sends the saved language to the server and, on Next, fetches
 * the user profile and routes into the app. onActivityCreated creates a ProfileViewModel,
 * registers both observers, calls updateLanguage and adjusts the labels by regType. Status updates
 * drive the spinner and the error dialogs. Each profile delivered to the profile observer stores
 * the login state in FpsUtils statics, then opens MainActivity when the profile has a nickname or
 * the nickname setup screen when it does not, and finishes. setRegType must be called before
 * onActivityCreated for the labels to change.
 */
package com.ralrinix.fps.registration;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.profile.ProfileStartNicknameActivity;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

public class RegSuccessFragment extends BaseFragment implements View.OnClickListener {

    private ProfileViewModel profileViewModel;

    private Button nextButton;
    private TextView successLabel;

    /**
     * Empty keeps the default wording. "PROFILE_REG_TYPE_RESET" and "PROFILE_REG_TYPE_FORGET_PIN",
     * matched ignoring case, change the labels.
     */
    private String regType = "";

    public static RegSuccessFragment newInstance() {
        RegSuccessFragment fragment = new RegSuccessFragment();
        return fragment;
    }

    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                switch (result.status) {
                    // START returns early so the spinner stays up. Every other status hides it
                    // after being handled.
                    case START:
                        showLoading();
                        return;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity)getActivity()).showResponseError(result);
                        break;
                    case NO_NETWORK:
                        if(getActivity() instanceof BaseActivity)
                            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if(getActivity() instanceof BaseActivity)
                            ((BaseActivity)getActivity()).showAccessTokenTimeout();
                        break;
                }
                hideLoading();
            }
        };

        Observer<UserProfile> profileObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile profile) {
                FpsUtils.isLoggedIn = true;
                // A null or empty formatted time is stored as an empty string.
                FpsUtils.lastLoginTime = !TextUtils.isEmpty(profile.getFormattedLastLoginTime()) ? profile.getFormattedLastLoginTime() : "";
                FpsUtils.currentUser = profile;

                Intent intent;

                if(!TextUtils.isEmpty(profile.getNickname()))
                    intent = new Intent(getActivity(), MainActivity.class);
                else
                    intent = new Intent(getActivity(), ProfileStartNicknameActivity.class);

                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in this task
                // and removes the activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                getActivity().finish();
            }
        };

        profileViewModel.getStatusLiveData().observe(this, statusObserver);
        profileViewModel.getProfileLiveData().observe(this, profileObserver);
    }

    public void setRegType(String regType) {
        this.regType = regType;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        nextButton = getView().findViewById(R.id.btnNext);
        successLabel = getView().findViewById(R.id.lblRegisterSuccess);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        nextButton.setOnClickListener(this);

        // Created directly rather than through ViewModelProviders, so it belongs to this fragment
        // alone and a new one is built each time onActivityCreated runs.
        profileViewModel = new ProfileViewModel(getActivity().getApplication());
        profileViewModel.initialize();

        observeViewModel();

        // LocaleUtils maps the saved language code to a region, and that region is what gets sent.
        profileViewModel.updateLanguage(LocaleUtils.getRegionForLanguage(getContext(), LocaleUtils.getSavedLanguage(getContext())));

        if(!TextUtils.isEmpty(regType)) {
            if (regType.equalsIgnoreCase("PROFILE_REG_TYPE_RESET")) {
                successLabel.setText(R.string.profile_completed);
                nextButton.setText(R.string.profile_home);
            } else if (regType.equalsIgnoreCase("PROFILE_REG_TYPE_FORGET_PIN")) {
                nextButton.setText(R.string.general_done);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton) {
            // The result is handled by the observers: the profile observer leaves the screen, and
            // the status observer shows errors.
            profileViewModel.fetchProfile("Y", "N");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reg_success, container, false);
        return view;
    }
}
