/*
 * Collects a manual bank transfer to a payee: name, bank, account type, account number, amount,
 * currency and remark. The bank picker and the recent-payee list are separate activities whose
 * results return through onActivityResult. Currency, account type and remark are chosen in bottom
 * sheets that report to onItemClick and share one dialog field. The next button runs submit, which
 * validates the form, builds a PaymentRequest and asks the activity-scoped ParticipantViewModel to
 * load the chosen bank; the participant observer then completes the request and opens
 * TranbankConfirmActivity.
 */
package com.ralrinix.fps.tranbank;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.CategoryItem;
import com.ralrinix.fps.model.KeyValue;
import com.ralrinix.fps.model.NameCount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.adapter.CurrencyAdapter;
import com.ralrinix.fps.model.adapter.FieldValueAdapter;
import com.ralrinix.fps.model.adapter.RemarkCategoryAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.TextWatchers;

import java.util.ArrayList;
import java.util.Locale;

public class TranbankAddAccFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener {
    private EditText bankText, remarkText, nameText, amountText, bankAccountText;

    /**
     * Bank chosen in the bank picker or recent list; submit stops while it is null, and the
     * participant observer replaces it with the freshly loaded record.
     */
    private ReceiverAccount selectedBank;

    private Button nextButton, currencyButton;
    private ImageButton remarkButton;
    private ImageView recentArrow, bankArrow, accountTypeArrow, fpsLogo;

    private FieldValueAdapter currencyAdapter;
    private RemarkCategoryAdapter remarkAdapter;
    private CurrencyAdapter accountTypeAdapter;
    /**
     * Whichever sheet onClick opened last; each opening overwrites it, and onItemClick dismisses
     * the sheet it holds.
     */
    private android.support.design.widget.BottomSheetDialog bottomSheet;

    /**
     * Rows of the currency sheet; onItemClick indexes this list by adapter position, so it must
     * match what currencyAdapter shows.
     */
    private ArrayList<KeyValue> currencies = new ArrayList<>();
    private ArrayList<NameCount> accountTypes = new ArrayList<>();
    /**
     * Sent as the payee id type; onActivityCreated sets it to the first entry of accountTypes, so
     * it is empty only before then.
     */
    private String accountType = "";

    private ParticipantViewModel viewModel;

    private PaymentRequest transfer;

    public static TranbankAddAccFragment newInstance() {
        return new TranbankAddAccFragment();
    }

    /**
     * Uses the payee contact's proxy id as the account number and resets the account type to the
     * first listed type; it needs accountTypes to be non-empty, which onActivityCreated ensures.
     */
    private void fillFields(Payee payee) {
        nameText.setText(payee.getName());
        bankAccountText.setText(payee.getContact().proxyId);
        accountType = accountTypes.get(0).name;
    }

    /**
     * onClick tells these views apart by identity, so this must run after onFragmentReady has
     * bound the fields.
     */
    private void setClickListeners() {
        nextButton.setOnClickListener(this);
        bankArrow.setOnClickListener(this);
        bankText.setOnClickListener(this);
        currencyButton.setOnClickListener(this);
        recentArrow.setOnClickListener(this);
        accountTypeArrow.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
    }

