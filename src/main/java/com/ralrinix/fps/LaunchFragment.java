/*
 * Runs the app's launch screen. Once the activity exists, it binds the views, starts the landing
 * animation and subscribes to the activity-scoped LaunchViewModel's state. Each resume runs an
 * integrity check: root detection first, then a comparison of the app's MD5 digest with a fixed
 * value. Only if both pass does it ask the view model to fetch the launch configuration, one
 * second later. The observer turns each resulting ApiResult into one of several outcomes: a
 * loading indicator, an error dialog, an upgrade prompt, the terms-and-conditions screen or the
 * next screen. Navigation goes through the host activity, which the code casts to BaseActivity on
 * most paths.
 */
package com.ralrinix.fps;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.LaunchViewModel;
import com.ralrinix.fps.profile.ProfileTermConditionActivity;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.ErrorCodeNavigator;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.NetworkUtil;
import com.ralrinix.fps.utils.PreferencesUtils;

import java.util.HashMap;

public class LaunchFragment extends BaseFragment implements View.OnClickListener {
    private View buttonLayout;
    private Button loginButton, pinButton, mainButton;
    private Button autoButton;
    private ImageView landingIcon;
    /**
     * Set only by the observer, just before a version-check error dialog is shown. The dialog's
     * confirm button opens the upgrade link only while this is true.
     */
    private boolean errorShown = false;
    /**
     * Obtained from the activity's ViewModel store, so the activity and any fragment that asks for
     * the same class share one state.
     */
    private LaunchViewModel viewModel;
    /**
     * Kept in a field because the dialog's own listener must dismiss it. Each call to
     * showResultDialog replaces it.
     */
    private MessageDialog dialog;

