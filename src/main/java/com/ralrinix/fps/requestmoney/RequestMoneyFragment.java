/*
 * Lets the user pick HKD or CNY, enter a total amount and a split count from 1 to 99, and see the
 * amount per person. splitCount and the text of amountLabel are shared state: every listener
 * recalculates the label through updateAmountDisplay, and Next checks that label and sends it to
 * the view model as a DYNAMIC request. When the model then publishes non-empty raw data, the
 * fragment opens RequestMoneyQRCodeActivity with the currency, the per-person amount and the raw
 * data. Views are bound and listeners set in onActivityCreated, and the view model and observers
 * come before the listeners that use them.
 */
package com.ralrinix.fps.requestmoney;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.KeyValue;
import com.ralrinix.fps.model.adapter.FieldValueAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.RequestMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.IntRangeInputFilter;

import java.util.ArrayList;
import java.util.Locale;

public class RequestMoneyFragment extends BaseFragment implements View.OnClickListener,
        BaseRecyclerAdapter.OnItemClickListener {

    private TextView currencyLabel, amountLabel;
    private EditText splitCountInput, amountInput;
    private Button addButton, minusButton, nextButton, currencyButton;
    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private RequestMoneyViewModel viewModel;
    private FieldValueAdapter currencyAdapter;

    /**
     * Filled with the two currency entries in onActivityCreated and used as the bottom sheet's
     * list. onItemClick indexes it by adapter position.
     */
    private ArrayList<KeyValue> currencies = new ArrayList<>();
    /**
     * Mirrors the number in splitCountInput. The buttons keep it between 1 and 99, and it starts
     * at 1.
     */
    private int splitCount = 1;

    public static RequestMoneyFragment newInstance() {
        return new RequestMoneyFragment();
    }

    /**
     * Computes the amount per person, amount / splitCount, from the raw input with commas removed.
     * It shows the result with grouping and two decimals in Locale.US. For example, "1,000" with a
     * split of 3 gives 1000 / 3 = 333.333, shown as "333.33".
     */
    private void updateAmountDisplay(){
        if (TextUtils.isEmpty(amountInput.getText().toString())) {
            // Empty input shows "0.00".
            amountLabel.setText(String.format(Locale.US, "%.2f", 0.00));
        } else {
            try {
                double totalAmount = Double.parseDouble(amountInput.getText().toString()
                        .replace(",", ""));
                amountLabel.setText(String.format(Locale.US, "%,.2f", totalAmount / splitCount));
            } catch (Exception e){
                // Text that does not parse, such as a lone ".", also shows "0.00".
                amountLabel.setText(String.format(Locale.US, "%,.2f", 0.00));
            }
        }
    }

    /**
     * Follows the same status handling as PersonalQRCodeFragment, without the ACCT_BLOCK case. A
     * START status returns before hideLoading.
     */
    private void observeResults(){
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {
                    case START:
                        showLoading();
                        return;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity){
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity){
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }

                hideLoading();
            }
        };
        Observer<String> rawDataObserver = new Observer<String>() {
            @Override
            public void onChanged(String rawData) {
                // The amount extra is the per-person label with commas removed, for example
                // "1,234.50" becomes "1234.50". The currency extra is the button's text.
                if (!TextUtils.isEmpty(rawData)){
                    Intent intent = new Intent(getActivity(), RequestMoneyQRCodeActivity.class);
                    intent.putExtra("REQUEST_MONEY_CCY_KEY",
                            currencyButton.getText().toString());
                    intent.putExtra("REQUEST_MONEY_AMOUNT_KEY",
                            amountLabel.getText().toString().replace(",", ""));
                    intent.putExtra("REQUEST_MONEY_QRCODE_RAWDATA_KEY", rawData);
                    startActivity(intent);
                }
            }
        };

        viewModel.getStatusLiveData().observe(this, statusObserver);
        viewModel.getRawDataLiveData().observe(this, rawDataObserver);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder,
                            int position) {
        // Default rows set the chosen currency, in upper case, on both the button and the label. A
        // footer row only closes the sheet. The position is used directly as an index into
        // currencies, so the default rows must line up with the list entries.
        if (adapter == currencyAdapter){
            if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT){
                bottomSheet.dismiss();
                currencyButton.setText(currencies.get(position).value.toUpperCase());
                currencyLabel.setText(currencies.get(position).value.toUpperCase());
            } else if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER){
                bottomSheet.dismiss();
            }
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        currencyLabel = getView().findViewById(R.id.lblCurrency);
        splitCountInput = getView().findViewById(R.id.lblSplitCount);
        addButton = getView().findViewById(R.id.btnAdd);
        minusButton = getView().findViewById(R.id.btnMinus);
        amountInput = getView().findViewById(R.id.txtAmount);
        currencyButton = getView().findViewById(R.id.btnCurrency);
        amountLabel = getView().findViewById(R.id.lblAmount);
        nextButton = getView().findViewById(R.id.btnNext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // The model is scoped to the activity, and initialize and the observers are set before any
        // button can send a request.
        viewModel = ViewModelProviders.of(getActivity()).get(RequestMoneyViewModel.class);
        viewModel.initialize();
        observeResults();

        currencyButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // These are added on each onActivityCreated call on this instance.
        currencies.add(new KeyValue("hkd", "HKD"));
        currencies.add(new KeyValue("cny", "CNY"));
        currencyAdapter = new FieldValueAdapter(getActivity(), currencies);
        currencyAdapter.setOnItemClickListener(this);

        // This is set before the split-count watcher is attached, so it does not trigger that
        // watcher.
        splitCountInput.setText("" + splitCount);
        updateAmountDisplay();

        amountInput.setFilters(new InputFilter[]{FpsUtils.amountInputFilter()});
        // The per-person label is recalculated on every edit of the amount.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateAmountDisplay();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // On losing focus, the amount is rewritten in grouped two-decimal form, for example
        // "1234.5" becomes "1,234.50". The watcher strips commas again, so the label stays
        // correct. The text is replaced only when it differs, and input that does not parse is
        // left as typed.
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        double userInputValue = Double.parseDouble(amountInput.getText().toString().replace(",", ""));
                        String stringValue = String.format(Locale.US, "%,.2f", userInputValue);
                        if (!amountInput.getText().toString().equalsIgnoreCase(stringValue)){
                            amountInput.setText(stringValue);
                        }
                    } catch (Exception e){

                    }
                }
            }
        });
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing focus here triggers the reformatting above before the keyboard is
                // hidden. Returning false lets the default Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    amountInput.clearFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
                }

                return false;
            }
        });

        // Typed split counts are limited to the range 1 to 99 by this filter.
        splitCountInput.setFilters(new InputFilter[]{new IntRangeInputFilter(1, 99)});
        splitCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text becomes the new splitCount. When the field is empty, splitCount
                // keeps its last value. The "0.00" set here is then replaced straight away by
                // updateAmountDisplay, which uses that last value.
                String text = editable.toString();
                if (!TextUtils.isEmpty(text)){
                    splitCount = Integer.parseInt(text);
                } else {
                    amountLabel.setText("0.00");
                }
                updateAmountDisplay();
            }
        });
        splitCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field empty resets it and splitCount to 1.
                if (!hasFocus && TextUtils.isEmpty(splitCountInput.getText().toString())){
                    splitCountInput.setText("1");
                    splitCount = 1;
                    updateAmountDisplay();
                }
            }
        });
        splitCountInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // setFocusable(false) drops focus, which runs the reset above if the field is
                // empty. setFocusableInTouchMode(true) also makes the view focusable again, so the
                // field can be tapped later. Returning true consumes the Enter key.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    splitCountInput.setFocusable(false);
                    splitCountInput.setFocusableInTouchMode(true);

                    FpsUtils.hideKeyboard(getActivity());
                    return true;
                }

                return false;
            }
        });
        FpsUtils.disableLongClickSelection(splitCountInput);
    }

    @Override
    public void onClick(View view) {
        // The sheet is kept in bottomSheet so onItemClick can dismiss it.
        if (view == currencyButton){
            FpsUtils.hideKeyboard(getActivity());
            amountInput.clearFocus();
            // select currencies dialog
            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity) getActivity(),
                    currencyAdapter,
                    R.layout.bottom_sheet_recycler_view);
        } else if (view == addButton){
            amountInput.clearFocus();
            // The split count goes up only below 99 and down only above 1. setText then fires the
            // watcher as well, which parses the same value.
            if (splitCount < 99){
                splitCount++;
            }
            splitCountInput.setText(splitCount + "");
            updateAmountDisplay();
        } else if (view == minusButton){
            amountInput.clearFocus();
            if (splitCount > 1){
                splitCount--;
            }
            splitCountInput.setText(splitCount + "");
            updateAmountDisplay();
        } else if (view == nextButton){
            // Validation runs in this order: empty amount, a lone ".", then a present split count.
            // Clearing focus first reformats the amount.
            amountInput.clearFocus();
            MessageDialog messageDialog = null;
            if (TextUtils.isEmpty(amountInput.getText().toString())){
                // no amount entered
                messageDialog = new MessageDialog(getActivity(),
                        getString(R.string.error_request_empty_amount));
            } else if (amountInput.getText().toString().equalsIgnoreCase(".")){
                // only a dot character
                messageDialog = new MessageDialog(getActivity(),
                        getString(R.string.error_request_valid_amount));
            } else if (!TextUtils.isEmpty(splitCountInput.getText().toString())){
                // normalise the amount to two decimals
                double totalAmount;
                try {
                    // This parses the per-person label, not the total. For example, a total of 5
                    // split 6 ways gives 0.83, which fails the 1.00 check below.
                    totalAmount = Double.parseDouble(amountLabel.getText().toString()
                            .replace(",", ""));
                    if (!amountLabel.getText().toString().equalsIgnoreCase(String.format(Locale.US,
                            "%,.2f", totalAmount))){
                        amountLabel.setText(String.format(Locale.US, "%,.2f", totalAmount));
                    }
                } catch (Exception e){
                    messageDialog = new MessageDialog(getActivity(),
                            getString(R.string.error_request_valid_amount));
                    messageDialog.show();
                    return;
                }

                // amount are allowed not less then 1 dollar
                if (totalAmount < 1.00){
                    if (currencyButton.getText().toString().equalsIgnoreCase("CNY")){
                        messageDialog = new MessageDialog(getActivity(),
                                getString(R.string.error_request_at_least_one_dollar_cny));
                    } else {
                        messageDialog = new MessageDialog(getActivity(),
                                getString(R.string.error_request_at_least_one_dollar));
                    }
                    messageDialog.show();
                    return;
                }

                // The request carries the per-person amount without grouping. Its raw data comes
                // back through rawDataObserver, which opens the QR screen.
                viewModel.requestMoney("DYNAMIC", currencyButton.getText().toString(),
                        amountLabel.getText().toString().replace(",", ""));
            } else {
                // An empty split-count field is reported as needing at least one person.
                messageDialog = new MessageDialog(getActivity(),
                        getString(R.string.error_request_at_least_one_people));
            }

            // messageDialog is null only when the request was sent. The branches that show their
            // own dialog return before this point.
            if (messageDialog != null){
                messageDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_money, container, false);
    }
}
