/*
 * Shows one mandate and lets the user act on it: submit it, cancel an active one, or accept or
 * reject a pending incoming request. onActivityCreated binds the views, takes the EddaViewModel
 * scoped to the host activity and registers LiveData observers. onResume then runs
 * applyCheckerMode, which either fills the screen at once from the bundled mandate (input mode) or
 * asks the view model to fetch it (list mode). In list mode the fetched mandate reaches
 * populateDetails through the getMandate() observer. Every action button calls the view model, and
 * the submit, cancel and answer replies each open PINLoginActivity with their own type code.
 * readArguments has to run before onResume, because applyCheckerMode reads checkerMode and
 * mandate.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.EddaMandate;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.MandateRequest;
import com.ralrinix.fps.model.viewmodel.EddaViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

/**
 * One listener serves all five buttons, and onClick tells them apart by comparing the view
 * reference.
 */
public class EddaDetailFragment extends BaseFragment  implements View.OnClickListener {
    private Button nextButton;
    private Button cancelButton;
    private Button confirmButton;
    private Button merchantConfirmButton;
    private Button merchantCancelButton;
    private ImageView accountTypeImage;
    private TextView amountText;
    private TextView periodText;
    private TextView debtorText;
    private TextView debtorNameText;
    private TextView effectiveDateText;
    private TextView expiryDateText;
    private TextView accountIdLabel;
    private TextView receiverLabel;
    private TextView debtorRefText;
    private TextView titleLabel;
    private TextView subTitleLabel;
    private TextView refText;
    private TextView limitPeriodLabel;
    private TextView tranTimeText;
    private TextView svfNameText;
    private EddaViewModel viewModel;
    /**
     * Empty until readArguments sets it. Any value other than the two checker strings makes
     * applyCheckerMode do nothing.
     */
    private String checkerMode = "";
    /**
     * Mandate type code: populateDetails treats "P" as pending, "R" as rejected and "A" as active,
     * ignoring case. Any other value hides both the cancel button and the merchant zone.
     */
    private String status = "";
    /**
     * Compared with "I" and "O" in populateDetails, and only while the status is pending.
     */
    private String direction;
    /**
     * receiverName, accountId and reference are filled only by the list-mode branch of
     * applyCheckerMode, and only on its first run.
     */
    private String receiverName = "";
    private String accountId = "";
    private String reference = "";
    /**
     * Starts as the bundled mandate and is replaced by each non-null mandate the view model
     * delivers.
     */
    private EddaMandate mandate;
    /**
     * Holds the most recent dialog so that its listener callbacks and the shared show() call at
     * the end of onClick can reach it.
     */
    private MessageDialog dialog;
    private LinearLayout merchantZone;
    private LinearLayout refLayout;
    private LinearLayout tranTimeLayout;
    private LinearLayout fpsTypeLayout;
    private LinearLayout svfLayout;
    private MandateRequest request;


    /**
     * Returns a fragment with no arguments. Until readArguments is called, checkerMode stays empty
     * and nothing is shown or fetched.
     */
    public static EddaDetailFragment newInstance() {
        return new EddaDetailFragment();
    }

    /**
     * Must run after onFragmentReady, or the button fields are still null.
     */
    private void setClickListeners() {
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        merchantConfirmButton.setOnClickListener(this);
        merchantCancelButton.setOnClickListener(this);
    }