    public static LaunchFragment newInstance() {
        LaunchFragment fragment = new LaunchFragment();
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection; the runtime is free to ignore it.
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_launch, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first. It looks up the buttons and icon from the inflated view, and the
        // visibility and listener calls below would throw on the still-null fields.
        onFragmentReady();
        viewModel = ViewModelProviders.of(getActivity()).get(LaunchViewModel.class);
        viewModel.initState();
        // Subscribing here, after viewModel is assigned, means the first fetch started from
        // onResume already has an observer.
        observeResponses();

        // The buttons start hidden. The only visibility change in this class is the btnAuto
        // handler, which hides them again.
        buttonLayout.setVisibility(View.GONE);

        // All four buttons route to onClick below, which dispatches on the view id. The landing
        // icon's drawable must be an AnimationDrawable, or the cast that starts it throws
        // ClassCastException.
        loginButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);
        mainButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        ((AnimationDrawable) landingIcon.getDrawable()).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the terms screen or any other activity repeats
        // both checks and schedules a new config fetch.
        verifyAppIntegrity();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // getView() is non-null here because onActivityCreated always follows onCreateView.
        buttonLayout = getView().findViewById(R.id.buttonLayout);
        loginButton = getView().findViewById(R.id.btnLoginINB);
        pinButton = getView().findViewById(R.id.btnPIN);
        mainButton = getView().findViewById(R.id.btnMain);
        autoButton = getView().findViewById(R.id.btnAuto);
        landingIcon = getView().findViewById(R.id.imgLandingIcon);

    }

    /**
     * SUCCESS never produces a dialog. ERROR shows the server's display text, FAIL shows a generic
     * error string, and any other status gets an empty message. The dialog is not cancelable, so
     * the user must press one of its buttons.
     */
    protected void showResultDialog(ApiResult result) {
        if (result.status == ApiResult.ResultStatus.SUCCESS) {
            return;
        } else {
            String msg = "";
            if (result.status == ApiResult.ResultStatus.ERROR) {
                msg = result.getDisplayText();
            } else if (result.status == ApiResult.ResultStatus.FAIL) {
                msg = getActivity().getResources().getString(R.string.error_general);
            }

            dialog = new MessageDialog(getActivity(),
                    getActivity().getString(R.string.general_dialog_title),
                    msg, null, new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    // The upgrade link comes from the payload's mobileLink entry. It is used only
                    // for the four version-check codes, and only after the observer set
                    // errorShown. In every case, confirming then closes the activity.
                    if (errorShown && (result.detail.equalsIgnoreCase("VC0003") || result.detail.equalsIgnoreCase("VC0000") || result.detail.equalsIgnoreCase("VC0001") || result.detail.equalsIgnoreCase("VC0002"))) {
                        HashMap<String, String> parameter = new HashMap<>();
                        parameter.put("VERSION_APP_PATH", result.payload.get("mobileLink").getAsString());
                        ErrorCodeNavigator.navigateForErrorCode(getActivity(), result.detail, parameter);
                    }

                    dialog.dismiss();

                    getActivity().finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                    navigateNext();
                    // Marks the upgrade as postponed in shared FpsUtils state. While it stays
                    // true, the observer no longer shows version-check error dialogs.
                    FpsUtils.upgradeDeferred = true;
                }


            }, false);

            // VC0001, VC0002 and VC0003 get only an upgrade-now button, so the user can upgrade or
            // leave. VC0000 adds a later button whose onCancel continues into the app. Example:
            // detail VC0000 shows both buttons, and pressing later calls navigateNext and sets
            // upgradeDeferred.
            if (result.detail.equalsIgnoreCase("VC0003") || result.detail.equalsIgnoreCase("VC0001") || result.detail.equalsIgnoreCase("VC0002")) {
                dialog.setConfirmText(getActivity().getResources().getString(R.string.checking_upgrade_now));
            } else if (result.detail.equalsIgnoreCase("VC0000")) {
                dialog.setConfirmText(getActivity().getResources().getString(R.string.checking_upgrade_now));
                dialog.setShowCancel(true);
                dialog.setCancelText(getActivity().getResources().getString(R.string.checking_upgrade_later));
            } else {
                // Any other code gets a close button, but its confirm still finishes the activity.
                dialog.setConfirmText(getActivity().getResources().getString(R.string.general_close));
            }
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void verifyAppIntegrity() {

        //root check
        if (NetworkUtil.isDeviceRooted()) {
            // The early return keeps the digest check and the config fetch from running on a
            // rooted device.
            showRootedDialog(false);
            return;
        }

        //verify the app's MD5 digest matches the release build
        String releaseMd5 = "9596424d03f9374cf57d92e040400779";

        String toCheckMD5 = releaseMd5;

        String md5 = CryptoHelper.computeDigest(getActivity(), "MD5");
        // Compared case-insensitively, so upper- or lower-case hex from computeDigest matches the
        // same value.
        if (!toCheckMD5.equalsIgnoreCase(md5)) {
            // Both buttons finish the activity and the dialog is not cancelable, so a mismatch
            // leaves no way into the app. The return below also stops the config fetch from being
            // scheduled.
            rootedDialog = new MessageDialog(getActivity(),
                    getActivity().getString(R.string.general_dialog_title),
                    getActivity().getString(R.string.error_not_match_md5), null, new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    getActivity().finish();
                }

                @Override
                public void onCancel() {
                    getActivity().finish();
                }

            }, false);

            rootedDialog.setCancelable(false);
            rootedDialog.show();
            return;
        }

        // Posted to the view's handler with a one-second delay, so the fetch starts on the main
        // thread only after both checks have passed.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewModel.fetchLaunchConfig();
            }

        }, 1000);


    }

    private void navigateNext() {
        // A missing isRegistered preference counts as false, so a fresh install goes to
        // registration and a registered user goes to the start screen.
        boolean isRegistered = PreferencesUtils.getBoolean(getActivity(), "isRegistered", false);
        if (isRegistered) {
            ((BaseActivity) getActivity()).navigateToStart();
        } else {
            ((BaseActivity) getActivity()).openRegistration();
        }
    }

    public void observeResponses() {

        // A single observer handles every state change from the view model. It then hides the
        // loading indicator, except on START.
        Observer<ApiResult> observer = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {
                    case START:
                        // START returns instead of breaking, so it is the only status that skips
                        // hideLoading at the end.
                        showLoading();
                        return;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    case SUCCESS:


                        // Only version-check responses lead anywhere; other successful results
                        // just hide the loading indicator.
                        if (apiResult.title.indexOf("authz/p/versionCheck") != -1) {
                            int tcVersion = Integer.parseInt(apiResult.payload.get("tcVersion").getAsString());
                            // The stored version defaults to "1" when never saved. Example: server
                            // tcVersion 3, stored 2 and isRegistered true opens the terms
                            // activity, while stored 3 or an unregistered user goes to
                            // navigateNext. Integer.parseInt throws NumberFormatException on a
                            // non-numeric value.
                            int preTcVersion = Integer.parseInt(PreferencesUtils.getString(getContext(), "TERM_CONDITION_VERSION", "1"));

                            //if registered and TC version is more updated, open TC to push user to agree to the new TC
                            //otherwise, open registration or login
                            if (!(tcVersion <= preTcVersion) && PreferencesUtils.getBoolean(getActivity(), "isRegistered", false)) {
                                Intent intent = new Intent(getActivity(), ProfileTermConditionActivity.class);
                                startActivity(intent);
                            } else {
                                navigateNext();
                            }
                        }

                        break;
                    case FAIL:
                    case ERROR:
                        // With no network, the no-network dialog replaces the error, whatever its
                        // code.
                        if (FpsUtils.isNetworkAvailable(getActivity())) {
                            // MS0006, and any failure not from the version check, go to the
                            // activity's generic error handling.
                            if (apiResult.detail.equalsIgnoreCase("MS0006") || (apiResult.title.indexOf("authz/p/versionCheck") == -1)) {
                                ((BaseActivity) getActivity()).showResponseError(apiResult);
                            } else {
                                // VC0002 does not block here: it goes through the same
                                // terms-version check as a successful version check.
                                if (apiResult.detail.equalsIgnoreCase("VC0002")) {
                                    int tcVersion = Integer.parseInt(apiResult.payload.get("tcVersion").getAsString());
                                    int preTcVersion = Integer.parseInt(PreferencesUtils.getString(getContext(), "TERM_CONDITION_VERSION", "1"));

                                    //if registered and TC version is more updated, open TC to push user to agree to the new TC
                                    //otherwise, open registration or login
                                    if (!(tcVersion <= preTcVersion) && PreferencesUtils.getBoolean(getActivity(), "isRegistered", false)) {
                                        Intent intent = new Intent(getActivity(), ProfileTermConditionActivity.class);
                                        startActivity(intent);
                                    } else {
                                        navigateNext();
                                    }
                                } else {
                                    // Lets the dialog's confirm open the upgrade link. The dialog
                                    // is skipped once upgradeDeferred was set by choosing "later".
                                    errorShown = true;
                                    if(!FpsUtils.upgradeDeferred){
                                        showResultDialog(apiResult);
                                    }
                                }
                            }
                        } else {
                            if (getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                            }
                        }
                        break;
                }

                hideLoading();
            }
        };


        // observe ties delivery to this fragment's lifecycle, so updates arrive only while it is
        // active.
        viewModel.getState().observe(this, observer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAuto:
                // Hides the buttons and reruns the full check, including a new delayed fetch.
                buttonLayout.setVisibility(View.GONE);
                verifyAppIntegrity();
                break;
            case R.id.btnLoginINB:
                ((BaseActivity) getActivity()).openRegistration();
                break;
            case R.id.btnPIN:
                ((BaseActivity) getActivity()).openLogin();
                break;
            case R.id.btnMain:
                Intent intent = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
                // Finishing removes the launch screen, so pressing back from MainActivity does not
                // return to it.
                getActivity().finish();
                break;
        }
    }
}
