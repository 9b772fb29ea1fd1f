/*
 * Shows the full detail of one transaction. The host activity hands in a summary record through
 * setRecord. onActivityCreated caches the views, gets the activity-scoped
 * TransactionHistoryViewModel, starts observing it and loads the detail by trxId. Each non-null
 * detail it receives replaces record and runs bindRecord, which fills the screen according to
 * status, direction and trxType ("01" pay/receive, "02" direct debit, "03" return, "04" refund,
 * "05" remittance). When the record has a proxy id, the counterparty name is filled later by the
 * contacts-permission callbacks.
 */
package com.ralrinix.fps.transaction;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.DiamondDialog;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.custom.RedPocketDialog;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.TransactionHistoryViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PermissionHelper;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionDetailFragment extends BaseFragment implements PermissionHelper.PermissionCallback {

    /**
     * Obtained from the activity, not the fragment, so it is shared with anything else in the same
     * activity that asks for TransactionHistoryViewModel.
     */
    private TransactionHistoryViewModel viewModel;

    private ImageView imgStatus;
    private ImageView imgReceiver;
    private ImageView imgFpsType;
    private ImageView imgSmallPocket;
    private TextView txtStatus, txtDirection;
    private TextView lblReceiverName, lblReceiverFullName, lblReceiverPhone;
    private TextView lblReceiverBank;
    private TextView lblDebtorRef, lblPayRemark, lblCreationTime, lblDollar, lblCurrency, txtError, lblOriTrx, lblRefRemark;
    /**
     * Starts as the summary passed to setRecord, used only for its trxId, and is then replaced by
     * each loaded detail. The permission callbacks read it, so it must be set before they fire.
     */
    private Transaction record;
    private LinearLayout remarkContainer;
    private LinearLayout oriTrxContainer;       //lblOriTrx
    private LinearLayout payDebtorContainer;
    private LinearLayout llfpsType;

    private TextView lblEmqSendAmount;
    private TextView lblEmqRate;
    private TextView lblEmqReceiveAmount;
    private TextView lblEmqCharge;
    private TextView lblEmqCurrency;
    private TextView lblEmqDollar;
    private TextView lblEmqTotalCharge;
    private TextView lblEmqTotalPayLabel;
    private TextView lblAmountTitle;

    private RelativeLayout amountContainer;

    private LinearLayout emqSendAmountContainer;
    private LinearLayout emqReceiverAmountContainer;
    private LinearLayout refContainer;
    private LinearLayout emqRateContainer;
    private LinearLayout emqChargeContainer;
    private LinearLayout emqTotalContainer; //Refund
    private LinearLayout emqTotalPayContainer;  //Total Pay




    /**
     * Takes no arguments. The record is supplied afterwards through setRecord and must be set
     * before onActivityCreated runs.
     */
    public static TransactionDetailFragment newInstance() {
        return new TransactionDetailFragment();
    }

    private void observeViewModel() {
        // Both observers are bound to this fragment's lifecycle, so they stop delivering once the
        // fragment is destroyed.
        android.arch.lifecycle.Observer<ApiResult> statusObserver = new android.arch.lifecycle.Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {
                    // START shows the spinner and returns early so the hideLoading below is
                    // skipped. Every other status, including any not listed here, ends by hiding
                    // it.
                    case START:
                        showLoading();
                        return;
                    case FAIL:
                    case ERROR:
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                }
                hideLoading();
            }
        };

        android.arch.lifecycle.Observer<Transaction> recordObserver = new android.arch.lifecycle.Observer<Transaction>() {
            @Override
            public void onChanged(Transaction transaction) {
                // A null detail is ignored, which keeps the previous record and whatever the views
                // already show.
                if (transaction != null) {
                    record = transaction;
                    // This is the only place bindRecord is called, so the screen is filled only
                    // after the detail load delivers a value.
                    bindRecord();
                }
            }
        };
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getDetailLiveData().observe(this, recordObserver);
    }

    public void setRecord(Transaction record) {
        // Only stores the record. Binding waits for the loaded detail.
        this.record = record;
    }

    @Override
    public void onFragmentReady() {
        // Caches every view that bindRecord and the permission callbacks touch. It needs
        // getView(), so it must run after onCreateView and before any binding.
        super.onFragmentReady();
        imgStatus = getView().findViewById(R.id.imgStatus);
        imgReceiver = getView().findViewById(R.id.imgReceiver);
        imgFpsType = getView().findViewById(R.id.imgFPSType);
        txtStatus = getView().findViewById(R.id.txtStatus);
        txtDirection = getView().findViewById(R.id.txtDirection);
        lblReceiverName = getView().findViewById(R.id.lblReceiverName);
        lblReceiverFullName = getView().findViewById(R.id.lblReceiverFullName);
        lblReceiverPhone = getView().findViewById(R.id.lblReceiverPhone);
        lblReceiverBank = getView().findViewById(R.id.lblReceiverBank);
        lblDebtorRef = getView().findViewById(R.id.lblDebtorRef);
        lblPayRemark = getView().findViewById(R.id.lblPayRemark);
        lblRefRemark = getView().findViewById(R.id.lblRefRemark);
        lblCreationTime = getView().findViewById(R.id.lblCreationTimeData);
        lblDollar = getView().findViewById(R.id.lblDollar);
        lblCurrency = getView().findViewById(R.id.lblCurrency);
        txtError = getView().findViewById(R.id.txtError);
        remarkContainer = getView().findViewById(R.id.remarkContainer);
        lblOriTrx = getView().findViewById(R.id.lblOriTrx);
        oriTrxContainer = getView().findViewById(R.id.oriTrxContainer);
        payDebtorContainer = getView().findViewById(R.id.payDebtorContainer);
        lblEmqSendAmount = getView().findViewById(R.id.lblEmqSendAmount);
        lblEmqRate = getView().findViewById(R.id.lblEmqRate);
        lblEmqCharge = getView().findViewById(R.id.lblEmqCharge);
        lblEmqCurrency = getView().findViewById(R.id.lblEmqCurrency);
        lblEmqDollar = getView().findViewById(R.id.lblEmqDollar);
        lblEmqReceiveAmount = getView().findViewById(R.id.lblEmqReceiveAmount);
        emqSendAmountContainer = getView().findViewById(R.id.emqSendAmountContainer);
        emqReceiverAmountContainer = getView().findViewById(R.id.emqReceiverAmountContainer);
        emqRateContainer = getView().findViewById(R.id.emqRateContainer);
        emqChargeContainer = getView().findViewById(R.id.emqChargeContainer);
        emqTotalPayContainer = getView().findViewById(R.id.emqTotalPayContainer);
        lblAmountTitle = getView().findViewById(R.id.lblAmountTitle);
        amountContainer = getView().findViewById(R.id.amountContainer);
        refContainer = getView().findViewById(R.id.refContainer);
        emqTotalContainer = getView().findViewById(R.id.emqTotalContainer);
        lblEmqTotalCharge = getView().findViewById(R.id.lblEmqTotalCharge);
        lblEmqTotalPayLabel = getView().findViewById(R.id.lblEmqTotalPayLabel);
        llfpsType = getView().findViewById(R.id.llfpsType);
        imgSmallPocket = getView().findViewById(R.id.imgSmallPocket);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tran_detail, container, false);
    }

    private PermissionHelper permissionHelper;

    @Override
    public void onPermissionGranted(int requestCode) {
        // Reached after the READ_CONTACTS request made in bindRecord. requestCode is not checked,
        // and the contact is found by the record's proxy id.
        Payee payee = FpsUtils.findContactByQuery(getActivity(), record.getCpProxyId());
        // With a matching contact name, the contact name goes on the full-name line and the
        // record's full name on the main line. Otherwise this falls back to the same layout as
        // denial.
        if (!TextUtils.isEmpty(payee.getName())) {
            lblReceiverFullName.setText(payee.getName());
            lblReceiverName.setText(record.getCpFullName());
        } else {
            lblReceiverName.setText(record.getCpFullName());
            if (TextUtils.isEmpty(record.getCpNameZh())) {
                lblReceiverFullName.setVisibility(View.GONE);
            } else {
                lblReceiverFullName.setText(record.getCpNameZh());
            }
        }
        // The avatar comes from the contact's photo URI only when one is set. Otherwise the current
        // image stays.
        if (payee.getPhotoUri() != null) {
            Picasso.get().load(payee.getPhotoUri()).error(R.drawable.contact).placeholder(R.drawable.recent_fd).into(imgReceiver);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Without contacts access the name comes only from the record. The second line shows the
        // Chinese name, or is hidden when that is empty.
        lblReceiverName.setText(record.getCpFullName());
        if (!TextUtils.isEmpty(record.getCpNameZh())) {
            lblReceiverFullName.setText(record.getCpNameZh());
        } else {
            lblReceiverFullName.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every view from record. Views set only in some branches keep earlier values on a later
     * call. For example, imgReceiver keeps a previous image when a remittance country is neither
     * PHL nor IDN.
     */
    public void bindRecord() {
        if (record != null) {
            // The type "05" branch below overwrites this with the bank icon.
            imgFpsType.setImageResource(FpsUtils.getPaymentIconRes(record.getCpProxyIdType()));
            txtStatus.setText(record.getStatusLabelRes());
            txtStatus.setTextColor(getResources().getColor(record.getStatusColorRes()));
            txtError.setTextColor(getResources().getColor(record.getStatusColorRes()));

            switch (record.getStatus()) {
                case "C":
                    txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_success, 0, 0, 0);
                    txtStatus.setCompoundDrawablePadding(20);
                    txtError.setVisibility(View.GONE);
                    break;
                case "F":
                case "R":
                    txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_fail, 0, 0, 0);
                    txtStatus.setCompoundDrawablePadding(20);
                    break;
                case "I":
                case "P":
                    txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tr_pending, 0, 0, 0);
                    txtStatus.setCompoundDrawablePadding(20);
                    break;
            }

            //Business Rule :
            // if cpProxyIdType = 'BBAN' && (trxType = 01 / 02 / 03 /04)  - no II column display
            // if cpProxyIdType = 'BBAN' && trxType = 01 && direction = O  - II column display
            if (!TextUtils.isEmpty(record.getCpProxyIdType())) {
                // Traced: BBAN with "01" and direction "O" shows the row; BBAN with "01" and "I",
                // or with "02" to "04", hides it; any other id type, or BBAN with type "05", shows
                // it. An empty id type leaves the row's visibility unchanged.
                if (record.getCpProxyIdType().equalsIgnoreCase("BBAN") && (record.getTrxType().equalsIgnoreCase("01") || record.getTrxType().equalsIgnoreCase("04")
                        || record.getTrxType().equalsIgnoreCase("03") || record.getTrxType().equalsIgnoreCase("02"))) {
                    if (record.getTrxType().equalsIgnoreCase("01") && record.getDirection().equalsIgnoreCase("O")) {
                        llfpsType.setVisibility(View.VISIBLE);
                    } else {
                        llfpsType.setVisibility(View.GONE);
                    }
                } else {
                    llfpsType.setVisibility(View.VISIBLE);
                }
            }

            txtDirection.setText(getResources().getString(record.getDirectionLabelRes()));
            // For direct debit the direction label is always replaced by tran_to, whatever
            // getDirectionLabelRes returned.
            if (record.getTrxType().equalsIgnoreCase("02")) {
                txtDirection.setText(R.string.tran_to);
            }

            // A fresh PermissionHelper is made on each bind. The name fields are then filled by
            // onPermissionGranted or onPermissionDenied rather than here.
            if (!TextUtils.isEmpty(record.getCpProxyId())) {
                permissionHelper = new PermissionHelper();
                permissionHelper.setPermissionCallback(this);
                permissionHelper.requestFragmentPermission(this, Manifest.permission.READ_CONTACTS,
                        5001);
            } else {
                lblReceiverName.setText(record.getCpFullName());
            }

            if (record.getCpProxyId() != null)
                lblReceiverPhone.setText(record.getCpProxyId());

            //hide debtorRef when empty
            if (!TextUtils.isEmpty(record.getDebtorReference())) {
                payDebtorContainer.setVisibility(View.VISIBLE);
                lblDebtorRef.setText(record.getDebtorReference());
            } else {
                payDebtorContainer.setVisibility(View.GONE);
            }

            lblPayRemark.setText(record.getRemarks());
            // An empty remark hides the label. Nothing in this method makes it visible again.
            if (TextUtils.isEmpty(record.getRemarks())) {
                lblPayRemark.setVisibility(View.GONE);
            }

            lblRefRemark.setText(record.getDisplayTrxRef());
            lblCreationTime.setText(record.getFormattedTrxDate());
            // getAmount() is dereferenced, so the record must carry an amount.
            lblDollar.setText(FpsUtils.formatAmount(record.getAmount().toString()));
            lblCurrency.setText(record.getCcy());

            // A non-empty description is shown as description then code in brackets, e.g.
            // "Timeout[E01]". This decides txtError's visibility for every status, including "C".
            if (record.getErrorDesc() == null || record.getErrorDesc().isEmpty()) {
                txtError.setVisibility(View.GONE);
            } else {
                txtError.setText(record.getErrorDesc() + "[" + record.getErrorCode() + "]");
                txtError.setVisibility(View.VISIBLE);
            }

            //check if show default_bank or otherBank
            boolean isDirect = record.getTrxType().equalsIgnoreCase("01");
            boolean isEDDA = record.getTrxType().equalsIgnoreCase("02") && record.isCpAgentSvf();//02 direct debit

            if ((record.getDirection().equalsIgnoreCase("O") && isDirect) || isEDDA) {
                lblReceiverBank.setVisibility(View.VISIBLE);
                if (record.getDefaultAgent() == null || (record.getDefaultAgent() != null && record.getDefaultAgent().equalsIgnoreCase("N"))) {
                    lblReceiverBank.setText(record.getCpDisplayName(getContext()));
                } else {
                    lblReceiverBank.setText(R.string.tran_default_bank);
                }
            } else {
                lblReceiverBank.setText("");
                lblReceiverBank.setVisibility(View.GONE);
            }

            // Each branch below casts the host to TransactionDetailActivity to set the title, so
            // this fragment must be hosted by that activity.
            if (record.getTrxType().equalsIgnoreCase("01")) {
                if (!TextUtils.isEmpty(record.getDirection())) {
                    // Direction "I" gives the receive title and any other non-empty direction
                    // gives the pay title. An empty direction leaves the title unset.
                    if (record.getDirection().equalsIgnoreCase("I")) {
                        ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.pay_receive);
                    } else {
                        ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.home_pay_button);
                    }
                }
                remarkContainer.setVisibility(View.VISIBLE);
                String refNo = record.getDisplayTrxRef();
                if (!TextUtils.isEmpty(refNo) && refNo.contains("GR")) {//红包
                    imgSmallPocket.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the layout does not
                    // shift between references with and without "GR".
                    imgSmallPocket.setVisibility(View.INVISIBLE);
                }

                // For incoming transfers, a remark containing one of the red-pocket phrases opens
                // RedPocketDialog. This happens on every bind.
                String title = findRemarkTitle(record.getRemarks());
                if (!TextUtils.isEmpty(title) && record.getDirection().equalsIgnoreCase("I")) {
                    new RedPocketDialog(getActivity(), title).show();
                }

                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date start = dateFormat.parse("2019-02-23");
                    Date end = dateFormat.parse("2019-03-01");

                    // Transaction times are parsed with minutes from getFormattedTrxDate, so that
                    // string must use this pattern. Otherwise the parse throws and the catch below
                    // skips only the prize dialog.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date trxDate = dateTimeFormat.parse(record.getFormattedTrxDate());

                    // Both bounds are exclusive. A time exactly at the start's midnight is not
                    // after it, and the end bound is that day's midnight.
                    if (trxDate.after(start) && trxDate.before(end)) {
                        // The remark must equal one of the two prize remarks exactly, not merely
                        // contain it, and the transfer must be incoming.
                        if (!TextUtils.isEmpty(record.getRemarks()) && (record.getRemarks().contentEquals(getString(R.string.annual_dinner_2019_table_prize_remark_1))
                                || record.getRemarks().contentEquals(getString(R.string.annual_dinner_2019_table_prize_remark_2)))
                                && record.getDirection().equalsIgnoreCase("I")) {
                            // Prefixes "HK$" to the formatted amount, e.g. an amount of 888
                            // becomes "HK$" plus FpsUtils' formatting of "888".
                            String content = "HK$" + FpsUtils.formatAmount(record.getAmount().toString());
                            String prizeTitle = getString(R.string.annual_dinner_2019_table_prize);
                            new DiamondDialog(getActivity(), prizeTitle, content).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (record.getTrxType().equalsIgnoreCase("02")) {
                ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.tran_direct_debit);
                imgReceiver.setImageResource(R.drawable.tr_edda);
                remarkContainer.setVisibility(View.GONE);

            } else if (record.getTrxType().equalsIgnoreCase("04")) {
                ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.tran_payment_refund);
                remarkContainer.setVisibility(View.VISIBLE);
                imgReceiver.setImageResource(R.drawable.tr_refund);


            } else if (record.getTrxType().equalsIgnoreCase("03")) {
                ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.tran_payment_return);
                remarkContainer.setVisibility(View.VISIBLE);
                imgReceiver.setImageResource(R.drawable.tr_refund);

            } else if (record.getTrxType().equalsIgnoreCase("05")) {
                ((TransactionDetailActivity) getActivity()).setToolbarTitle(R.string.menu_remit);
                lblEmqSendAmount.setText(record.getSrcPrincipalCcy() + " " + FpsUtils.formatAmount(String.valueOf(record.getSrcPrincipalAmt())));
                // Shows the rate per one HKD, e.g. sendCcy "PHP" and rate 7.1 give "HKD 1=PHP
                // 7.1".
                lblEmqRate.setText("HKD 1=" + record.getSendCcy() + " " + record.getRate());

                // Worked example: principal 1000, remittance charge 30 and bank charge 20 give fee
                // 50 and totalPay 1050.
                double fee = record.getEmqChargeAmt() + record.getBankChargeAmt();
                double refund = record.getTotalRefundAmt();
                double totalPay = record.getSrcPrincipalAmt() + fee;

                // For status "R" the refund row is shown with the refund amount. If the refund is
                // exactly 0, the row is hidden and the total pay is shown as for other statuses.
                if (record.getStatus().equalsIgnoreCase("R")) { //Refund
                    emqTotalContainer.setVisibility(View.VISIBLE);
                    lblEmqTotalPayLabel.setText(R.string.emq_refund);
                    lblEmqDollar.setText(FpsUtils.formatAmount(String.valueOf(refund)));
                    //no refund amount yet, show total pay instead
                    if (refund == 0) {
                        emqTotalContainer.setVisibility(View.GONE);
                        lblEmqTotalPayLabel.setText(R.string.emq_total_pay);
                        lblEmqDollar.setText(FpsUtils.formatAmount(String.valueOf(totalPay)));
                    }

                } else {//other status show total pay
                    emqTotalContainer.setVisibility(View.GONE);
                    lblEmqTotalPayLabel.setText(R.string.emq_total_pay);
                    lblEmqDollar.setText(FpsUtils.formatAmount(String.valueOf(totalPay)));
                }

                // The charge shows the combined fee in the charge currency. The total charge line
                // uses the principal currency.
                lblEmqCharge.setText(record.getEmqChargeCcy() + " " + FpsUtils.formatAmount(String.valueOf(fee)));
                lblEmqCurrency.setText(record.getSrcPrincipalCcy());
                lblEmqTotalCharge.setText(record.getSrcPrincipalCcy() + " " + FpsUtils.formatAmount(String.valueOf(totalPay)));

                lblEmqReceiveAmount.setText(record.getSendCcy() + " " + FpsUtils.formatAmount(String.valueOf(record.getSendAmount())));
                // Only the PHL and IDN codes set a flag image. Other countries keep the image
                // already shown.
                if (!TextUtils.isEmpty(record.getCountry())) {
                    if (record.getCountry().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                        imgReceiver.setImageResource(R.drawable.contact_php); //contact_php
                    } else if (record.getCountry().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                        imgReceiver.setImageResource(R.drawable.contact_idn); //contact_idn
                    }
                }
                imgFpsType.setImageResource(R.drawable.bank_ic);
                //View visible---
                lblReceiverPhone.setText(record.getCpDisplayName(getContext()));
                lblReceiverName.setText(record.getCpAccountNo());
                lblReceiverFullName.setText(record.getCpNameEn());
                lblReceiverFullName.setVisibility(View.VISIBLE);


                //View gone---
                lblAmountTitle.setVisibility(View.GONE);
                amountContainer.setVisibility(View.GONE);
                payDebtorContainer.setVisibility(View.GONE);
                remarkContainer.setVisibility(View.GONE);
                oriTrxContainer.setVisibility(View.GONE);
                lblReceiverBank.setVisibility(View.GONE);


                //View show---
                emqSendAmountContainer.setVisibility(View.VISIBLE);
                emqReceiverAmountContainer.setVisibility(View.VISIBLE);
                emqRateContainer.setVisibility(View.VISIBLE);
                emqChargeContainer.setVisibility(View.VISIBLE);
                emqTotalPayContainer.setVisibility(View.VISIBLE);

            }
            // Runs for every type after the type branches, so it has the final say on the
            // original-transaction row.
            if (!TextUtils.isEmpty(record.getDisplayOriTrxRef())) {
                oriTrxContainer.setVisibility(View.VISIBLE);
                lblOriTrx.setText(record.getDisplayOriTrxRef());
            } else {
                oriTrxContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters. Views are cached first so bindRecord can use them, and initLiveData
        // runs before observeViewModel reads the status and detail LiveData.
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
        viewModel = android.arch.lifecycle.ViewModelProviders.of(getActivity()).get(TransactionHistoryViewModel.class);
        viewModel.initLiveData();
        observeViewModel();
        // Only the trxId of the passed record is used here. The loaded detail replaces it through
        // the observer.
        if (record != null && record.getTrxId() != null) {
            viewModel.loadDetail(record.getTrxId());
        } else {
            // Without a record or trxId no load is started. The dialog's listeners do nothing, so
            // the screen stays empty.
            MessageDialog messageDialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title),  getString(R.string.error_tran_data), null, new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }
            }, false);
            messageDialog.show();
        }
    }


    /**
     * Returns the red pocket remark contained in the given remark, or null if there is none.
     */
    private String findRemarkTitle(String remark) {
        // Checks ten phrases in order, and the first one the remark contains wins, so order
        // matters if one phrase contains another. The result is the phrase itself, not the whole
        // remark. A null or empty remark gives null.
        String result = null;
        if (!TextUtils.isEmpty(remark)) {
            if (remark.contains(getString(R.string.pocket_redpocket_remark_1))) {
                result = getString(R.string.pocket_redpocket_remark_1);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_2))) {
                result = getString(R.string.pocket_redpocket_remark_2);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_3))) {
                result = getString(R.string.pocket_redpocket_remark_3);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_4))) {
                result = getString(R.string.pocket_redpocket_remark_4);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_5))) {
                result = getString(R.string.pocket_redpocket_remark_5);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_6))) {
                result = getString(R.string.pocket_redpocket_remark_6);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_7))) {
                result = getString(R.string.pocket_redpocket_remark_7);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_8))) {
                result = getString(R.string.pocket_redpocket_remark_8);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_9))) {
                result = getString(R.string.pocket_redpocket_remark_9);

            } else if (remark.contains(getString(R.string.pocket_redpocket_remark_10))) {
                result = getString(R.string.pocket_redpocket_remark_10);
            }
        }
        return result;
    }


}