    /**
     * Runs on every resume. Input mode fills the fields directly from the bundled mandate, using
     * its detail getters and period detail, and starts no fetch. List mode shows the reference and
     * transaction-time rows, then starts a fetch whose result arrives through the getMandate()
     * observer.
     */
    private void applyCheckerMode() {
        if (checkerMode.equals("INTENT_EDDA_CHECKER_INPUT")) {
            refLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            fpsTypeLayout.setVisibility(View.VISIBLE);

            amountText.setText(mandate.getDetailTwo() + " " + FpsUtils.formatAmount(String.valueOf(mandate.getAmount())));
            effectiveDateText.setText(FpsUtils.formatDateTime(mandate.getFromDate()));
            // A null or empty end date is shown as the until-further-notice text instead of a
            // formatted date.
            if (mandate.getToDate() != null && !mandate.getToDate().isEmpty()) {
                expiryDateText.setText(FpsUtils.formatDateTime(mandate.getToDate()));
            } else {
                expiryDateText.setText(R.string.edda_until_further_notice);
            }
            periodText.setText(mandate.getPeriodTypeStringRes());
            debtorRefText.setText(mandate.getDetailOne());
            accountIdLabel.setText(mandate.getCreditorAcctId());
            receiverLabel.setText(mandate.getPeriodDetail().getDisplayNameByLocale(getActivity()));
            accountTypeImage.setImageResource(FpsUtils.getPaymentIconRes(mandate.getPeriodDetail().getProxyIdType()));
            debtorText.setText(mandate.getDetailFour());
            titleLabel.setVisibility(View.GONE);
            subTitleLabel.setVisibility(View.GONE);
            debtorNameText.setText(mandate.getUltimateDebtorName());
        } else if (checkerMode.equals("INTENT_EDDA_CHECKER_LIST")) {
            titleLabel.setVisibility(View.VISIBLE);
            refLayout.setVisibility(View.VISIBLE);
            tranTimeLayout.setVisibility(View.VISIBLE);
            fpsTypeLayout.setVisibility(View.GONE);
            // reference is empty only on the first resume. Later resumes keep the stored reference
            // and status but still fetch again.
            if(reference.isEmpty()){
                // Pending or rejected items are looked up by transaction id, and all others by
                // mandate id. For example, a type of "r" upper-cases to "R" and selects
                // getTrxId(), while "A" selects getMandateId().
                reference = mandate.getType().toUpperCase().equalsIgnoreCase("P") || mandate.getType().toUpperCase().equalsIgnoreCase("R") ? mandate.getTrxId() : mandate.getMandateId();
                direction = mandate.getInOut();
                status = mandate.getType();
                receiverName = mandate.getCreditorName();
                accountId = mandate.getCreditorAcctId();
                status = mandate.getType();
            }
                // The status is upper-cased before it is sent, so a stored "p" goes out as "P".
                viewModel.fetchMandate(reference, status.toUpperCase());
        }
    }

    /**
     * A null bundle leaves the defaults in place. The mandate is read only for the two known
     * modes, and the bundle must carry the checker string, because equals is called on it straight
     * away.
     */
    public void readArguments(Bundle bundle) {
        if (bundle != null) {
            checkerMode = bundle.getString("INTENT_EDDA_CHECKER");
            if (checkerMode.equals("INTENT_EDDA_CHECKER_INPUT")
                    || checkerMode.equals("INTENT_EDDA_CHECKER_LIST")) {
                mandate = (EddaMandate) bundle.get("INTENT_EDDA_MANDATE_DATE");
            }
        }
    }

    /**
     * getView() is only non-null after onCreateView, which is why onActivityCreated calls this
     * before it touches any view field.
     */
    @Override
    public void onFragmentReady() {
            super.onFragmentReady();
        accountIdLabel = getView().findViewById(R.id.lblAccountID);
        nextButton = getView().findViewById(R.id.btnNext);
        cancelButton = getView().findViewById(R.id.btnCancel);
        confirmButton = getView().findViewById(R.id.btnConfirm);
        receiverLabel = getView().findViewById(R.id.lblReceiver);
        accountTypeImage = getView().findViewById(R.id.imgAccountType);
        amountText = getView().findViewById(R.id.txtLimitPaymentAmount);
        debtorText = getView().findViewById(R.id.txtDebtor);
        effectiveDateText = getView().findViewById(R.id.txtEffectiveDate);
        expiryDateText = getView().findViewById(R.id.txtExpiryDate);
        periodText = getView().findViewById(R.id.txtPeriod);
        debtorRefText = getView().findViewById(R.id.txtDebtorRef);
        debtorNameText = getView().findViewById(R.id.txtDebtorName);
        titleLabel = getView().findViewById(R.id.lblTitle);
        subTitleLabel = getView().findViewById(R.id.lblSubTitle);
        merchantCancelButton = getView().findViewById(R.id.btnMerchantCancel);
        merchantConfirmButton = getView().findViewById(R.id.btnMerchantConfirm);
        merchantZone = getView().findViewById(R.id.merchantZone);
        refLayout = getView().findViewById(R.id.llRef);
        refText = getView().findViewById(R.id.txtRef);
        limitPeriodLabel = getView().findViewById(R.id.lblLimitPaymentPeriod);
        tranTimeText = getView().findViewById(R.id.txtTranTime);
        tranTimeLayout = getView().findViewById(R.id.llTranTime);
        fpsTypeLayout = getView().findViewById(R.id.llFpsType);
        svfLayout = getView().findViewById(R.id.llSvf);
        svfNameText = getView().findViewById(R.id.txtSvfName);
    }

