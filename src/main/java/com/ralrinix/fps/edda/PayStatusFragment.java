/*
 * Shows the result of one EDDA confirmation request and lets the user leave afterwards. The host
 * sets a request type, transaction id and resource id. onActivityCreated binds the views, gets the
 * activity-scoped EddaViewModel, subscribes to its status LiveData and then sends the matching
 * confirm call. Each status update drives the screen: a spinner while starting, then a success or
 * error icon and text, and for most outcomes a visible button. That button replaces the task with
 * the main screen and the EDDAHoneActivity screen.
 */
package com.ralrinix.fps.edda;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.auth.TransactionAuthStateManager;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EddaViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

public class PayStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Comes from the activity's ViewModelProviders store, so it is shared with anything else in
     * the same activity that asks for EddaViewModel.
     */
    private EddaViewModel viewModel;
    private String resourceId = "";
    private String trxId = "";
    /**
     * Read only once, in onActivityCreated, so a change made after that sends nothing.
     */
    private int requestType = 0;

    private View statusLayout;
    private TextView statusLabel, errorLabel;
    private ImageView statusIcon;
    private Button nextButton;

    public static PayStatusFragment newInstance() {
        return new PayStatusFragment();
    }

    private void showError(String error) {
        statusLabel.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.r_cross);

        // An empty or null text falls back to the generic submit-failed string, and callers pass
        // "" when the server gave no usable message.
        if (TextUtils.isEmpty(error)) {
            errorLabel.setText(R.string.error_edda_submitted_fail);
        } else {
            errorLabel.setText(error);
        }
    }

    private void observeStatus() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // Every outcome except START invalidates the transaction access token, so a new
                // one must be obtained before another confirm call. The button appears for
                // SUCCESS, ERROR, FAIL and NO_NETWORK but not for ACCESS_TOKEN_EXPIRE, where the
                // activity's timeout handling takes over.
                switch (result.status) {
                    case START:
                        showLoading();
                        break;
                    case SUCCESS:
                        hideLoading();

                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                        showSuccess();

                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case ERROR:
                    case FAIL:
                        hideLoading();

                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();

                        nextButton.setVisibility(View.VISIBLE);

                        String error = "";
                        // The server text is used only when both detail and message are present.
                        // For example, with message set but detail empty, error stays "" and
                        // showError shows the generic failure string.
                        if (!TextUtils.isEmpty(result.detail) && !TextUtils.isEmpty(result.message)) {
                            error = result.getDisplayText();
                        }

                        showError(error);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        hideLoading();

                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                        // The timeout is shown only when the host extends BaseActivity; otherwise
                        // the screen just stops loading.
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity)getActivity()).showAccessTokenTimeout();
                        }

                        break;
                    case NO_NETWORK:
                        hideLoading();

                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }

                        nextButton.setVisibility(View.VISIBLE);
                        showError(getActivity().getString(R.string.error_no_network));
                        break;
                    default:
                        break;
                }
            }
        };
        // The fragment is the lifecycle owner, so updates arrive only while it is started and the
        // observer is dropped when it is destroyed.
        viewModel.getStatus().observe(PayStatusFragment.this, statusObserver);
    }

    private void showSuccess() {
        statusLabel.setText(R.string.pay_submitted_success);
        statusIcon.setImageResource(R.drawable.r_success);
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        statusLayout = getView().findViewById(R.id.statusLayout);
        statusLabel = getView().findViewById(R.id.lblStatus);
        statusIcon = getView().findViewById(R.id.imgStatus);
        errorLabel = getView().findViewById(R.id.lblErrorMessage);
        nextButton = getView().findViewById(R.id.btnNext);
    }

    public void setTrxId(final String trxId) {
        this.trxId = trxId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be bound here because observeStatus and the button setup below both use them.
        onFragmentReady();

        viewModel = ViewModelProviders.of(getActivity()).get(EddaViewModel.class);
        viewModel.initLiveData();

        // Subscribing comes before the confirm call below, so the START and result statuses that
        // the call posts reach this observer.
        observeStatus();

        // Hidden until a result arrives; the observer makes it visible again.
        nextButton.setVisibility(View.GONE);
        nextButton.setText(R.string.edda_check_status);
        nextButton.setOnClickListener(this);
        // Only request types 2, 4 and 5 send anything. Any other value leaves the screen idle,
        // with the button hidden. resourceId and trxId stay "" unless the setters ran first.
        if (requestType == 2) {
            viewModel.confirmMandate(trxId, resourceId);
        } else if (requestType == 4) {
            viewModel.confirmCancellation(trxId, resourceId);
        } else if (requestType == 5) {
            viewModel.confirmMerchantAnswer(trxId, resourceId);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == nextButton) {
            Intent eddaIntent = new Intent(getActivity(), EDDAHoneActivity.class);
            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            // The main screen starts in a fresh task with all earlier activities cleared, and
            // startActivities stacks the EDDAHoneActivity screen above it, so Back from there
            // returns to the main screen. This fragment's own activity is then finished.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            getActivity().startActivities(new Intent[]{ mainIntent, eddaIntent });
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_status, container, false);
    }
}
