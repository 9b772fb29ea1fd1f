/*
 * Submits a prepared transfer and turns the resulting status into a result screen.
 * setTransactionId and setReference must be called before the activity is created, because
 * onActivityCreated passes both to confirmTransfer on the activity-scoped EmqViewModel. The status
 * observer drives the loading indicator, the icon and the messages. It invalidates the transaction
 * access token on success, failure, token expiry and no network. Next leads back to MainActivity
 * in a new task.
 */
package com.ralrinix.fps.remit;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

/**
 * Submits the payment through confirmTransfer and shows the outcome. Next stays hidden until a final
 * status arrives, then returns to MainActivity.
 */
public class PaymentStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Both start empty rather than null, so confirmTransfer receives empty strings when a setter
     * was not called.
     */
    private String reference = "";
    private String transactionId = "";

    private EmqViewModel viewModel;

    private Button nextButton;
    private View statusLayout;
    private TextView statusView, errorMessageView;
    private ImageView statusImage;

    public static PaymentStatusFragment newInstance() {
        return new PaymentStatusFragment();
    }

    /**
     * Hides the status line and shows the cross icon. An empty or null message falls back to the
     * generic submission-failed text.
     */
    private void showError(String message) {
        statusView.setVisibility(View.GONE);
        statusImage.setImageResource(R.drawable.r_cross);

        if (TextUtils.isEmpty(message)) {
            errorMessageView.setText(R.string.error_emq_submitted_fail);
        } else {
            errorMessageView.setText(message);
        }
    }

    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // START returns before Next is revealed, so Next stays hidden while the request
                // runs. SUCCESS and NO_NETWORK break out to reveal Next at the end, while ERROR
                // and FAIL reveal it themselves and return. An expired token returns with Next
                // still hidden and leaves the timeout to the activity, and any other status
                // changes nothing.
                switch (response.status) {
                    case START:
                        showLoading();
                        return;

                    case SUCCESS:
                        hideLoading();
                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();

                        showSuccess();
                        break;

                    case ERROR:
                    case FAIL:
                        hideLoading();
                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                        nextButton.setVisibility(View.VISIBLE);

                        String errorMessage = "";

                        // The server text is used only when both detail and message are present.
                        // For example, a detail with an empty message leaves an empty string, and
                        // showError then falls back to the generic failure text.
                        if (!TextUtils.isEmpty(response.detail) && !TextUtils.isEmpty(response.message)) {
                            errorMessage = response.getDisplayText();
                        }

                        showError(errorMessage);
                        return;

                    case ACCESS_TOKEN_EXPIRE:
                        hideLoading();
                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        return;

                    case NO_NETWORK:
                        hideLoading();
                        TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }

                        // Puts the no-network text in the error area as well as showing the
                        // dialog.
                        showError(getActivity().getString(R.string.error_no_network));
                        break;

                    default:
                        return;
                }

                // Reached only from SUCCESS and NO_NETWORK.
                nextButton.setVisibility(View.VISIBLE);
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
    }

    private void showSuccess() {
        statusView.setText(R.string.pay_submitted_success);
        statusImage.setImageResource(R.drawable.r_success);
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        statusLayout = getView().findViewById(R.id.statusLayout);
        statusView = getView().findViewById(R.id.lblStatus);
        statusImage = getView().findViewById(R.id.imgStatus);
        errorMessageView = getView().findViewById(R.id.lblErrorMessage);
        nextButton = getView().findViewById(R.id.btnNext);
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // Scoped to the activity, so the view model is shared with other fragments there. A new
        // one is reset before observing; one kept over a rotation keeps the submission's status.
        viewModel = ViewModelProviders.of(getActivity()).get(EmqViewModel.class);
        if (viewModel.getStatus() == null)
            viewModel.resetData();
        observeViewModel();

        nextButton.setVisibility(View.GONE);
        nextButton.setText(R.string.pay_check_transcation_status);
        nextButton.setOnClickListener(this);

        // A fragment restored by the system has submitted before, so it does not submit again.
        if (savedInstanceState == null)
            viewModel.confirmTransfer(transactionId, reference);
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task and
            // discards the activities beneath it, so Back cannot return to this result screen.
            // finish then ends the current activity as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivities(new Intent[]{intent});
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_status, container, false);
    }
}