    /**
     * Shows an existing mandate, so Next and Confirm are always hidden. Direction and status are
     * taken from the mandate only when they are non-empty; otherwise the values set in
     * applyCheckerMode stay.
     */
    public void populateDetails() {
        nextButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(mandate.getInOut())){
            direction = mandate.getInOut();
        }
        if(!TextUtils.isEmpty(mandate.getType())){
            status = mandate.getType();
        }
        if (status.toUpperCase().equalsIgnoreCase("P")) {
            titleLabel.setText(getString(R.string.edda_pending));
            titleLabel.setTextColor(getActivity().getResources().getColor(R.color.edda_pending));
            titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_pending, 0, 0, 0);
            subTitleLabel.setText(mandate.getTrxTypeStringRes());
            subTitleLabel.setTextColor(getActivity().getResources().getColor(R.color.edda_pending));
            subTitleLabel.setVisibility(View.VISIBLE);
            // For a pending item, the accept and reject zone appears only when it is incoming and
            // its transaction status is "I". Pending items in other cases keep whatever visibility
            // the layout or an earlier call gave them, except that outgoing ones hide both cancel
            // and the zone.
            if (!TextUtils.isEmpty(direction)) {
                if (direction.equalsIgnoreCase("I")) {
                    if (mandate.getTrxStatus().equalsIgnoreCase("I")) {
                        merchantZone.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                    }
                } else if (direction.equalsIgnoreCase("O")) {
                    cancelButton.setVisibility(View.GONE);
                    merchantZone.setVisibility(View.GONE);
                }
            }
        } else if (status.toUpperCase().equalsIgnoreCase("R")) {
            cancelButton.setVisibility(View.GONE);
            merchantZone.setVisibility(View.GONE);
            subTitleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(getString(R.string.edda_rejected));
            titleLabel.setTextColor(getActivity().getResources().getColor(R.color.edda_rejected));
            titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_fail, 0, 0, 0);
            subTitleLabel.setText(getString(mandate.getTrxTypeStringRes()));
            subTitleLabel.setTextColor(getActivity().getResources().getColor(R.color.edda_rejected));
        } else {
            // Only status "A" shows the cancel button. Every non-pending, non-rejected status
            // hides the subtitle.
            if(status.toUpperCase().equalsIgnoreCase("A")){
                cancelButton.setVisibility(View.VISIBLE);
                merchantZone.setVisibility(View.GONE);
                titleLabel.setText(R.string.edda_active);
                titleLabel.setTextColor(getActivity().getResources().getColor(R.color.edda_success));
                titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_success, 0, 0, 0);
            } else {
                cancelButton.setVisibility(View.GONE);
                merchantZone.setVisibility(View.GONE);

            }
            subTitleLabel.setVisibility(View.GONE);

        }
        // A positive maximum amount labels the figure as a maximum, and zero or less labels it as
        // fixed. The figure itself always comes from getCollectionOrMaxAmount.
        if (mandate.getMaxAmt() > 0) {
            limitPeriodLabel.setText(R.string.edda_maximum_amount);
        } else {
            limitPeriodLabel.setText(R.string.edda_fixed_amount);
        }
        amountText.setText(mandate.getAmountCurrency() + " " + FpsUtils.formatAmount(String.valueOf(mandate.getCollectionOrMaxAmount())));
        effectiveDateText.setText(FpsUtils.formatDateTime(mandate.getFromDate()));
        if (mandate.getToDate() != null && !mandate.getToDate().isEmpty()) {
            expiryDateText.setText(FpsUtils.formatDateTime(mandate.getToDate()));
        } else {
            expiryDateText.setText(R.string.edda_until_further_notice);
        }
        periodText.setText(mandate.getPeriodTypeStringRes());
        debtorRefText.setText(mandate.getCreditorReference());
        // zero-width spaces between characters let the long id wrap anywhere
        accountIdLabel.setText(mandate.getCreditorAcctId().replaceAll(".(?!$)", "$0\u200B"));
        // Uses the name stored by the list-mode branch of applyCheckerMode, not the fetched
        // mandate, so it stays empty if that branch never ran.
        receiverLabel.setText(receiverName);
        debtorText.setText(mandate.getDebtorAcctId());
        // Prefers the ultimate debtor name and falls back to the debtor name when that is null or
        // empty.
        if(!TextUtils.isEmpty(mandate.getUltimateDebtorName())){
            debtorNameText.setText(mandate.getUltimateDebtorName());
        }else{
            debtorNameText.setText(mandate.getDebtorName());
        }

        refText.setText(mandate.getMandateId());
        accountTypeImage.setImageResource(FpsUtils.getPaymentIconRes(mandate.getCreditorAcctIdType()));


        // Runs after the status branch, so a pending transaction hides the cancel button even on
        // an active mandate.
        if (mandate.getHasPendingTrx()) {
            cancelButton.setVisibility(View.GONE);
        }
        tranTimeText.setText(FpsUtils.formatDateTime(mandate.getCreationDatetime()));
        // The type row is shown only for the EMAL, SVID and MOBN account id types. For any other
        // type, INVISIBLE keeps its space in the layout rather than collapsing it.
        if (!mandate.getCreditorAcctIdType().equalsIgnoreCase("EMAL")
                && !mandate.getCreditorAcctIdType().equalsIgnoreCase("SVID")
                && !mandate.getCreditorAcctIdType().equalsIgnoreCase("MOBN")){
            fpsTypeLayout.setVisibility(View.INVISIBLE);
        }else{
            fpsTypeLayout.setVisibility(View.VISIBLE);
        }
        // The agent-name row appears only when the creditor agent is flagged, and is removed from
        // the layout otherwise.
        if(mandate.isCreditorAgentIsSvf()){
            svfLayout.setVisibility(View.VISIBLE);
            svfNameText.setText(mandate.getCreditorAgentName());
        }else {
            svfLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Registers six observers with the fragment as lifecycle owner, so LiveData stops calling them
     * once the fragment is destroyed.
     */
    public void observeViewModel() {
        final Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows the loader and returns early so that hideLoading is skipped. Every
                // other status, including any not listed, ends at hideLoading.
                switch (apiResult.status){
                    case START:
                        showLoading();
                        return;
                    case FAIL:
                    case ERROR:
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if(getActivity() instanceof  BaseActivity){
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if(getActivity() instanceof  BaseActivity){
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }
                hideLoading();
            }
        };
        final Observer<JsonObject> sessionObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                // Opens the PIN screen with type 2 only when both resourceId and trxId are present
                // and not JSON null. Any other reply is ignored.
                if(jsonObject.has("resourceId")
                        && !jsonObject.get("resourceId").isJsonNull()
                        && jsonObject.has("trxId")
                        && !jsonObject.get("trxId").isJsonNull()){
                    Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                    intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY",true);
                    intent.putExtra("PIN_LOGIN_TYPE_KEY",
                            2);
                    intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", jsonObject.get("resourceId").getAsString());
                    intent.putExtra("PIN_LOGIN_TRXID_KEY",jsonObject.get("trxId").getAsString());
                    intent.putExtra("PIN_LOIGN_SET_TITLE",R.string.edda);
                    startActivity(intent);
                }

            }
        };
        // Any detail value hides the three action buttons, and its payload is not read.
        final Observer<JsonObject> actionDetailObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                nextButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        };
        final Observer<JsonObject> cancelInfoObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                // This is the same as the session observer except for type 4. It answers
                // cancelMandate() from the cancel dialog.
                if(jsonObject.has("resourceId")
                        && !jsonObject.get("resourceId").isJsonNull()
                        && jsonObject.has("trxId")
                        && !jsonObject.get("trxId").isJsonNull()){
                    Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                    intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY",true);
                    intent.putExtra("PIN_LOGIN_TYPE_KEY",
                            4);
                    intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", jsonObject.get("resourceId").getAsString());
                    intent.putExtra("PIN_LOGIN_TRXID_KEY",jsonObject.get("trxId").getAsString());
                    intent.putExtra("PIN_LOIGN_SET_TITLE",R.string.edda);
                    startActivity(intent);
                }

            }
        };
        final Observer<JsonObject> merchantReplyObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                // This is the same again with type 5. It answers answerMerchantRequest() from the
                // merchant accept and reject dialogs.
                if(jsonObject.has("resourceId")
                        && !jsonObject.get("resourceId").isJsonNull()
                        && jsonObject.has("trxId")
                        && !jsonObject.get("trxId").isJsonNull()){
                    Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                    intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY",true);
                    intent.putExtra("PIN_LOGIN_TYPE_KEY",
                            5);
                    intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", jsonObject.get("resourceId").getAsString());
                    intent.putExtra("PIN_LOGIN_TRXID_KEY",jsonObject.get("trxId").getAsString());
                    intent.putExtra("PIN_LOIGN_SET_TITLE",R.string.edda);
                    startActivity(intent);
                }

            }
        };

        // A null value is ignored so the screen keeps its current content. The outer field is
        // assigned through EddaDetailFragment.this because the parameter shadows it.
        final Observer<EddaMandate> detailObserver = new Observer<EddaMandate>() {
            @Override
            public void onChanged(EddaMandate mandate) {
                if (mandate != null) {
                    EddaDetailFragment.this.mandate = mandate;
                    populateDetails();
                }
            }
        };


        // All observers exist before onResume, so the list-mode fetch in applyCheckerMode cannot
        // finish before anything is listening.
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getSubmitResult().observe(this, sessionObserver);
        viewModel.getDetail().observe(this, actionDetailObserver);
        viewModel.getCancelResult().observe(this, cancelInfoObserver);
        viewModel.getAnswerResult().observe(this,merchantReplyObserver);
        viewModel.getMandate().observe(this, detailObserver);

    }

    /**
     * The order matters: views are bound first, then the activity-scoped view model is set up and
     * initLiveData runs before any observer attaches, and only then are click listeners and
     * observers wired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
        viewModel = ViewModelProviders.of(getActivity()).get(EddaViewModel.class);
        viewModel.initLiveData();

        setClickListeners();
        observeViewModel();
    }


    /**
     * Next closes the activity, and Confirm submits directly. Both return early, as does an
     * unknown view, so only the three dialog branches reach the shared show() at the end.
     */
    @Override
    public void onClick(View v) {
        if(v == nextButton){
            getActivity().finish();
            return;
        }else if( v == cancelButton){

            dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title ), getString(R.string.edda_dialog_confirm_cancel), "", new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    showLoading();
                    // Cancelling is keyed by mandate id; the reply comes through getCancelResult().
                    viewModel.cancelMandate(mandate.getMandateId());
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            }, true);

            // Only the cancel dialog replaces its button labels. The merchant dialogs keep the
            // defaults.
            dialog.setConfirmText(getString(R.string.general_ok));
            dialog.setCancelText(getString(R.string.general_no));
        }else if( v == confirmButton){
            // Built from the bundled input-mode mandate, with the creditor agent and name taken
            // from its period detail.
            request = new MandateRequest();
            request.setBillNo(mandate.getDetailOne());
            request.setCreditorAgent(mandate.getPeriodDetail().getClearingCode());
            request.setUltimateDebtorName(mandate.getUltimateDebtorName());
            request.setCreditorAcctId(mandate.getCreditorAcctId());
            request.setCreditorAcctIdType(mandate.getCreditorAcctIdType());
            request.setCreditorName(mandate.getPeriodDetail().getFullName(getContext()));
            // The transaction type decides which amount pair is filled. With type "Max", amount
            // 500 and currency "X", maximumAmt becomes 500, maximumCcy becomes "X", and both fixed
            // fields become null. A type that is neither FIXED nor MAX leaves all four null.
            request.setFixedAmt(mandate.getTrxType().toUpperCase().contentEquals("FIXED") ? mandate.getAmount() : null);
            request.setFixedCcy(mandate.getTrxType().toUpperCase().contentEquals("FIXED") ? mandate.getDetailTwo() : null);
            request.setFrequency(mandate.getPeriodType().toUpperCase());
            // Every "/" in the date becomes "-". A null end date is sent as null, while an empty
            // one is passed through as an empty string.
            request.setFromDate(mandate.getFromDate().replace("/","-" ));
            request.setMaximumAmt(mandate.getTrxType().toUpperCase().contentEquals("MAX") ? mandate.getAmount() : null);
            request.setMaximumCcy(mandate.getTrxType().toUpperCase().contentEquals("MAX") ? mandate.getDetailTwo() : null);
            if(mandate.getToDate() != null){
                request.setToDate(mandate.getToDate().replace("/","-" ));
            }else {
                request.setToDate(null);
            }
            // The submit reply goes to the getSubmitResult() observer, which opens the PIN
            // screen.
            viewModel.submitMandate(request);
            return;
        }
        else if(v == merchantCancelButton){
            dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title), getString(R.string.edda_dialog_confirm_cancel), "", new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    showLoading();
                    // Rejects the request with "N", keyed by transaction id rather than mandate
                    // id. The reply comes back through getAnswerResult().
                    viewModel.answerMerchantRequest(mandate.getTrxId(), "N");
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            }, true);
        }
        else if( v == merchantConfirmButton){
            dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title), getString(R.string.edda_dialog_confirm_accept), "", new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    showLoading();
                    // Accepts the request with "Y", using the same transaction id and reply path
                    // as the reject dialog.
                    viewModel.answerMerchantRequest(mandate.getTrxId(), "Y");
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            }, true);
        }
        else {
            return;
        }
        // Reached only by the cancel and merchant branches, each of which has just assigned a new
        // dialog.
        dialog.show();


    }

    /**
     * The view is inflated without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edda_detail, container, false);
    }

    /**
     * Because this runs on every resume, coming back from the PIN screen fetches the mandate again
     * in list mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyCheckerMode();
    }
}
