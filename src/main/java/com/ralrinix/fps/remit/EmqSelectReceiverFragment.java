/*
 * Read-only view of one saved remittance receiver, and the base of EmqEditReceiverFragment.
 * onActivityCreated creates the EmqViewModel, resets its data, attaches observers, binds the views
 * and disables the form; onResume then loads the payee by receiverId. The payee observer stores
 * the result, resolves its Country and fills the fields, while the status observer drives the
 * spinner and error dialogs. Next passes the loaded PayeeInfo to EmqRemarkActivity, and a receiver
 * picked under request code 7003 replaces the current one and is reloaded.
 */
package com.ralrinix.fps.remit;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

import java.util.ArrayList;

/**
 * Shows a saved receiver, loaded by receiverId, in read-only fields. Next passes that receiver on
 * to EmqRemarkActivity.
 */
public class EmqSelectReceiverFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Protected so the edit subclass can use the id and the loaded payee; receiver stays null
     * until the payee observer fires.
     */
    protected String receiverId;
    protected PayeeInfo receiver;
    /**
     * Created in onActivityCreated and null before it.
     */
    protected EmqViewModel viewModel;

    /**
     * The fields the edit subclass re-enables or reads are protected; the others stay private.
     */
    protected EditText idNumberField, addressLineField, addressStateField, addressCityField;
    private ImageView nationalImage, nationalArrow, bankArrow;
    protected EditText nationalField, firstNameField, lastNameField, mobileField, addressField, bankField, accountField;
    private RelativeLayout nationalLayout, firstNameLayout, lastNameLayout, mobileLayout, addressLayout, bankLayout, accountLayout, addressLineLayout, addressStateLayout, addressCityLayout;
    protected Button nextButton;
    private Bank selectedBank;

    /**
     * Resolved from the payee's country code in the payee observer, and null until a code matches.
     */
    private Country selectedCountry;
    private LinearLayout idNumberLayout;

    public static EmqSelectReceiverFragment newInstance() {
        return new EmqSelectReceiverFragment();
    }

    /**
     * Makes the whole form display-only by disabling inputs, using the borderless background and
     * hiding the picker arrows. The views must already be bound by onFragmentReady.
     */
    private void disableFields() {
        // idNumberLayout is disabled as a container, and disabling a ViewGroup does not disable
        // its children, so idNumberField is also disabled on its own below.
        nationalField.setEnabled(false);
        firstNameField.setEnabled(false);
        lastNameField.setEnabled(false);
        mobileField.setEnabled(false);
        addressField.setEnabled(false);
        bankField.setEnabled(false);
        accountField.setEnabled(false);
        idNumberLayout.setEnabled(false);
        addressLineField.setEnabled(false);
        addressStateField.setEnabled(false);
        addressCityField.setEnabled(false);
        idNumberField.setEnabled(false);

        // Row containers get the borderless background; the ID number row gets it on the field
        // itself.
        nationalLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        firstNameLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        lastNameLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        mobileLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        addressLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        bankLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        accountLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        idNumberField.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        addressLineLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        addressStateLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));
        addressCityLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_round_corner_blue_no_border, getActivity().getTheme()));

        // nationalImage stays visible because it shows the flag.
        nationalArrow.setVisibility(View.GONE);
        bankArrow.setVisibility(View.GONE);
        // This resets the label, so a subclass that wants another label has to set it after this
        // method runs.
        nextButton.setText(R.string.general_next);
    }

    /**
     * Only the Next button is wired to this fragment's click handler.
     */
    private void setListeners() {
        nextButton.setOnClickListener(this);
    }

    /**
     * Both observers use this fragment as lifecycle owner, so they stop when it is destroyed.
     */
    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // START returns early so the spinner stays up. Every other status, including ones
                // not listed, ends by hiding it.
                switch (response.status) {
                    case START:
                        showLoading();
                        return;

                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(response);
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

        // Stores the loaded payee and looks up its Country by case-insensitive code. If several
        // match, the last one wins. With no match, selectedCountry keeps its previous value.
        Observer<PayeeInfo> payeeObserver = new Observer<PayeeInfo>() {
            @Override
            public void onChanged(PayeeInfo payeeInfo) {
                receiver = payeeInfo;

                ArrayList<Country> countries = Country.getCountries();

                for (int i = 0; i < countries.size(); i++) {
                    Country country = countries.get(i);

                    if (country.getCountryCode().equalsIgnoreCase(payeeInfo.getCountry())) {
                        selectedCountry = country;
                    }
                }

                // Runs after selectedCountry is resolved, so the country line can show the
                // localized name.
                populateFields();
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getPayeeData().observe(this, payeeObserver);
    }

    /**
     * Must be called before onResume, which loads the payee by this id.
     */
    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    @Override
    public void onFragmentReady() {
        // Views are looked up through getView, so this must run after onCreateView has returned
        // the layout.
        super.onFragmentReady();

        nationalImage = getView().findViewById(R.id.imgNational);
        nationalArrow = getView().findViewById(R.id.imgNationalArrow);
        bankArrow = getView().findViewById(R.id.imgBankArrow);
        nationalField = getView().findViewById(R.id.lblNational);
        firstNameField = getView().findViewById(R.id.lblFirstName);
        lastNameField = getView().findViewById(R.id.lblLastName);
        mobileField = getView().findViewById(R.id.lblMobileNum);
        addressField = getView().findViewById(R.id.lblAddress);
        bankField = getView().findViewById(R.id.lblBank);
        accountField = getView().findViewById(R.id.lblAccount);
        nextButton = getView().findViewById(R.id.btnNext);
        nationalLayout = getView().findViewById(R.id.rlNational);
        firstNameLayout = getView().findViewById(R.id.rlFirstName);
        lastNameLayout = getView().findViewById(R.id.rlLastName);
        mobileLayout = getView().findViewById(R.id.rlMobile);
        addressLayout = getView().findViewById(R.id.rlAddress);
        bankLayout = getView().findViewById(R.id.rlBank);
        accountLayout = getView().findViewById(R.id.rlAccount);
        idNumberField = getView().findViewById(R.id.lblIDNumber);
        addressLineField = getView().findViewById(R.id.txtAddressLine);
        addressStateField = getView().findViewById(R.id.txtAddressState);
        addressCityField = getView().findViewById(R.id.txtAddressCity);
        idNumberLayout = getView().findViewById(R.id.llIDNumber);
        addressLineLayout = getView().findViewById(R.id.rlAddressLine);
        addressStateLayout = getView().findViewById(R.id.rlAddressState);
        addressCityLayout = getView().findViewById(R.id.rlAddressCity);
    }

    /**
     * Does nothing until a payee has arrived. receiver.getCountry() must be non-null here.
     */
    public void populateFields() {
        if (receiver != null) {
            // The flag comes from the ID country, while the text fields use the receiver's
            // country.
            nationalImage.setImageResource(Country.getFlagResource(receiver.getIdCountry()));
            nationalField.setText(receiver.getCountry());
            firstNameField.setText(receiver.getLegalNameFirst());
            lastNameField.setText(receiver.getLegalNameLast());
            mobileField.setText(receiver.getMobileNumber());
            // The same address line feeds both the single address field and the structured address
            // line. Which one is visible depends on the country below.
            addressField.setText(receiver.getAddressLine());
            bankField.setText(receiver.getBankName());
            accountField.setText(receiver.getAccountNumber());
            idNumberField.setText(receiver.getIdNumber());
            addressLineField.setText(receiver.getAddressLine());
            addressStateField.setText(receiver.getAddressState());
            addressCityField.setText(receiver.getAddressCity());

            // Philippines uses the single address field. Indonesia uses ID number plus line, state
            // and city. Other codes leave visibility as the layout set it.
            if (receiver.getCountry().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                idNumberLayout.setVisibility(View.GONE);
                addressLineLayout.setVisibility(View.GONE);
                addressStateLayout.setVisibility(View.GONE);
                addressCityLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
            } else if (receiver.getCountry().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                idNumberLayout.setVisibility(View.VISIBLE);
                addressLineLayout.setVisibility(View.VISIBLE);
                addressStateLayout.setVisibility(View.VISIBLE);
                addressCityLayout.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
            }

            if (selectedCountry != null) {
                // Replaces the raw code set above with the localized name, " - ", then the code.
                nationalField.setText(getActivity().getResources().getString(selectedCountry.getCountryNameStringRes()) + " - " + selectedCountry.getCountryCode());
            }
        }
    }

    /**
     * LiveData delivers nothing until the fragment is started. So observing before onFragmentReady
     * still binds the views before any payee arrives.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ViewModelProviders.of(this) scopes the view model to this fragment, and the edit
        // subclass uses the same instance through the inherited field.
        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();
        onFragmentReady();
        // Must come after onFragmentReady, because nextButton has to be bound first.
        setListeners();

        // Comes last because it needs every view bound; a subclass that re-enables fields does so
        // after super.onActivityCreated returns.
        disableFields();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7002 is the bank picker result. The bank name is only shown, and the receiver itself is
        // not changed.
        if (requestCode == 7002 && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();

            // Both checks require the key to be present with a non-null value before the cast to
            // Bank.
            if (extra.containsKey("EMQ_SELECT_BANK") && extra.get("EMQ_SELECT_BANK") != null) {
                selectedBank = (Bank) extra.get("EMQ_SELECT_BANK");
                bankField.setText(selectedBank.getBankName());
            }
        }

        // 7003 is the receiver picker result. The host must be EmqSelectReceiverActivity, which is
        // also told the new id.
        if (requestCode == 7003 && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();

            // A present key with a non-null value is required. The new id is then stored both here
            // and in the host activity before the payee is reloaded.
            if (extra.containsKey("EMQ_SELECT_RECEIVER_ID") && extra.get("EMQ_SELECT_RECEIVER_ID") != null) {
                // toString lets a non-String id extra still become the receiverId.
                receiverId = extra.get("EMQ_SELECT_RECEIVER_ID").toString();
                ((EmqSelectReceiverActivity) getActivity()).setReceiverId(receiverId);
                viewModel.loadPayee(receiverId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Request code 7002 matches the bank branch in onActivityResult.
        if (v == bankArrow || v == bankField) {
            Intent intent = new Intent(getActivity(), EmqSelectBankActivity.class);
            startActivityForResult(intent, 7002);
        } else if (v == nextButton) {
            // Request code 0 is not used: the remark screen is started without waiting for a
            // result.
            Intent intent = new Intent(getActivity(), EmqRemarkActivity.class);
            // receiver stays null until the payee observer has fired.
            intent.putExtra("EMQ_SELECT_RECEIVER", receiver);
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the new-receiver form layout, which disableFields turns into a display.
        return inflater.inflate(R.layout.fragment_emq_new_receiver, container, false);
    }

    /**
     * onActivityResult runs before onResume, so a newly picked receiverId is already in place for
     * this reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from EmqRemarkActivity or a picker loads the payee
        // again; receiverId is passed as it stands, even when null.
        viewModel.loadPayee(receiverId);
    }
}
