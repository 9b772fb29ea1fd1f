/*
 * Collects a transfer amount for one receiver and asks the view model for a quote. The receiver
 * comes either from setReceiver or, when setReceiverId was called, from loadPayee, whose result
 * replaces it and fills the labels. Next checks the amount and calls createTransfer. The quote
 * that arrives is attached to the receiver, which is then passed to EmqConfirmActivity. The amount
 * field reformats itself with grouping and two decimals when it loses focus.
 */
package com.ralrinix.fps.remit;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.TransferQuote;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.Locale;

public class EmqRemarkFragment extends BaseFragment implements View.OnClickListener {

    private Button nextButton;

    private TextView bankNameLabel;

    private TextView displayNameLabel;

    private TextView nameLabel;

    private EditText amountInput;

    private TextView remarkLabel;

    private ImageButton remarkButton;

    private Button currencyButton;

    private EmqViewModel viewModel;
    private PayeeInfo receiver;
    private String receiverId;

    public static EmqRemarkFragment newInstance() {
        return new EmqRemarkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_remark, container, false);
    }

    private void bindListeners() {

        nextButton.setOnClickListener(this);

    }

    private void fillReceiverInfo() {
        bankNameLabel.setText(receiver.getBankName());
        displayNameLabel.setText(receiver.getAccountNumber());
        nameLabel.setText(receiver.getFullName());
    }

    private void observeViewModel() {

        // START shows the loading indicator and returns early. Any other status falls through to
        // hideLoading, and failures also show a dialog through the hosting activity.
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {

                    case START:
                        showLoading();
                        return;

                    case FAIL:
                    case ERROR:

                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;

                    case ACCESS_TOKEN_EXPIRE:

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }

                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity)
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);

                        break;
                    default:
                        break;
                }

                hideLoading();

            }

        };

        // The quote is stored on the receiver itself, so EmqConfirmActivity gets the receiver and
        // its quote in one extra.
        Observer<TransferQuote> quoteObserver = new Observer<TransferQuote>() {
            @Override
            public void onChanged(TransferQuote quote) {

                receiver.setQuote(quote);

                Intent intent = new Intent(getActivity(), EmqConfirmActivity.class);
                intent.putExtra("EMQ_SELECT_RECEIVER", receiver);

                startActivity(intent);
            }
        };

        Observer<PayeeInfo> receiverObserver = new Observer<PayeeInfo>() {
            @Override
            public void onChanged(PayeeInfo payeeInfo) {

                // Replaces any receiver given through setReceiver, so Next then uses the loaded
                // payee's id.
                receiver = payeeInfo;
                fillReceiverInfo();
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getSummaryData().observe(this, quoteObserver);
        viewModel.getPayeeData().observe(this, receiverObserver);
    }

    /**
     * If set before onActivityCreated, it fills the labels there. If set later, Next still uses
     * it, but the labels are not filled.
     */
    public void setReceiver(PayeeInfo receiver) {
        this.receiver = receiver;
    }

    /**
     * Read only in onActivityCreated, so setting it afterwards loads nothing.
     */
    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        bankNameLabel = getView().findViewById(R.id.lblBankName);
        amountInput = getView().findViewById(R.id.txtAmount);
        remarkLabel = getView().findViewById(R.id.txtRemark);
        remarkButton = getView().findViewById(R.id.btnSelectRemark);
        nextButton = getView().findViewById(R.id.btnNext);
        displayNameLabel = getView().findViewById(R.id.lblDisplayName);
        nameLabel = getView().findViewById(R.id.lblName);
        currencyButton = getView().findViewById(R.id.btnCurrency);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();

        onFragmentReady();
        bindListeners();

        // FpsUtils.amountInputFilter screens each edit to the field. The focus listener below only
        // formats text that already parses.
        amountInput.setFilters(new InputFilter[]{FpsUtils.amountInputFilter()});
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, text such as "1234.5" or "1,234.5" becomes "1,234.50".
                // Locale.US keeps the comma and dot fixed whatever the device locale. setText is
                // skipped when the text is already in that form, so an unchanged value is not
                // rewritten.
                if (!hasFocus) {
                    try {

                        // Empty or non-numeric text throws here and is left as typed by the empty
                        // catch.
                        Double amount = Double.parseDouble(amountInput.getText().toString().replace(",", ""));

                        String formatted = String.format(Locale.US, "%,.2f", amount);

                        if (!amountInput.getText().toString().equalsIgnoreCase(formatted))
                            amountInput.setText(formatted);

                    } catch (Exception e) {

                    }
                }

            }
        });

        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus, which runs the formatting above, and hides the keyboard.
                // Returning false also lets the default handling of the action run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    amountInput.clearFocus();
                    FpsUtils.hideKeyboard(getActivity());
                }

                return false;
            }
        });

        // A non-empty receiverId wins: the payee is loaded by it and replaces receiver when it
        // arrives. Otherwise a receiver set earlier is shown. With neither, the labels stay blank.
        if (!TextUtils.isEmpty(receiverId)) {
            viewModel.loadPayee(receiverId);
        } else if (receiver != null) {
            fillReceiverInfo();
        }

        FpsUtils.disableLongClickSelection(amountInput);
    }

    @Override
    public void onClick(View v) {

        // No quote is asked for while there is no receiver yet, e.g. while its payee is loading.
        if (v == nextButton && receiver != null) {

            // The raw text is read, so both typed and reformatted values reach the checks below.
            String amount = amountInput.getText().toString();

            MessageDialog dialog;

            // An empty field gets its own message and never reaches the range check.
            if (TextUtils.isEmpty(amount)) {

                dialog = new MessageDialog(getActivity(), getString(R.string.error_emq_empty_amount));
                dialog.show();

                return;
            }

            // Commas are removed so both raw and formatted text parse. Both bounds are inclusive:
            // 500 and "8,000.00" pass, while 499.99 and 8000.01 show the error, as does text that
            // is no number, such as a lone ".".
            Double dAmount;
            try {
                dAmount = Double.valueOf(amount.replace(",", ""));
            } catch (NumberFormatException e) {
                // Unparsable text becomes 0, which is below 500 and so shows the invalid-amount
                // message.
                dAmount = 0d;
            }
            if ((dAmount >= 500) && (dAmount <= 8000)) {

                // The quote comes back through getSummaryData, whose observer opens the
                // confirmation screen.
                viewModel.createTransfer(receiver.getPayeeId(), dAmount);

            } else {
                // Error

                dialog = new MessageDialog(getActivity(), getString(R.string.error_emq_invalid_amount));
                dialog.show();

                return;
            }
        }

    }
}
