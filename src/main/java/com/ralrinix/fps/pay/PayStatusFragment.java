/*
 * Shows the outcome of a send-money confirmation, then sends the user home. onActivityCreated
 * binds the views, takes the activity-scoped SendMoneyViewModel and, unless restoring after a
 * rotation, resets its live data and calls confirmSendMoney with the orderId and reference set
 * through the setters, so both setters have to be called before the fragment's activity is
 * created. The status observer turns each result into the success or error view and reveals the
 * Next button, which restarts MainActivity in a new task. Each handled status other than START
 * invalidates the transaction access token.
 */
package com.ralrinix.fps.pay;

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
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

public class PayStatusFragment extends BaseFragment
    implements View.OnClickListener {

  private SendMoneyViewModel sendMoneyViewModel;

  /**
   * Both start as empty strings, so confirmSendMoney receives "" rather than null when a setter
   * was never called.
   */
  private String reference = "";

  private String orderId = "";

  private Button nextButton;
  private TextView statusLabel;
  private ImageView statusImage;
  private TextView errorMessageView;
  private View statusLayout;

  /**
   * Use this factory method to create a new instance of this fragment.
   *
   * @return A new instance of fragment PayStatusFragment.
   */
  public static PayStatusFragment newInstance() {
    return new PayStatusFragment();
  }

  /**
   * Swaps the image to a cross and hides the status label; an empty or null message falls back to
   * the generic submitted-fail text.
   */
  private void showError(String errorMessage) {
    statusLabel.setVisibility(View.GONE);
    statusImage.setImageResource(R.drawable.r_cross);

    if (TextUtils.isEmpty(errorMessage)) {
      errorMessageView.setText(R.string.error_pay_submitted_fail);
    } else {
      errorMessageView.setText(errorMessage);
    }
  }

  private void observeStatus() {
    Observer<ApiResult> statusObserver =
        new Observer<ApiResult>() {
          @Override
          public void onChanged(ApiResult result) {
            // START returns before hideLoading, so the spinner stays until a final status arrives;
            // every other handled case ends at hideLoading.
            switch (result.status) {
              case START:
                nextButton.setVisibility(View.GONE);
                showLoading();
                return;
              case SUCCESS:
                nextButton.setVisibility(View.GONE);
                TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                showSuccess();
                nextButton.setVisibility(View.VISIBLE);
                break;
              case ERROR:
              case FAIL:
                nextButton.setVisibility(View.GONE);
                TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                nextButton.setVisibility(View.VISIBLE);
                String displayText = "";
                // Server text is shown only when both detail and message are non-empty; a message
                // with an empty detail still shows the generic failure text.
                if (TextUtils.isEmpty(result.detail) || TextUtils.isEmpty(result.message)) {
                  showError("");
                } else {
                  displayText = result.getDisplayText();
                  showError(displayText);
                }
                break;
              case ACCESS_TOKEN_EXPIRE:
                // A token timeout hides the whole status area and keeps Next hidden, leaving the
                // next step to the activity's timeout handling.
                statusLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                if (getActivity() instanceof BaseActivity) {
                  ((BaseActivity) getActivity()).showAccessTokenTimeout();
                }
                break;
              case NO_NETWORK:
                statusLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                TransactionAuthStateManager.getInstance(getActivity()).invalidateAccessToken();
                if (getActivity() instanceof BaseActivity) {
                  ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                }
                showError(getActivity().getString(R.string.error_no_network));
                nextButton.setVisibility(View.VISIBLE);
                break;
            }
            hideLoading();
          }
        };

    sendMoneyViewModel.getStatus().observe(this, statusObserver);
  }

  private void showSuccess() {
    statusLabel.setText(R.string.pay_submitted_success);
    statusImage.setImageResource(R.drawable.r_success);
    errorMessageView.setText("");
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  @Override
  public void onFragmentReady() {
    super.onFragmentReady();

    errorMessageView = getView().findViewById(R.id.lblErrorMessage);
    statusLayout = getView().findViewById(R.id.statusLayout);
    statusLabel = getView().findViewById(R.id.lblStatus);
    statusImage = getView().findViewById(R.id.imgStatus);
    nextButton = getView().findViewById(R.id.btnNext);
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public PayStatusFragment() {
    // Required empty public constructor
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    onFragmentReady();

    sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
    // After a rotation the activity's view model still holds this transfer and its outcome, so it
    // is neither reset nor sent again.
    boolean restored = savedInstanceState != null && sendMoneyViewModel.getStatus() != null;
    if (!restored) {
      sendMoneyViewModel.initLiveData();
    }

    observeStatus();

    // Stays hidden until a final status, when the observer reveals it.
    nextButton.setVisibility(View.GONE);
    nextButton.setText(R.string.pay_check_transcation_status);
    nextButton.setOnClickListener(this);

    // start transfer
    if (!restored) {
      sendMoneyViewModel.confirmSendMoney(orderId, reference);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == nextButton) {
      // go to main screen
      Intent intent = new Intent(getActivity(), MainActivity.class);
      // NEW_TASK with CLEAR_TASK removes every activity of the current task, so back from
      // MainActivity cannot return to the payment screens; finish closes this activity as well.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      getActivity().startActivity(intent);
      getActivity().finish();
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_pay_status, container, false);
  }
}
