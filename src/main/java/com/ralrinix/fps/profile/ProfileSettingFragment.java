/*
 * Shows the profile settings menu and opens a screen for each row tapped. onActivityCreated binds
 * the five row layouts and labels through onFragmentReady, then attaches this fragment as their
 * click listener, so setClickListeners depends on that binding having run first. The PIN reset row
 * is started for a result under request code 6003, and a successful return shows a confirmation
 * dialog. The other rows are plain activity starts. refresh reapplies each label's string
 * resource.
 */
package com.ralrinix.fps.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

public class ProfileSettingFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout languageLayout, profileLayout, resetLayout, regLayout, nickNameLayout;
    private TextView languageLabel, profileLabel, resetLabel, regLabel, nickNameLabel;

    public static ProfileSettingFragment newInstance() {
        return new ProfileSettingFragment();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        languageLayout = getView().findViewById(R.id.rl_language);
        profileLayout = getView().findViewById(R.id.rl_profile);
        resetLayout = getView().findViewById(R.id.rl_reset);
        regLayout = getView().findViewById(R.id.rl_reg);
        nickNameLayout = getView().findViewById(R.id.rl_nick_name);

        languageLabel = getView().findViewById(R.id.lblLanguage);
        profileLabel = getView().findViewById(R.id.lblProfile);
        resetLabel = getView().findViewById(R.id.lblReset);
        regLabel = getView().findViewById(R.id.lblReg);
        nickNameLabel = getView().findViewById(R.id.lblNickName);
    }

    @Override
    public void refresh() {
        // Setting text by resource id resolves the string again through the current resources on
        // every call.
        super.refresh();

        languageLabel.setText(R.string.profile_language);
        profileLabel.setText(R.string.profile_view);
        resetLabel.setText(R.string.profile_reset_pin);
        regLabel.setText(R.string.profile_reg_amend);
        nickNameLabel.setText(R.string.profile_change_nickname);
    }

    public void setClickListeners() {
        languageLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
        regLayout.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
        setClickListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request code 6003, the code used to launch the PIN reset below, shows
        // the success dialog.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6003) {
                MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.profile_change_pin_success));
                dialog.show();
            }
        }
        else {
            if (requestCode == Activity.RESULT_CANCELED) {

            }
        }
    }

    @Override
    public void onClick(View v) {

        // Stays null for a view that matches no row, so nothing is started.
        Intent intent = null;

        if (v == languageLayout) {
            intent = new Intent(getActivity(), ProfileLangActivity.class);
        } else if (v == profileLayout) {
            intent = new Intent(getActivity(), ProfileActivity.class);
        } else if (v == resetLayout) {
            // Sets two shared FpsUtils flags before PINLoginActivity is launched.
            FpsUtils.pinResetPending = true; FpsUtils.settingsLoaded = false;
            intent = new Intent(getActivity(), PINLoginActivity.class);
            // Type 3 and the title resource id go to PINLoginActivity as extras. Both key strings
            // must match the receiving side exactly, spelling included.
            intent.putExtra("PIN_LOGIN_TYPE_KEY", 3);
            intent.putExtra("PIN_LOIGN_SET_TITLE", R.string.profile_reset_pin);
            // Started for a result, and the early return skips the plain startActivity below. The
            // value 6003 must match the check in onActivityResult.
            startActivityForResult(intent, 6003);
            return;
        } else if (v == regLayout) {
            intent = new Intent(getActivity(), RegAmendmentActivity.class);
            // RegAmendmentActivity reads this extra and passes it on to its login fragment.
            intent.putExtra("PROFILE_REG_TYPE", "PROFILE_REG_TYPE_RESET");
        } else if (v == nickNameLayout) {
            intent = new Intent(getActivity(), ProfileEditNameActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_setting, container, false);
    }
}
