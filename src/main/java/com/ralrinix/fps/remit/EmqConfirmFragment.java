/*
 * Confirmation step of a remittance. The host passes in the receiver with setReceiver.
 * onActivityCreated binds the views through onFragmentReady, wires the confirm button and the
 * terms link, and fills the receiver lines and the quote amounts. Tapping terms opens the terms
 * screen. Tapping confirm hands the quote's transaction and resource ids to PINLoginActivity,
 * which carries the payment on from there.
 */
package com.ralrinix.fps.remit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.TransferQuote;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

/**
 * Remittance summary before the PIN: the receiver and the quote it carries (amount sent, charges,
 * rate, amount received). Confirm opens the PIN login for the quote's transaction (type 6, which
 * then opens EmqStatusActivity).
 */
public class EmqConfirmFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by the host and only read here; this fragment never loads or changes the receiver.
     */
    private PayeeInfo receiver;

    private ImageView flagImage;
    private TextView receiverNameText, receiverBankText, receiverAccountText, sendAmountText, feeText, bankChargeText, rateText, receiveAmountText, termText;
    private Button confirmButton;

    public static EmqConfirmFragment newInstance() {
        return new EmqConfirmFragment();
    }

    /**
     * Call before onActivityCreated; the receiver must carry the quote set by EmqRemarkFragment.
     */
    public void setReceiver(PayeeInfo receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        flagImage = getView().findViewById(R.id.imgNational);
        receiverNameText = getView().findViewById(R.id.lblReceiverName);
        receiverBankText = getView().findViewById(R.id.lblReceiverBank);
        receiverAccountText = getView().findViewById(R.id.lblAccount);
        sendAmountText = getView().findViewById(R.id.lblSendAmount);
        feeText = getView().findViewById(R.id.lblFee);
        bankChargeText = getView().findViewById(R.id.lblBankCharge);
        rateText = getView().findViewById(R.id.lblRate);
        receiveAmountText = getView().findViewById(R.id.lblReceiveAmount);
        termText = getView().findViewById(R.id.lblTerm);
        confirmButton = getView().findViewById(R.id.btnConfirm);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views must be bound before the listeners and the text below use them.
        onFragmentReady();

        confirmButton.setOnClickListener(this);
        termText.setOnClickListener(this);

        // Without a receiver or quote the rows keep their layout defaults and Confirm does nothing.
        if (receiver != null) {
            // The flag is picked from the receiver's country code.
            flagImage.setImageResource(Country.getFlagResource(receiver.getCountry()));
            receiverNameText.setText(receiver.getFullName());
            receiverBankText.setText(receiver.getBankName());
            receiverAccountText.setText(receiver.getAccountNumber());

            TransferQuote quote = receiver.getQuote();
            if (quote != null) {
                // Each amount goes through String.valueOf before formatAmount. The amount sent and
                // the fee both use the source currency; for example, currency HKD and amount 1000
                // give "HKD " followed by the formatted 1000.
                sendAmountText.setText(quote.getSrcCcy() + " " + FpsUtils.formatAmount(String.valueOf(quote.getSrcAmt())));
                feeText.setText(quote.getSrcCcy() + " " + FpsUtils.formatAmount(String.valueOf(quote.getFeeAmt())));
                // The bank charge carries its own currency, which can differ from the sending one.
                bankChargeText.setText(quote.getBankChargeCcy() + " " + FpsUtils.formatAmount(String.valueOf(quote.getBankChargeAmt())));
                // The rate is shown in its plain string form, without formatAmount.
                rateText.setText(String.valueOf(quote.getRate()));
                receiveAmountText.setText(quote.getDestCcy() + " " + FpsUtils.formatAmount(String.valueOf(quote.getDestAmt())));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == termText) {
            startActivity(new Intent(getActivity(), EmqTermConditionActivity.class));
        } else if (v == confirmButton) {
            // Guards the extras below, which read the quote's ids.
            if (receiver == null || receiver.getQuote() == null)
                return;
            // The same extras as the other confirm screens; PINLoginActivity reads these keys.
            Intent intent = new Intent(getActivity(), PINLoginActivity.class);
            intent.putExtra("SEND_MONEY_PIN_LOGIN_KEY", true);
            intent.putExtra("PIN_LOGIN_TRXID_KEY", receiver.getQuote().getTrxId());
            intent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY", receiver.getQuote().getResourceId());
            intent.putExtra("PIN_LOGIN_TYPE_KEY", 6);
            intent.putExtra("PIN_LOIGN_SET_TITLE", R.string.menu_remit);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_confirm, container, false);
    }
}
