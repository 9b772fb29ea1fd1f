/*
 * Runs the home screen. It embeds a TransactionListFragment, observes results from a
 * LaunchViewModel scoped to the host activity, and fetches the launch configuration on every
 * resume. A version-check result whose tcVersion exceeds the stored terms version opens
 * ProfileTermConditionActivity. Other failed version checks show a version dialog, whose confirm
 * may navigate to an upgrade link and then finishes the activity. Its cancel defers further
 * dialogs. The remaining public methods show fixed message dialogs, and one of them restarts the
 * app on the PIN reset screen.
 */
package com.ralrinix.fps.home;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.LaunchViewModel;
import com.ralrinix.fps.profile.ProfileTermConditionActivity;
import com.ralrinix.fps.transaction.TransactionListFragment;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.ErrorCodeNavigator;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import java.util.HashMap;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Obtained through ViewModelProviders.of(getActivity()), so any other code asking the same
     * activity for LaunchViewModel gets this same instance.
     */
    private LaunchViewModel viewModel;
    private TransactionListFragment transactionFragment;
    private MessageDialog confirmDialog;
    /**
     * Set on the failure path just before showVersionDialog is called. The dialog's confirm
     * handler navigates only while this is true.
     */
    private boolean versionCheckFailed = false;
    /**
     * Set by enableContactLookup and read in onActivityCreated, so a call made before the list
     * fragment exists still turns the lookup on once it is created.
     */
    private boolean contactLookupPending = false;

    /**
     * Built with no arguments. All of its state is set up in onActivityCreated.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
    }

    /**
     * Turns the list's contact lookup on at once if the list fragment exists, and records the
     * flag either way.
     */
    public void enableContactLookup() {
        // Null until onActivityCreated creates the list fragment.
        if (null != transactionFragment) {
            transactionFragment.enableContactLookup();
        }
        // Set even when the lookup was applied at once, so a list fragment created later in
        // onActivityCreated also gets it.
        contactLookupPending = true;
    }

    /**
     * Must run after viewModel is assigned in onActivityCreated. The observer is registered with
     * this fragment as lifecycle owner, so it receives updates only while the fragment is active.
     */
    public void observeResponses() {
        Observer<ApiResult> response = new Observer<ApiResult>() {

            @Override
            public void onChanged(ApiResult result) {
                switch (result.status) {
                    case SUCCESS:
                        // Results are told apart by the request path in title. Only version-check
                        // results are acted on, and other successes are ignored.
                        if (result.title.indexOf("authz/p/versionCheck") != -1){
                            // Example: a tcVersion of "3" against a stored "2" opens the terms
                            // screen. With nothing stored, the default "1" is used, so any
                            // tcVersion of 2 or more opens it.
                            int tcLatestVersion = Integer.parseInt(result.payload.get("tcVersion").getAsString());
                            int tcCurrentVersion = Integer.parseInt(PreferencesUtils.getString(getContext(),"TERM_CONDITION_VERSION","1"));
                            if(tcLatestVersion > tcCurrentVersion)
                            {
                                Intent intent = new Intent(getActivity(), ProfileTermConditionActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;
                    case FAIL:
                    case ERROR:
                        // Without a network, every failed result, whether a version check or not,
                        // shows the no-network dialog instead.
                        if (FpsUtils.isNetworkAvailable(getActivity())) {
                            if (result.title.indexOf("authz/p/versionCheck") != -1) {
                                // VC0002 results show nothing at all on this path.
                                if (!result.detail.equalsIgnoreCase("VC0002")) {
                                    // Any exception here, such as a missing or non-numeric
                                    // tcVersion, shows the version dialog as a current terms
                                    // version does.
                                    try {
                                        int tcLatestVersion = Integer.parseInt(result.payload.get("tcVersion").getAsString());
                                        int tcCurrentVersion = Integer.parseInt(PreferencesUtils.getString(getContext(), "TERM_CONDITION_VERSION", "1"));
                                        // An equal or lower version, such as 2 against a stored 2,
                                        // falls through to the version dialog.
                                        if (tcLatestVersion > tcCurrentVersion) {
                                            //Have to agree term and cond before proceed all over again
                                            Intent intent = new Intent(getActivity(), ProfileTermConditionActivity.class);
                                            startActivity(intent);
                                        }else{
                                            versionCheckFailed = true;
                                            // The version dialog's cancel sets upgradeDeferred, so after
                                            // the user dismisses it that way, later failed checks
                                            // show no dialog while the flag stays true.
                                            if(!FpsUtils.upgradeDeferred)
                                                showVersionDialog(result);
                                        }
                                    }catch (Exception ex){
                                        versionCheckFailed = true;
                                        if(!FpsUtils.upgradeDeferred)
                                            showVersionDialog(result);
                                    }
                                }
                            }else{
                                ((BaseActivity) getActivity()).showResponseError(result);
                            }
                        } else if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    case NO_NETWORK:
                        // The instanceof check skips the dialog when the host is not a
                        // BaseActivity.
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        viewModel.getState().observe(this, response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // A new list fragment is created on every call, which is why a pending contact lookup is
        // applied to it again below.
        transactionFragment = TransactionListFragment.newInstance();
        FragmentUtils.replaceFragment((AppCompatActivity) getActivity(), transactionFragment, R.id.transactionFragmentLayout);
        viewModel = ViewModelProviders.of(getActivity()).get(LaunchViewModel.class);
        viewModel.initState();
        observeResponses();

        // Applies a lookup requested before the list existed. The flag is never cleared, so a list
        // recreated later gets it too.
        if (contactLookupPending) {
            transactionFragment.enableContactLookup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume. Results arrive through the observer attached in
        // onActivityCreated, which runs before the fragment's first onResume.
        viewModel.fetchLaunchConfig();
    }

    /**
     * Satisfies View.OnClickListener but handles no view.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Confirm starts MainActivity in a cleared task with PINLoginActivity on top in a single call,
     * so going back from the PIN screen lands on MainActivity. Cancel does nothing here.
     */
    public void showPinResetDialog(){

        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        getActivity().getString(R.string.general_dialog_title),
                        getActivity().getString(R.string.error_code_HO1015),
                        "", new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                        intent.putExtra("PIN_LOGIN_TYPE_KEY", 3);
                        intent.putExtra("PIN_LOIGN_SET_TITLE", R.string.profile_reset_pin);
                        getActivity().startActivities(new Intent[]{mainIntent, intent});
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do
                    }
                }, true);

        dialog.setConfirmText(this.getActivity().getString(R.string.checking_update_pin));
        dialog.setCancelText(this.getActivity().getString(R.string.checking_later_update_pin));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * This dialog and the two after it differ only in their message text. Each shows one confirm
     * button, and both listener methods do nothing.
     */
    public void showPaymentCancelledDialog(){
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        getActivity().getString(R.string.general_dialog_title),
                        getActivity().getString(R.string.error_payment_cancelled),
                        "", new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        // nothing to do
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do
                    }
                }, false);

        dialog.setConfirmText(this.getActivity().getString(R.string.general_confirm));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showEddaCancelledDialog() {
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        getActivity().getString(R.string.general_dialog_title),
                        getActivity().getString(R.string.error_edda_cancelled),
                        "", new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        // nothing to do
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do
                    }
                }, false);

        dialog.setConfirmText(this.getActivity().getString(R.string.general_confirm));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showEmqCancelledDialog() {
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        getActivity().getString(R.string.general_dialog_title),
                        getActivity().getString(R.string.error_emq_cancelled),
                        "", new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        // nothing to do
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do
                    }
                }, false);

        dialog.setConfirmText(this.getActivity().getString(R.string.general_confirm));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Builds the dialog for a failed result, and a SUCCESS result returns at once. ERROR uses the
     * result's display text and FAIL uses the general error string. The four version codes get the
     * checking_upgrade_now confirm text, and only VC0000 also calls setShowCancel with the
     * checking_upgrade_later text. Any other code gets a general close button.
     */
    protected void showVersionDialog(final ApiResult result) {
        if (result.status == ApiResult.ResultStatus.SUCCESS) {
            return;
        }

        String errorCode = "";
        if (result.status == ApiResult.ResultStatus.ERROR) {
            errorCode = result.getDisplayText();
        } else if (result.status == ApiResult.ResultStatus.FAIL) {
            errorCode = this.getActivity().getResources().getString(R.string.error_general);
        }

        //clear existing dialog
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        confirmDialog = new MessageDialog(
                this.getActivity(),
                this.getActivity().getString(R.string.general_dialog_title),
                errorCode, null, new MessageDialog.DialogActionListener() {
            @Override
            public void onConfirm() {//This is to take action on confirm
                // With versionCheckFailed set and one of the four version codes, confirm passes
                // the payload's mobileLink to ErrorCodeNavigator under VERSION_APP_PATH. In every
                // case the dialog is then dismissed and the host activity finishes.
                if(versionCheckFailed) {
                     if (result.detail.equalsIgnoreCase("VC0003") ||
                            result.detail.equalsIgnoreCase("VC0000")||
                            result.detail.equalsIgnoreCase("VC0001")||
                            result.detail.equalsIgnoreCase("VC0002")) {
                         HashMap<String, String> map = new HashMap<>();
                         map.put("VERSION_APP_PATH", result.payload.get("mobileLink").getAsString());
                        ErrorCodeNavigator.navigateForErrorCode(getActivity(), result.detail, map);
                    }
                }
                confirmDialog.dismiss();
                getActivity().finish();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
                // Suppresses further version dialogs from the failure path while upgradeDeferred stays
                // true.
                FpsUtils.upgradeDeferred = true;
            }
        }, false);

        //for version check, change the button texts
        if (result.detail.equalsIgnoreCase("VC0003") ||
                result.detail.equalsIgnoreCase("VC0000")||
                result.detail.equalsIgnoreCase("VC0001")||
                result.detail.equalsIgnoreCase("VC0002")) {
             confirmDialog.setConfirmText(this.getActivity().getResources().getString(R.string.checking_upgrade_now));
            if(result.detail.equalsIgnoreCase("VC0000")) {
                confirmDialog.setShowCancel(true);
                confirmDialog.setCancelText(this.getActivity().getResources().getString(R.string.checking_upgrade_later));
            }
        } else {
            confirmDialog.setConfirmText(this.getActivity().getResources().getString(R.string.general_close));
        }

        confirmDialog.setCancelable(false);

        //show the dialog
        confirmDialog.show();
    }
}
