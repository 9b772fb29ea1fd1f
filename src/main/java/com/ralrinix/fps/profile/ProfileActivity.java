/*
 * Displays the signed-in user's profile. onCreate binds the views through hideLoading, sets up the
 * toolbar and the photo, then gets a ProfileViewModel and observes its status and profile
 * LiveData. A profile already cached in FpsUtils.currentUser is shown at once. Otherwise
 * fetchProfile is started, and the profile observer shows the result and stores it back in
 * FpsUtils.currentUser for later screens.
 */
package com.ralrinix.fps.profile;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;

/**
 * Shows the user's profile: photo, nickname, mobile number, registration time and last login. The
 * profile already loaded by the home screen is used; without one it is fetched.
 */
public class ProfileActivity extends BaseActivity {

    private Toolbar toolbar;
    private ImageView photoImage;
    private TextView nickNameText, mobileText, regTimeText, lastLoginText;

    private ProfileViewModel profileViewModel;

    /**
     * This override also binds the views, so it must run after setContentView and before any field
     * is used; onCreate calls it right after setting the layout.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
        photoImage = findViewById(R.id.imgPhoto);
        nickNameText = findViewById(R.id.lblNickName);
        mobileText = findViewById(R.id.lblMobileNum);
        regTimeText = findViewById(R.id.lblRegTime);
        lastLoginText = findViewById(R.id.lblLastLogin);
    }

    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // Statuses not listed, such as START and SUCCESS, need no action here; the profile
                // itself arrives through the profile LiveData.
                switch (result.status) {
                    case ERROR:
                    case FAIL:
                        showResponseError(result);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        showAccessTokenTimeout();
                        break;
                    case NO_NETWORK:
                        showNoNetworkDialog(false);
                        break;
                }
            }
        };

        Observer<UserProfile> profileObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                // Updates the shared cache first, so screens opened later see the newly fetched
                // profile.
                FpsUtils.currentUser = userProfile;
                showProfile(userProfile);
            }
        };

        profileViewModel.getStatusLiveData().observe(this, statusObserver);
        profileViewModel.getProfileLiveData().observe(this, profileObserver);
    }

    private void showProfile(UserProfile userProfile) {
        nickNameText.setText(userProfile.getNickname());
        mobileText.setText(userProfile.getMobileNo());
        // Registration time is formatted here, while the last login text comes preformatted from
        // the model.
        regTimeText.setText(FpsUtils.formatDateTime(userProfile.getRegTime()));
        lastLoginText.setText(userProfile.getFormattedLastLoginTime());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The photo loads whether or not a cached profile exists.
        FpsUtils.loadContactPhoto(this, photoImage, false);

        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // The view model is set up and observed before the fetch below can start.
        profileViewModel.initialize();
        observeViewModel();

        if (FpsUtils.currentUser != null) {
            showProfile(FpsUtils.currentUser);
        } else {
            // Reached only when no profile is cached; the profile observer then fills the screen.
            profileViewModel.fetchProfile("N", "N");
        }
    }
}
