/*
 * Collects the amount, currency, remark, receiving participant and, for corporate payees, a debtor
 * reference for a payment to one payee, then passes a built PaymentRequest to PayDetailActivity.
 * The host supplies the payee, the participant list and optionally an account state and a preset
 * payment before onActivityCreated, which reads them to fill and lock the form. Currency and
 * remark come from bottom sheets through onItemClick, and a different participant comes back from
 * PaySelectBankActivity in onActivityResult. Pressing next asks the activity-scoped
 * ParticipantViewModel to load account detail; singleParticipantObserver stores it on
 * selectedParticipant and calls submitPayment, which validates and builds the request.
 */
package com.ralrinix.fps.pay;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.BillPayee;
import com.ralrinix.fps.model.CategoryItem;
import com.ralrinix.fps.model.KeyValue;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.adapter.FieldValueAdapter;
import com.ralrinix.fps.model.adapter.RemarkCategoryAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.TextWatchers;

import java.util.ArrayList;
import java.util.Locale;

public class SendMoneyFragment extends BaseFragment implements View.OnClickListener,
        BaseRecyclerAdapter.OnItemClickListener {
    private TextView phoneNoLabel;
    private TextView bankNameLabel;
    private TextView nameLabel;
    private TextView displayNameLabel;
    private ImageView fpsTypeImage;
    private ImageView fpsLogoImage;
    private Button currencyButton;
    private EditText amountInput;
    private EditText remarkInput;
    private ImageButton selectRemarkButton;
    private ImageButton selectBankButton;
    private EditText debtorRefInput;
    private View debtorContainer;

    private Button nextButton;

    private Payee contact;

    private FieldValueAdapter currencyAdapter;
    private RemarkCategoryAdapter remarkAdapter;
    /**
     * Filled with hkd then cny in onActivityCreated; onItemClick reads the picked entry by adapter
     * position.
     */
    private ArrayList<KeyValue> currencies = new ArrayList<>();
    private android.support.design.widget.BottomSheetDialog bottomSheet;

    /**
     * The first entry of participants as chosen by PayeeAccount.getFirst, marked selected and
     * shown with the default title.
     */
    private PayeeAccount defaultParticipant;
    private ArrayList<PayeeAccount> participants;

    /**
     * Starts as defaultParticipant, may be replaced by the contact's last agent or by the bank
     * picker result, and is what submitPayment validates and sends.
     */
    private PayeeAccount selectedParticipant;
    /**
     * A preset request given through setPreviousPayment; it decides the input type, QR raw data
     * and which fields are locked.
     */
    private PaymentRequest previousPayment;

    /**
     * Set by setPreviousPayment when the preset carries an amount, a currency or a non-default
     * agent; onActivityCreated then locks the bank button and possibly currency and amount.
     */
    private boolean isPresetLocked = false;

    private ParticipantViewModel viewModel;

    /**
     * Sent as the request's default agent: "Y" while the default participant is used, "N" after a
     * participant is picked or a locking preset arrives.
     */
    private String participantFlag = "Y";
    /**
     * Device contact found by the first participant's proxy id; its name, when non-empty, is shown
     * instead of the participant display name.
     */
    private Payee resolvedContact = null;
    /**
     * Account state that arrived through setParticipantState before any participant list;
     * setParticipants applies it to the new default participant.
     */
    private ReceiverAccount pendingParticipantState;

    public SendMoneyFragment() {
    }

    public static SendMoneyFragment newInstance(Payee contact) {
        SendMoneyFragment fragment = new SendMoneyFragment();
        fragment.setContact(contact);
        return fragment;
    }

    /**
     * setFilters replaces the whole filter array, so the unsafe-character filter set here is
     * replaced by the amount filter later in onActivityCreated.
     */
    private void setupInputs() {
        amountInput.setFilters(new InputFilter[]{
                FpsUtils.unsafeCharFilter
        });

        // Attaches the word watcher built with a limit of 35 to the debtor reference field.
        debtorRefInput.addTextChangedListener(TextWatchers.
                createWordWatcher(debtorRefInput, 35));
    }

    /**
     * Checks run in order: participant with an agent, non-empty amount, parseable amount, amount
     * of at least 1, then account detail; each failure shows a dialog and returns before anything
     * is built.
     */
    public void submitPayment() {
        if (selectedParticipant == null ||
                TextUtils.isEmpty(selectedParticipant.getAgent())) {
            MessageDialog messageDialog = new MessageDialog(getActivity(),
                    getString(R.string.error_pay_not_select_participant));

            messageDialog.show();
            return;
        }

        if (TextUtils.isEmpty(amountInput.getText().toString())) {
            MessageDialog messageDialog = new MessageDialog(getActivity(),
                    getString(R.string.error_pay_empty_amount));

            messageDialog.show();
            return;
        }

        double paymentAmount;
        try {
            // Commas are stripped before parsing and the field is rewritten in US grouping, so
            // "1000" becomes "1,000.00"; a zero or negative value clears the field instead.
            paymentAmount = Double.parseDouble(amountInput.getText().toString().replace(",", ""));
            String newAmount = String.format(Locale.US, "%,.2f", paymentAmount);
            if (!amountInput.getText().toString().equalsIgnoreCase(newAmount)) {
                amountInput.setText(paymentAmount > 0 ?
                        String.format(Locale.US, "%,.2f", paymentAmount) : "");
            }
        } catch (Exception e) {
            MessageDialog messageDialog = new MessageDialog(getActivity(),
                    getString(R.string.error_pay_valid_amount));

            messageDialog.show();
            return;
        }

        // Values between 0 and 1 pass parsing but stop here, e.g. "0.5" is rewritten to "0.50" and
        // then rejected, with the message chosen by whether the currency button reads CNY.
        if (paymentAmount < 1) {
            MessageDialog messageDialog;
            if (currencyButton.getText().toString().equalsIgnoreCase("CNY")) {
                messageDialog = new MessageDialog(getActivity(),
                        getString(R.string.error_pay_at_least_one_dollar_cny));
            } else {
                messageDialog = new MessageDialog(getActivity(),
                        getString(R.string.error_pay_at_least_one_dollar));
            }
            messageDialog.show();
            return;
        }

        // Without account detail or a default receipt mode the request cannot be built. Without
        // detail a reload is requested, and singleParticipantObserver calls this method again once
        // the detail arrives; fresh detail without a receipt mode fails the payment, since
        // reloading would only bring it back.
        if (selectedParticipant.getAccountDetail() != null) {
            if (selectedParticipant.getAccountDetail().getDefaultReceiptMode() == null) {
                new MessageDialog(getActivity(), getString(R.string.error_pay_submitted_fail)).show();
                return;
            }

        } else {
            viewModel.loadParticipant(selectedParticipant.getAgent(), "Y");
            return;
        }

        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setLang(LocaleUtils.getRegionCode(getActivity()));
        // The request is marked as QR input only when the preset payment was QR input; every other
        // case, including no preset, is manual.
        paymentRequest.setInputType(previousPayment != null &&
                previousPayment.getInputType().equalsIgnoreCase(PaymentRequest.INPUT_TYPE_QRCODE) ?
                PaymentRequest.INPUT_TYPE_QRCODE : PaymentRequest.INPUT_TYPE_MANUAL);
        paymentRequest.setPayeeId(contact.getDisplayNumber());
        paymentRequest.setPayeeIdType(contact.getTypeCode());
        paymentRequest.setPayeeName(selectedParticipant.getCusDisplayedNameEn());
        paymentRequest.setPayeeNameZh(selectedParticipant.getCusDisplayedNameZh());
        paymentRequest.setPayeeAgent(selectedParticipant.getAgent());
        paymentRequest.setCcy(currencyButton.getText().toString());
        // Sent without grouping commas, so the displayed "1,000.00" goes out as "1000.00".
        paymentRequest.setAmount(amountInput.getText().toString().replace(",", ""));
        paymentRequest.setRemarks(remarkInput.getText().toString());
        // A debtor reference is sent only for CORP participants; all others get null even if the
        // field has text.
        paymentRequest.setDebtorReference(
                !TextUtils.isEmpty(selectedParticipant.getCustomerType()) &&
                        selectedParticipant.getCustomerType().equalsIgnoreCase("CORP") ?
                        debtorRefInput.getText().toString() : null);
        // Uses the real-time switch status when it is non-empty and otherwise the default receipt
        // mode, which the check above guarantees is non-null.
        paymentRequest.setBusinessService(
                !TextUtils.isEmpty(selectedParticipant.getAccountDetail().
                        getRtSwitchStatus())
                        ? selectedParticipant.getAccountDetail().getRtSwitchStatus()
                        : selectedParticipant.getAccountDetail().getDefaultReceiptMode());
        paymentRequest.setDefaultAgent(participantFlag);
        // QR raw data and supported options are copied only when present, leaving those request
        // fields unset otherwise.
        if (previousPayment != null && !TextUtils.isEmpty(previousPayment.getQrCodeRaw())) {
            paymentRequest.setQrCodeRaw(previousPayment.getQrCodeRaw());
        }
        if (selectedParticipant.getSupportedOptions() != null &&
                selectedParticipant.getSupportedOptions().size() > 0) {
            paymentRequest.setPayeeSupportedOptions(selectedParticipant.getSupportedOptions());
        }
        paymentRequest.setPayeeCustomerType(selectedParticipant.getCustomerType());


        // The payee, the request and the chosen participant travel as extras under these keys to
        // PayDetailActivity.
        Intent intent = new Intent(getActivity(), PayDetailActivity.class);
        intent.putExtra("SELECT_CONTACT_KEY", contact);
        intent.putExtra("SEND_MONEY_DATA_KEY", paymentRequest);
        intent.putExtra("SELECT_ADDRESSING_KEY", selectedParticipant);
        startActivity(intent);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // View type 1 is a data row, 2 the bottom spacing
        if (adapter == currencyAdapter) {
            if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
                bottomSheet.dismiss();
                // The chosen entry's value is upper-cased onto the button, and submitPayment later
                // sends the button text as the currency.
                currencyButton.setText(currencies.get(position).value.toUpperCase());
            } else if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER) {
                bottomSheet.dismiss();
            }
        } else if (adapter == remarkAdapter) {
            if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
                bottomSheet.dismiss();
                // The label comes from a fresh defaultCategories list at the tapped position,
                // which relies on it having the same order as the list given to remarkAdapter.
                remarkInput.setText(CategoryItem.
                        defaultCategories(getActivity()).get(position).label);
            } else if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER) {
                bottomSheet.dismiss();
            }
        }
    }

    /**
     * Must run before onActivityCreated for the lock to apply; getDefaultAgent is dereferenced, so
     * the preset needs a non-null default agent.
     */
    public void setPreviousPayment(PaymentRequest previousPayment) {
        this.previousPayment = previousPayment;

        if (previousPayment.getAmountValue() > 0 ||
                !TextUtils.isEmpty(previousPayment.getCcy()) ||
                previousPayment.getDefaultAgent().equalsIgnoreCase("N")) {
            isPresetLocked = true;
            participantFlag = "N";
        }
        // Checked after the lock rule, so a default agent of "Y" restores the flag: a preset with
        // amount 50 and agent "Y" ends locked with flag "Y".
        if (previousPayment.getDefaultAgent().equalsIgnoreCase("Y")) {
            participantFlag = "Y";
        }
    }

    /**
     * When the detail is both selected and expanded, the default participant is unmarked and loses
     * its default title, so onActivityCreated shows the detail's localized name with the bank
     * choice fixed.
     */
    public void setParticipantState(ReceiverAccount receiverAccount) {
        if (defaultParticipant != null) {
            defaultParticipant.setAccountDetail(receiverAccount);
            if (receiverAccount.selected && receiverAccount.expanded) {
                defaultParticipant.setSelected(false);
                defaultParticipant.setUseDefaultTitle(false);
            }
        } else {
            pendingParticipantState = receiverAccount;
        }
    }

    /**
     * Any state stored by an earlier setParticipantState is applied here; it is not cleared
     * afterwards.
     */
    public void setParticipants(ArrayList<PayeeAccount> participants) {
        this.participants = participants;
        defaultParticipant = PayeeAccount.getFirst(participants);
        if (defaultParticipant != null) {
            defaultParticipant.setSelected(true);
            defaultParticipant.setUseDefaultTitle(true);
        }
        if (pendingParticipantState != null) {
            defaultParticipant.setAccountDetail(pendingParticipantState);
            if (pendingParticipantState.selected && pendingParticipantState.expanded) {
                defaultParticipant.setSelected(false);
                defaultParticipant.setUseDefaultTitle(false);
            }
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // getView() is non-null here only because onActivityCreated calls this after onCreateView.
        phoneNoLabel = getView().findViewById(R.id.lblPhoneNo);
        displayNameLabel = getView().findViewById(R.id.lblDisplayName);
        nameLabel = getView().findViewById(R.id.lblName);
        fpsTypeImage = getView().findViewById(R.id.imgFPSType);
        currencyButton = getView().findViewById(R.id.btnCurrency);
        amountInput = getView().findViewById(R.id.txtAmount);
        bankNameLabel = getView().findViewById(R.id.lblBankName);

        selectRemarkButton = getView().findViewById(R.id.btnSelectRemark);
        remarkInput = getView().findViewById(R.id.txtRemark);

        selectBankButton = getView().findViewById(R.id.btnSelectBank);
        nextButton = getView().findViewById(R.id.btnNext);
        debtorRefInput = getView().findViewById(R.id.txtDebtorRef);
        debtorContainer = getView().findViewById(R.id.payDebtorContainer);

        fpsLogoImage = getView().findViewById(R.id.imgFPSLogo);
    }

    public void setContact(Payee contact) {
        this.contact = contact;
    }

    /**
     * Both observers use this fragment as lifecycle owner, while viewModel is scoped to the
     * activity.
     */
    public void observeViewModel(){
        Observer<ApiResult> messageObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {

                switch (apiResult.status){
                    case START:
                        // Loading stays visible until a result arrives
                        showLoading();
                        return;
                    // SUCCESS leaves the loading indicator up; singleParticipantObserver hides it
                    // after the participant data arrives, and the error branches below hide it
                    // after their dialog.
                    case SUCCESS:
                        return;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity)getActivity()).showResponseError(apiResult);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if(getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if(getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    default:
                        break;
                }
                hideLoading();
            }
        };

        Observer<ReceiverAccount> singleParticipantObserver = new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(ReceiverAccount receiverAccount) {
                // Null values are ignored; a loaded detail is stored on the current participant
                // and submitPayment runs again, now passing the detail check unless no receipt
                // mode came back.
                if (receiverAccount != null) {
                    selectedParticipant.setAccountDetail(receiverAccount);
                    submitPayment();
                    hideLoading();
                }
            }
        };


        viewModel.getState().observe(this,messageObserver);
        viewModel.getSingleParticipant().observe(this, singleParticipantObserver);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
        // Views must be bound before setupInputs and the listeners below, which use them.
        setupInputs();

        currencyButton.setOnClickListener(this);
        selectBankButton.setOnClickListener(this);
        selectRemarkButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        currencies.add(new KeyValue("hkd", "HKD"));
        currencies.add(new KeyValue("cny", "CNY"));

        currencyAdapter = new FieldValueAdapter(getActivity(), currencies);
        currencyAdapter.setOnItemClickListener(this);
        currencyAdapter.allowLoadMore();

        remarkAdapter = new RemarkCategoryAdapter(getActivity(),
                CategoryItem.defaultCategories(getActivity()));
        remarkAdapter.setOnItemClickListener(this);
        remarkAdapter.allowLoadMore();

        // Reading participants.get(0) requires setParticipants to have supplied a non-empty list
        // before this point.
        if (contact != null) {
            switch (contact.getType()) {
                case PHONE:
                    fpsTypeImage.setImageResource(R.drawable.phone);
                    break;
                case EMAIL:
                    fpsTypeImage.setImageResource(R.drawable.mail);
                    break;
                case FPS:
                    fpsTypeImage.setImageResource(R.drawable.fps);
                    break;
                case UNKNOWN:
                    fpsTypeImage.setImageResource(R.drawable.unknown);
                    break;
            }

            phoneNoLabel.setText(contact.getDisplayNumber());
            nameLabel.setText(participants.get(0).getDisplayName());

            // Use the name of a matching contact when one is found
            resolvedContact = FpsUtils.findContactByQuery(getContext(), participants.get(0).getProxyId());
            if (!TextUtils.isEmpty(resolvedContact.getName())) {
                nameLabel.setText(resolvedContact.getName());
            }
        }

        amountInput.setFilters(new InputFilter[]{
                FpsUtils.amountInputFilter()
        });

        // On losing focus the amount is reformatted, e.g. "1234.5" becomes "1,234.50"; text that
        // does not parse is left as typed.
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        double paymentAmount = Double.parseDouble(
                                amountInput.getText().toString().replace(",", ""));
                        String newAmount = String.format(Locale.US, "%,.2f", paymentAmount);
                        if (!amountInput.getText().toString().equalsIgnoreCase(newAmount)) {
                            amountInput.setText(newAmount);
                        }
                    } catch (Exception e){

                    }
                }
            }
        });

        remarkInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        remarkInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Needs defaultParticipant and its account detail to exist, which setParticipants and
        // setParticipantState provide.
        selectedParticipant = defaultParticipant;
        bankNameLabel.setText(selectedParticipant.getTitle(getActivity()));

        // A selected and expanded detail fixes the bank: its localized name is shown in gray and
        // the picker button is hidden.
        if (selectedParticipant.getAccountDetail().selected &&
                selectedParticipant.getAccountDetail().expanded) {
            bankNameLabel.setText(selectedParticipant.getAccountDetail().getLocalizedName(getActivity()));
            selectBankButton.setClickable(false);
            selectBankButton.setVisibility(View.GONE);
            bankNameLabel.setTextColor(getActivity().getResources().getColor(R.color.grayTextColor));
        }

        // For saved contacts the participant matching the last used agent is preselected when
        // found, and the last currency is restored even when no match is found.
        if (contact.isFromContact()) {
            PayeeAccount payeeAccount = PayeeAccount.findByAgent(
                    participants,
                    contact.getContact().lastAgent);

            if (payeeAccount != null) {
                selectedParticipant = payeeAccount;

                // The title is rewritten only for participants not marked selected, keeping the
                // label chosen above for the others.
                if (!selectedParticipant.isSelected()) {
                    bankNameLabel.setText(selectedParticipant.getTitle(getActivity()));
                }
                displayNameLabel.setText(selectedParticipant.getDisplayName());
            }
            currencyButton.setText(contact.getContact().lastCurrency);
        } else {
            if (!selectedParticipant.isSelected()) {
                bankNameLabel.setText(selectedParticipant.getTitle(getActivity()));
            }
            displayNameLabel.setText(selectedParticipant.getDisplayName());
        }

        // The debtor reference section is shown only for CORP participants here.
        if (selectedParticipant.getCustomerType() != null &&
                selectedParticipant.getCustomerType().equalsIgnoreCase("CORP")) {
            debtorContainer.setVisibility(View.VISIBLE);
        } else {
            debtorContainer.setVisibility(View.GONE);
        }

        // initLiveData runs before observing; viewModel must be set before the next button is
        // used, since onClick calls it.
        viewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        viewModel.initLiveData();
        observeViewModel();

        // A locked preset fixes the bank; its currency, when given, becomes unclickable and loses
        // its drawables, and a positive amount is shown formatted and disabled while a zero amount
        // clears the field and stays editable.
        if (isPresetLocked && previousPayment != null) {
            selectBankButton.setClickable(false);

            if (!TextUtils.isEmpty(previousPayment.getCcy())) {
                currencyButton.setClickable(false);
                currencyButton.setCompoundDrawables(null, null, null, null);
            }
            if (!TextUtils.isEmpty(previousPayment.getAmount())) {
                // The preset amount is parsed and turned back into text, so "50" reaches
                // formatAmount as "50.0".
                Double amountValue = Double.valueOf(previousPayment.getAmount());
                amountInput.setText(FpsUtils.formatAmount(String.valueOf(amountValue)));
                if (amountValue > 0) {
                    amountInput.setClickable(false);
                    amountInput.setEnabled(false);

                    amountInput.setTextColor(getActivity().getResources().
                            getColor(R.color.grayTextColor));

                } else {
                    amountInput.setClickable(true);
                    amountInput.setEnabled(true);

                    amountInput.setTextColor(getActivity().getResources().
                            getColor(android.R.color.black));
                    amountInput.setText("");
                }
            }

            if (!TextUtils.isEmpty(previousPayment.getCcy())) {
                currencyButton.setText(previousPayment.getCcy().toUpperCase());
            }
            currencyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayTextColor));
            bankNameLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayTextColor));

            // A bill number takes precedence over a reference label; with neither, the debtor
            // reference stays editable.
            if (previousPayment instanceof BillPayee &&
                    !TextUtils.isEmpty(((BillPayee) previousPayment).getBillNumber())) {

                debtorRefInput.setText(((BillPayee) previousPayment).getBillNumber());
                debtorRefInput.setEnabled(false);
            } else if (previousPayment instanceof BillPayee &&
                    !TextUtils.isEmpty(((BillPayee) previousPayment).getReferenceLabel())) {
                debtorRefInput.setText(((BillPayee) previousPayment).getReferenceLabel());
                debtorRefInput.setEnabled(false);
            } else {
                debtorRefInput.setEnabled(true);
            }

            if (!TextUtils.isEmpty(selectedParticipant.getCustomerType()) &&
                    selectedParticipant.getCustomerType().equalsIgnoreCase("CORP")) {

                if (previousPayment instanceof BillPayee &&
                        !TextUtils.isEmpty(((BillPayee) previousPayment).getBillNumber())) {
                    debtorRefInput.setText(((BillPayee) previousPayment).getBillNumber());
                    debtorRefInput.setEnabled(false);
                } else if (previousPayment instanceof BillPayee &&
                        !TextUtils.isEmpty(((BillPayee) previousPayment).getReferenceLabel())) {
                    debtorRefInput.setText(((BillPayee) previousPayment).getReferenceLabel());
                    debtorRefInput.setEnabled(false);
                } else {
                    debtorRefInput.setEnabled(true);
                }
            }
        } else if (previousPayment != null &&
                !TextUtils.isEmpty(selectedParticipant.getCustomerType()) &&
                selectedParticipant.getCustomerType().equalsIgnoreCase("CORP")) {
            if (previousPayment instanceof BillPayee &&
                    !TextUtils.isEmpty(((BillPayee) previousPayment).getBillNumber())) {

                debtorRefInput.setText(((BillPayee) previousPayment).getBillNumber());
                debtorRefInput.setEnabled(false);
            } else if (previousPayment instanceof BillPayee &&
                    !TextUtils.isEmpty(((BillPayee) previousPayment).getReferenceLabel())) {
                debtorRefInput.setText(((BillPayee) previousPayment).getReferenceLabel());
                debtorRefInput.setTextColor(getActivity().getResources().getColor(R.color.grayTextColor));
                debtorRefInput.setEnabled(false);
            } else {
                debtorRefInput.setEnabled(true);
            }
        }

        // Long-click selection is turned off on all three text inputs.
        FpsUtils.disableLongClickSelection(amountInput);
        FpsUtils.disableLongClickSelection(remarkInput);
        FpsUtils.disableLongClickSelection(debtorRefInput);

        // The English logo is used unless the saved language is "tc" or "sc": "en" or any other
        // code gives fps_en, "tc" gives fps_cn.
        if (LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("en") ||
                !LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("tc") &&
                        !LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("sc")) {
            fpsLogoImage.setImageResource(R.drawable.fps_en);
        } else {
            fpsLogoImage.setImageResource(R.drawable.fps_cn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1001 is the bank picker started from onClick.
        if (requestCode == 1001 &&
                resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();

            // The default flag counts only when the key is present with a non-null value,
            // otherwise false.
            boolean isDefaultParticipant = bundle.containsKey("SELECT_DEFAULT_PARTICIPANT_KEY") &&
                    bundle.get("SELECT_DEFAULT_PARTICIPANT_KEY") != null ?
                    bundle.getBoolean("SELECT_DEFAULT_PARTICIPANT_KEY") : false;
            if (isDefaultParticipant) {
                selectedParticipant = defaultParticipant;
                participantFlag = "Y";
            }

            // Checked after the default flag, so an explicit participant wins when both are
            // returned and sets the flag to "N".
            if (bundle.containsKey("SELECT_ADDRESSING_KEY") &&
                    bundle.get("SELECT_ADDRESSING_KEY") != null) {
                selectedParticipant = (PayeeAccount) bundle.get("SELECT_ADDRESSING_KEY");
                participantFlag = "N";
            }

            bankNameLabel.setText(selectedParticipant.getTitle(getActivity()));
            displayNameLabel.setText(selectedParticipant.getDisplayName());

            // Keep the matched contact name when there is one
            if (TextUtils.isEmpty(resolvedContact.getName())) {
                nameLabel.setText(selectedParticipant.getDisplayName());
            }

            // Here the debtor section hides only for PERS, so a participant with no customer type
            // shows it, unlike the CORP-only rule in onActivityCreated.
            if (selectedParticipant.getCustomerType() != null &&
                    selectedParticipant.getCustomerType().equalsIgnoreCase("PERS")) {
                debtorContainer.setVisibility(View.GONE);
            } else {
                debtorContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == currencyButton) {
            // Only the currency sheet hides the keyboard before opening.
            FpsUtils.hideKeyboard(getActivity());
            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity)
                    getActivity(), currencyAdapter, R.layout.bottom_sheet_recycler_view);
        } else if (v == selectRemarkButton) {
            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity)
                    getActivity(), remarkAdapter, R.layout.bottom_sheet_recycler_view);
        } else if (v == selectBankButton) {
            // Passes the payee and the full participant list; the choice returns to
            // onActivityResult under code 1001.
            Intent intent = new Intent(getActivity(), PaySelectBankActivity.class);
            intent.putExtra("SELECT_CONTACT_KEY", contact);
            intent.putExtra("SEND_MONEY_DATA_ADDRESSING_KEY", participants);
            startActivityForResult(intent, 1001);
        } else if (v == nextButton) {
            // Next does not submit directly: it reloads the selected participant, and
            // singleParticipantObserver calls submitPayment when the detail arrives, so validation
            // waits for that load.
            viewModel.loadParticipant(selectedParticipant.getAgent(), "Y");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay, container, false);
    }

}
