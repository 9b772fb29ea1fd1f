/*
 * Shows a read-only summary of a pending payment (amount, remarks, payee, bank, debtor reference
 * and receipt notice) and submits it when the confirm button is tapped. The host must call the
 * three setters before onActivityCreated. That method binds the views, fills them from those
 * values and starts observing a SendMoneyViewModel scoped to the host activity. After a tap calls
 * sendMoney, the status LiveData drives the loading indicator and the error dialogs. A result
 * carrying both a transaction id and a resource id opens PINLoginActivity with those ids.
 */
package com.ralrinix.fps.pay;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.squareup.picasso.Picasso;

public class PayDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView currencyLabel;
    private TextView dollarLabel;
    private TextView remarkLabel;

    private TextView receiverNameLabel;
    private TextView receiverFullNameLabel;
    private TextView receiverPhoneLabel;
    private TextView receiverBankLabel;

    private TextView debtorRefLabel;
    private TextView noticeLabel;

    private ImageView receiverImage;
    private ImageView fpsTypeImage;

    private Button detailButton;

    private View debtorContainer;

    private Payee contact;
    private PaymentRequest sendMoneyInfo;
    private PayeeAccount addressing;

    private SendMoneyViewModel viewModel;

    public PayDetailFragment() {

    }

    /**
     * Takes no arguments: data arrives through the setters, not a Bundle, so an instance the
     * system recreates holds none until its host sets them again.
     */
    public static PayDetailFragment newInstance() {
        return new PayDetailFragment();
    }

    private void showResultDialog(ApiResult result) {
        // SUCCESS shows nothing. ERROR shows the text the result carries, FAIL shows a general
        // error string, and any other status leaves the message empty.
        if (result.status == ApiResult.ResultStatus.SUCCESS) {
            return;
        }

        String msg = "";
        if (result.status == ApiResult.ResultStatus.ERROR) {
            msg = result.getDisplayText();
        } else if (result.status == ApiResult.ResultStatus.FAIL) {
            msg = getResources().getString(R.string.error_general);
        }

        // Confirming finishes the host activity. The cancel callback is empty, and
        // setCancelable(false) below keeps back presses and outside taps from dismissing the
        // dialog.
        MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.general_dialog_title), msg, null,
                new MessageDialog.DialogActionListener() {

                    @Override
                    public void onConfirm() {
                        getActivity().finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, false);

        dialog.setCancelable(false);
        dialog.setConfirmText(getString(R.string.general_confirm));
        dialog.show();
    }

    public void setSendMoneyInfo(PaymentRequest sendMoneyInfo) {

        this.sendMoneyInfo = sendMoneyInfo;
    }

    public void setAddressing(PayeeAccount addressing) {

        this.addressing = addressing;
    }

    public void setContact(Payee contact) {

        this.contact = contact;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // getView() is non-null only after onCreateView has returned a view. onActivityCreated,
        // which comes after that, calls this, and every field here must be bound before the label
        // setup there.
        currencyLabel = getView().findViewById(R.id.lblCurrency);
        dollarLabel = getView().findViewById(R.id.lblDollar);
        remarkLabel = getView().findViewById(R.id.lblPayRemark);

        receiverNameLabel = getView().findViewById(R.id.lblReceiverName);
        receiverFullNameLabel = getView().findViewById(R.id.lblReceiverFullName);
        receiverPhoneLabel = getView().findViewById(R.id.lblReceiverPhone);
        receiverBankLabel = getView().findViewById(R.id.lblReceiverBank);

        receiverImage = getView().findViewById(R.id.imgReceiver);
        fpsTypeImage = getView().findViewById(R.id.imgFPSType);

        detailButton = getView().findViewById(R.id.btnPayDetail);

        debtorContainer = getView().findViewById(R.id.payDebtorContainer);
        debtorRefLabel = getView().findViewById(R.id.lblDebtorRef);

        noticeLabel = getView().findViewById(R.id.lblNotice);
    }

    public void observeViewModel() {
        /** status **/
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(@Nullable ApiResult result) {
                // START shows the loading indicator and returns, skipping the hideLoading at the
                // end. Every other status, including SUCCESS and any not listed, ends with
                // hideLoading. For example, an ERROR result first shows the dialog and then hides
                // the indicator.
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case FAIL:
                    case ERROR: {
                        showResultDialog(result);
                    }
                    break;
                    case ACCESS_TOKEN_EXPIRE:
                        // The timeout and no-network dialogs appear only when the host is a
                        // BaseActivity; otherwise these statuses just hide the loading indicator.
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

        /** result data **/
        Observer<JsonObject> resultObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jo) {
                // Both ids must be present and not JSON null, or the result is ignored and nothing
                // moves on. For example, {"trxId":"t1"} alone starts nothing.
                if (jo.has("resourceId") && !jo.get("resourceId").isJsonNull() && jo.has("trxId") && !jo.get("trxId").isJsonNull()) {

                    // The PIN screen gets both ids as strings, a true value under
                    // SEND_MONEY_PIN_LOGIN_KEY, the type value 1 and the pay title resource.
                    // PayStatusActivity later reads a title under the same PIN_LOIGN_SET_TITLE
                    // key.
                    Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                    intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY", true);
                    intent.putExtra("PIN_LOGIN_TRXID_KEY", jo.get("trxId").getAsString());
                    intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", jo.get("resourceId").getAsString());
                    intent.putExtra("PIN_LOGIN_TYPE_KEY", 1);
                    intent.putExtra("PIN_LOIGN_SET_TITLE", R.string.pay_title);

                    startActivity(intent);
                }
            }
        };


        // Both observers are bound to this fragment's lifecycle, so they get updates only while it
        // is started and are removed when it is destroyed. A value the LiveData already holds is
        // delivered to them once the fragment starts.
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getResult().observe(this, resultObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound first because the click listener and every setText below use them.
        onFragmentReady();

        // ViewModelProviders.of(getActivity()) scopes the view model to the host activity, so
        // other fragments of that activity share this instance and its LiveData. initLiveData runs
        // before observeViewModel, which reads getStatus and getResult.
        viewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        viewModel.initLiveData();

        observeViewModel();

        detailButton.setOnClickListener(this);

        // sendMoneyInfo, addressing and contact must be set through the setters before this runs.
        // They are used here without null checks.
        currencyLabel.setText(sendMoneyInfo.getCcy());
        dollarLabel.setText(sendMoneyInfo.getFormattedAmount());
        remarkLabel.setText(sendMoneyInfo.getRemarks());

        // Empty or null remarks hide the remark line instead of leaving a blank one.
        if (TextUtils.isEmpty(sendMoneyInfo.getRemarks())) {
            remarkLabel.setVisibility(View.GONE);
        }

        receiverNameLabel.setText(addressing.getDisplayName());

        // The account's proxy id is passed to FpsUtils.findContactByQuery. The full-name line is
        // set only when the match has a non-empty name; otherwise it keeps the layout's text.
        Payee contactInfo = FpsUtils.findContactByQuery(getContext(), addressing.getProxyId());

        if (!TextUtils.isEmpty(contactInfo.getName())) {
            receiverFullNameLabel.setText(contactInfo.getName());
        }
        receiverPhoneLabel.setText(contact.getDisplayNumber());
        receiverBankLabel.setText(addressing.getTitle(getActivity()));

        debtorRefLabel.setText(sendMoneyInfo.getDebtorReference());
        if (TextUtils.isEmpty(sendMoneyInfo.getDebtorReference())) {
            debtorRefLabel.setVisibility(View.GONE);
        }
        noticeLabel.setText(addressing.getAccountDetail().getReceiptModeDisplay());

        // Only the four listed types set an icon, and any other value leaves the layout's default
        // image.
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

        // Picasso shows the contact drawable while loading and when loading fails. The catch
        // covers exceptions thrown while the request is set up, and a null photo uri skips Picasso
        // entirely.
        if (contact.getPhotoUri() != null) {
            try {
                Picasso
                        .get()
                        .load(contact.getPhotoUri())
                        .placeholder(R.drawable.contact)
                        .error(R.drawable.contact)
                        .into(receiverImage);
            } catch (Exception e) {
                receiverImage.setImageResource(R.drawable.contact);
            }

        } else {
            receiverImage.setImageResource(R.drawable.contact);
        }


        // The debtor block appears only for customer type CORP in any letter case, and a null type
        // hides it. For example, "corp" shows it and "individual" hides it.
        if (addressing.getCustomerType() != null && addressing.getCustomerType().equalsIgnoreCase("CORP")) {
            debtorContainer.setVisibility(View.VISIBLE);
        } else {
            debtorContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        // The detail button is the only click source. The outcome comes back through the observers
        // set in observeViewModel, not from this call.
        if (view == detailButton) {

            viewModel.sendMoney(sendMoneyInfo);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_pay_detail, container, false);
    }
}
