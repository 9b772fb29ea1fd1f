/*
 * Shows a confirmation screen for a money transfer and, once the user confirms, sends it and opens
 * PIN entry for the returned transaction. The caller hands in the payment through
 * setTransferDetail and the receiving bank through setParticipant before the fragment is attached.
 * onActivityCreated then finds the views, fills the labels from both objects and takes the
 * SendMoneyViewModel from the activity, so that instance is shared with other fragments of that
 * activity. Pressing confirm calls sendMoney; its status drives the loading spinner and the error
 * dialogs, and its JSON result starts the PIN screen.
 */
package com.ralrinix.fps.tranbank;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

public class TranbankConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Scoped to the hosting activity, so its LiveData and state outlive this fragment and are
     * shared with any sibling fragment that asks for it.
     */
    private SendMoneyViewModel sendMoneyViewModel;

    private TextView proxyIdText, receiverNameText, receiverBankText, dollarText, remarkText, currencyText, noticeText;
    private Button confirmButton;
    private ImageView fpsTypeImage;

    /**
     * Must be set before onActivityCreated to be shown; if either field is still null there, every
     * label keeps its layout text, and transferDetail is still what confirm sends.
     */
    private PaymentRequest transferDetail;
    private ReceiverAccount participant;

    public static TranbankConfirmFragment newInstance() {
        return new TranbankConfirmFragment();
    }

    public void observeViewModel() {

        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows the spinner and returns early so it stays visible; every other
                // status, including ones with no case here, falls through to hideLoading after its
                // dialog, if it has one.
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
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }
                hideLoading();
            }
        };

        Observer<JsonObject> paymentObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                // Both ids must be present. A reply missing either one, or giving it as null,
                // opens nothing and leaves the user on this screen.
                if (jsonObject.has("resourceId") && !jsonObject.get("resourceId").isJsonNull()
                        && jsonObject.has("trxId") && !jsonObject.get("trxId").isJsonNull()) {
                    // The extras tell PINLoginActivity that it runs for a send-money flow, and
                    // carry both ids as strings, a type value of 1, and the bank title as a string
                    // resource id rather than resolved text.
                    Intent intent = new Intent(getActivity(), PINLoginActivity.class);
                    intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY", true);
                    intent.putExtra("PIN_LOGIN_TRXID_KEY", jsonObject.get("trxId").getAsString());
                    intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", jsonObject.get("resourceId").getAsString());
                    intent.putExtra("PIN_LOGIN_TYPE_KEY", 1);
                    intent.putExtra("PIN_LOIGN_SET_TITLE", R.string.bank_title);
                    startActivity(intent);
                }
            }
        };

        // Using the fragment as owner means updates arrive only while it is started, and the
        // observers are dropped when it is destroyed.
        sendMoneyViewModel.getStatus().observe(this, statusObserver);
        sendMoneyViewModel.getResult().observe(this, paymentObserver);
    }

    public void setTransferDetail(PaymentRequest transferDetail) {
        this.transferDetail = transferDetail;
    }

    public void setParticipant(ReceiverAccount participant) {
        this.participant = participant;
    }

    @Override
    public void onFragmentReady() {
        proxyIdText = getView().findViewById(R.id.lblProxyId);
        receiverNameText = getView().findViewById(R.id.lblReceiverName);
        receiverBankText = getView().findViewById(R.id.lblReceiverBank);
        dollarText = getView().findViewById(R.id.lblDollar);
        remarkText = getView().findViewById(R.id.lblRemark);
        currencyText = getView().findViewById(R.id.lblCurrency);
        noticeText = getView().findViewById(R.id.lblNotice1);
        confirmButton = getView().findViewById(R.id.btnConfirm);
        fpsTypeImage = getView().findViewById(R.id.imgFPSType);
    }

    private void bindClickListeners() {
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be looked up before listeners are bound and labels filled, or those calls
        // would reach null fields.
        onFragmentReady();

        bindClickListeners();

        if (transferDetail != null && participant != null) {
            proxyIdText.setText(transferDetail.getPayeeId());
            receiverNameText.setText(transferDetail.getPayeeName());
            receiverBankText.setText(participant.getLocalizedName(getActivity()));
            dollarText.setText(FpsUtils.formatAmount(transferDetail.getAmount()));
            remarkText.setText(transferDetail.getRemarks());

            // Icon depends on the payee id type
            switch (transferDetail.getPayeeIdType()) {
                case "BBAN":
                    fpsTypeImage.setImageResource(R.drawable.bank_ic);
                    break;
                case "AIIN":
                    fpsTypeImage.setImageResource(R.drawable.credit);
                    break;
            }

            currencyText.setText(transferDetail.getCcy());
            noticeText.setText(participant.getReceiptModeDisplay());
        }

        // The view model is fetched only after the labels are filled, and observeViewModel must
        // come after this line because it reads sendMoneyViewModel.
        sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        sendMoneyViewModel.initLiveData();
        observeViewModel();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // The outcome arrives through the observers registered in observeViewModel, not as a
            // return value here.
            sendMoneyViewModel.sendMoney(transferDetail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tranbank_confirm, container, false);
    }
}