    private void setupInputs() {
        amountText.setFilters(new InputFilter[]{FpsUtils.amountInputFilter()});
        // On losing focus, reformats the amount with grouping and two decimals, so typing 1234.5
        // becomes 1,234.50. Commas are stripped before parsing so an already formatted value
        // parses again; text that fails to parse is left as typed, and the field is only rewritten
        // when the formatted form differs.
        amountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        String formattedAmount = String.format(Locale.US, "%,.2f", Double.parseDouble(amountText.getText().toString().replace(",", "")));

                        if (!amountText.getText().toString().equalsIgnoreCase(formattedAmount)) {
                            amountText.setText(formattedAmount);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        remarkText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        remarkText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        nameText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // The watcher gets the same 70-character limit that submit checks with isValidName.
        nameText.addTextChangedListener(TextWatchers.createNameWatcher(nameText, 70));
    }

    /**
     * Checks the fields in a fixed order and shows a dialog for the first failure only: name
     * present and valid, bank chosen, account type set, account number and amount present. It then
     * checks the amount, builds the request and starts the participant load; navigation happens
     * later in the observer, not here.
     */
    private void submit() {
        String payeeBankAccount = bankAccountText.getText().toString();
        String payeeName = nameText.getText().toString();
        // Commas from the focus formatting are removed, so 1,234.50 is checked and parsed as
        // 1234.50.
        String amount = amountText.getText().toString().replace(",", "");

        // Check validation before proceeding to next page
        if (TextUtils.isEmpty(payeeName)) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_payee_name)).show();
        } else if (!FpsUtils.isValidName(payeeName, 0, 70)) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_invalid_account_name)).show();
        } else if (selectedBank == null) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_select_bank)).show();
        } else if (TextUtils.isEmpty(accountType)) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_acct_type)).show();
        } else if (TextUtils.isEmpty(payeeBankAccount)) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_bank_account)).show();
        } else if (TextUtils.isEmpty(amount)) {
            new MessageDialog(getActivity(), getString(R.string.error_bank_amount)).show();
        } else {
            String ccy = currencyButton.getText().toString();

            try {
                // An amount below 1 stops submission; only HKD and CNY show a message, and any
                // other currency text returns without one. Text that does not parse, such as a
                // lone dot, shows the invalid-amount dialog instead.
                Double amountCheck = Double.parseDouble(amount);

                if (amountCheck < 1) {
                    if (ccy.equalsIgnoreCase("HKD")) {
                        new MessageDialog(getActivity(), getString(R.string.error_bank_amount_least)).show();
                    } else if (ccy.equalsIgnoreCase("CNY")) {
                        new MessageDialog(getActivity(), getString(R.string.error_bank_amount_least_cny)).show();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                new MessageDialog(getActivity(), getString(R.string.error_bank_valid_amount)).show();
                return;
            }

            // A new request is built on each submit that passes validation. The name is trimmed,
            // commas are removed from the formatted amount, and the Chinese name is sent empty.
            transfer = new PaymentRequest();
            transfer.setLang(LocaleUtils.getRegionCode(getActivity()));
            transfer.setInputType(PaymentRequest.INPUT_TYPE_MANUAL);
            transfer.setPayeeId(payeeBankAccount);
            transfer.setPayeeIdType(accountType);
            transfer.setPayeeName(payeeName.trim());
            transfer.setPayeeNameZh("");
            transfer.setPayeeAgent(selectedBank.getClearingCode());
            transfer.setCcy(currencyButton.getText().toString());
            transfer.setAmount(FpsUtils.formatAmount(amount).replace(",", ""));
            transfer.setRemarks(remarkText.getText().toString());

            // The service mode prefers the bank's getRtSwitchStatus value and falls back to its
            // default receipt mode; the participant observer repeats this choice with the reloaded
            // record.
            if (!TextUtils.isEmpty(selectedBank.getRtSwitchStatus())) {
                transfer.setBusinessService(selectedBank.getRtSwitchStatus());
            } else {
                transfer.setBusinessService(selectedBank.getDefaultReceiptMode());
            }

            transfer.setDefaultAgent("N");
            transfer.setPayeeCustomerType("PERS");

            // The result arrives through the observers registered in observeViewModel, not as a
            // return value.
            viewModel.loadParticipant(selectedBank.getClearingCode(), "Y");
        }
    }

    /**
     * Tells the sheets apart by adapter identity: currency rows set the button text, account-type
     * rows set accountType, and remark rows fill the remark field.
     */
    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // View type 1 applies the selected row; view type 2 only closes the sheet
        if (adapter == currencyAdapter) {
            switch (holder.getViewType()) {
                case BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT:
                    bottomSheet.dismiss();

                    // The value is shown uppercased on the button, and submit later reads it back
                    // as the currency.
                    KeyValue currency = currencies.get(position);
                    currencyButton.setText(currency.value.toUpperCase());

                    break;

                case BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER:
                    bottomSheet.dismiss();
                    break;
            }
        } else if (adapter == accountTypeAdapter) {
            switch (holder.getViewType()) {
                case BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT:
                    bottomSheet.dismiss();

                    NameCount selected = accountTypes.get(position);
                    accountType = selected.name;

                    break;

                case BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER:
                    bottomSheet.dismiss();
                    break;
            }
        } else if (adapter == remarkAdapter) {
            switch (holder.getViewType()) {
                case BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT:
                    bottomSheet.dismiss();

                    // A fresh default-category list is indexed by position, so it must come in the
                    // same order as the list given to remarkAdapter.
                    CategoryItem category = CategoryItem.defaultCategories(getActivity()).get(position);
                    remarkText.setText(category.label);

                    break;

                case BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER:
                    bottomSheet.dismiss();
                    break;
            }
        }
    }

    /**
     * Binds the view fields; onActivityCreated calls this first because the listeners and input
     * setup that follow use these references.
     */
    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        nextButton = getView().findViewById(R.id.btnNext);
        currencyButton = getView().findViewById(R.id.btnCurrency);
        remarkButton = getView().findViewById(R.id.btnSelectRemark);

        recentArrow = getView().findViewById(R.id.imgRecentArrow);
        bankArrow = getView().findViewById(R.id.imgBankArrow);

        amountText = getView().findViewById(R.id.txtAmount);
        bankText = getView().findViewById(R.id.txtBank);
        nameText = getView().findViewById(R.id.txtName);
        bankAccountText = getView().findViewById(R.id.txtBankAccount);
        remarkText = getView().findViewById(R.id.txtRemark);
        accountTypeArrow = getView().findViewById(R.id.imgAccountTypeArrow);

        fpsLogo = getView().findViewById(R.id.imgFPSLogo);
    }

    /**
     * Both observers are tied to this fragment's lifecycle. viewModel must already be obtained and
     * initialised, as onActivityCreated does before calling this.
     */
    public void observeViewModel() {
        Observer<ApiResult> apiResultObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows loading and SUCCESS returns without hiding it, so the indicator
                // stays up until the participant observer hides it; every other handled status
                // reaches hideLoading.
                switch (apiResult.status) {
                    case START:
                        showLoading();
                        return;

                    case SUCCESS:
                        return;

                    // These two cases cast the host to BaseActivity directly, while the cases
                    // below check its type first.
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;

                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }

                hideLoading();
            }
        };

        viewModel.getState().observe(this, apiResultObserver);

        viewModel.getSingleParticipant().observe(this, new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(ReceiverAccount receiverAccount) {
                // A null participant is ignored and loading stays visible. Otherwise the service
                // mode is recomputed from this record, overriding what submit set from the
                // picker's copy, and the request and record are both passed to the confirmation
                // screen.
                if (receiverAccount != null) {
                    if (!TextUtils.isEmpty(receiverAccount.getRtSwitchStatus())) {
                        transfer.setBusinessService(receiverAccount.getRtSwitchStatus());
                    } else {
                        transfer.setBusinessService(receiverAccount.getDefaultReceiptMode());
                    }

                    selectedBank = receiverAccount;

                    Intent intent = new Intent(getActivity(), TranbankConfirmActivity.class);
                    intent.putExtra(AppConstants.tranbankSendMoneyKey, transfer);
                    intent.putExtra(AppConstants.tranbankParticipantKey, receiverAccount);
                    startActivity(intent);

                    hideLoading();
                }
            }
        });
    }

    /**
     * Order matters: views are bound, then listeners and input rules, then sheet lists and
     * adapters, then the view model, then observers. accountTypes holds the single BBAN entry,
     * which becomes the default account type.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
        setClickListeners();
        setupInputs();

        currencies.add(new KeyValue("hkd", "HKD"));
        currencies.add(new KeyValue("cny", "CNY"));

        currencyAdapter = new FieldValueAdapter(getActivity(), currencies);
        currencyAdapter.setOnItemClickListener(this);
        currencyAdapter.allowLoadMore();

        accountTypes.add(new NameCount("BBAN", 0));

        accountTypeAdapter = new CurrencyAdapter(getActivity(), accountTypes);
        accountTypeAdapter.setOnItemClickListener(this);
        accountTypeAdapter.allowLoadMore();

        // The remark adapter gets its own default-category list; onItemClick builds another one to
        // look up the tapped label.
        remarkAdapter = new RemarkCategoryAdapter(getActivity(), CategoryItem.defaultCategories(getActivity()));
        remarkAdapter.setOnItemClickListener(this);
        remarkAdapter.allowLoadMore();

        accountType = accountTypes.get(0).name;

        // These filters replace any set from the layout; the account-number watcher gets the same
        // maximum.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(AppConstants.bankAccountMaxLength)};
        bankAccountText.setFilters(filters);
        bankAccountText.addTextChangedListener(TextWatchers.createAccountNumberWatcher(bankAccountText, AppConstants.bankAccountMaxLength));

        InputFilter[] remarkFilters = new InputFilter[]{new InputFilter.LengthFilter(AppConstants.transferRemarkMaxLength)};
        remarkText.setFilters(remarkFilters);

        // Scoped to the activity rather than this fragment; initLiveData runs before the observers
        // attach.
        viewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        viewModel.initLiveData();

        observeViewModel();

        // Saved language en shows the English logo, tc or sc the Chinese one, and anything else
        // also falls back to English.
        if (LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("en")) {
            fpsLogo.setImageResource(R.drawable.fps_en);
        } else if (LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("tc") || LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("sc")) {
            fpsLogo.setImageResource(R.drawable.fps_cn);
        } else {
            fpsLogo.setImageResource(R.drawable.fps_en);
        }
    }

    /**
     * Cancelled or failed results are ignored. Each expected extra is read independently, and a
     * missing key or null value leaves the form as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Bundle extras = data.getExtras();

        // 8001 comes from the bank picker and 8002 from the recent list in onClick.
        if (requestCode == 8001) {
            if (extras != null && extras.containsKey(AppConstants.tranbankParticipantKey)) {
                ReceiverAccount account = (ReceiverAccount) extras.get(AppConstants.tranbankParticipantKey);

                if (account != null) {
                    selectedBank = account;
                    bankText.setText(account.getLocalizedName(getContext()));
                }
            }
        } else if (requestCode == 8002) {
            if (extras != null && extras.containsKey(AppConstants.tranbankRecentKey)) {
                Payee payee = (Payee) extras.get(AppConstants.tranbankRecentKey);

                if (payee != null) {
                    fillFields(payee);
                }
            }

            // The recent list may also return the payee's bank, which then replaces the selected
            // bank and its label.
            if (extras != null && extras.containsKey(AppConstants.tranbankParticipantKey)) {
                ReceiverAccount account = (ReceiverAccount) extras.get(AppConstants.tranbankParticipantKey);

                if (account != null) {
                    selectedBank = account;
                    bankText.setText(account.getLocalizedName(getContext()));
                }
            }
        }
    }

    /**
     * The pickers report back through onActivityResult. The three sheet buttons hide the keyboard
     * first, then show their sheet and store it in bottomSheet so onItemClick can dismiss it.
     */
    @Override
    public void onClick(View view) {
        if (view == nextButton) {
            submit();
        } else if (view == bankArrow || view == bankText) {
            startActivityForResult(new Intent(getActivity(), TranbankSelectBankActivity.class), 8001);
        } else if (view == currencyButton) {
            FpsUtils.hideKeyboard(getActivity());

            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity) getActivity(), currencyAdapter, R.layout.bottom_sheet_recycler_view);
        } else if (view == recentArrow) {
            Intent intent = new Intent(getActivity(), TranbankListActivity.class);
            startActivityForResult(intent, 8002);
        } else if (view == remarkButton) {
            FpsUtils.hideKeyboard(getActivity());

            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity) getActivity(), remarkAdapter, R.layout.bottom_sheet_recycler_view);
        } else if (view == accountTypeArrow) {
            FpsUtils.hideKeyboard(getActivity());

            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity) getActivity(), accountTypeAdapter, R.layout.bottom_sheet_recycler_view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tranbank_add, container, false);
    }
}
