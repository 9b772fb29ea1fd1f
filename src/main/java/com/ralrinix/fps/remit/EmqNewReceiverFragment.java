/*
 * Collects and checks the details of a new receiver for one country, then sends them to
 * EmqViewModel.createPayee as a PayeeInfo. onActivityCreated binds views through onFragmentReady,
 * wires click listeners, creates and observes the view model, then shows the PHL or IDN field set
 * and attaches text watchers. Bank, state and city are chosen in separate activities started for
 * result; onActivityResult stores those choices in fields that the save branch of onClick reads.
 * View model status updates show or hide loading and pass errors to the host activity, and a
 * result restarts the task at MainActivity with EmqListActivity on top. setCountry must run before
 * onActivityCreated, since that method and onClick read country.
 */
package com.ralrinix.fps.remit;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.Option;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.TextWatchers;

/**
 * Form for adding a receiver in the given country. Country code PHL and IDN each get their
 * own field set and validation, and other codes only get the shared checks.
 */
public class EmqNewReceiverFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes are passed to startActivityForResult in onClick and matched in
     * onActivityResult. Each picker has its own code so that its result reaches the right field.
     */
    private static final int REQUEST_CODE_BANK = 7002;
    private static final int REQUEST_CODE_STATE = 7004;
    private static final int REQUEST_CODE_CITY = 7005;

    private ImageView imgNational, imgNationalArrow, imgBankArrow, imgStateArrow, imgCityArrow;
    private EditText lblNational, lblFirstName, lblLastName, lblMobileNum, lblAddress, lblBank, lblAccount, lblIdNumber, txtAddressLine, txtAddressState, txtAddressCity;
    private RelativeLayout rlAddress, rlAddressLine, rlAddressState, rlAddressCity;
    private Button btnNext;
    private Country country;
    private LinearLayout llIdNumber;
    private EmqViewModel viewModel;
    /**
     * Set only from the bank picker result. The save branch blocks with an error while it is null,
     * then reads its id and name into the payee.
     */
    private Bank selectedBank;
    /**
     * Cleared whenever a new state is picked, because the city list depends on the state passed to
     * the city picker.
     */
    private Option selectedCity;
    /**
     * Starts empty, and empty means no state has been picked: onClick refuses to open the city
     * picker until a state result sets it.
     */
    private String selectedState = "";

    /**
     * Stores the country on the instance before the fragment is attached, so onActivityCreated can
     * read it.
     */
    public static EmqNewReceiverFragment newInstance(Country country) {
        EmqNewReceiverFragment frag = new EmqNewReceiverFragment();
        frag.setCountry(country);

        return frag;
    }

    /**
     * Only these views are registered here; the state and city rows get this listener only in the
     * IDN branch of onActivityCreated, so for other countries tapping them does nothing.
     */
    private void bindListeners() {
        lblNational.setOnClickListener(this);
        imgBankArrow.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        lblBank.setOnClickListener(this);
    }

    /**
     * Used for every validation failure and for the missing-state case; each caller returns right
     * after showing it.
     */
    private void showError(String message) {
        MessageDialog dialog = new MessageDialog(getActivity(), message);
        dialog.show();
    }

    private void observeViewModel() {
        // Create the observer which updates the UI.
        final Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows loading and returns early, so the hideLoading call below is skipped.
                // Every other status, including any not listed here, ends by hiding the loading
                // indicator.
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

        // Any emitted result counts as success; its JSON content is not read.
        final Observer<JsonObject> resultObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                Intent nextIntent1 = new Intent(getActivity(), MainActivity.class);
                Intent nextIntent2 = new Intent(getActivity(), EmqListActivity.class);

                // NEW_TASK with CLEAR_TASK clears the current task so MainActivity becomes its
                // root. EmqListActivity, started in the same call, sits above it, so pressing back
                // from the list leads to the main screen.
                nextIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivities(new Intent[]{nextIntent1, nextIntent2});
                getActivity().finish();
            }
        };

        // Using the fragment as lifecycle owner stops updates once it is destroyed.
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getResultData().observe(this, resultObserver);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        imgNational = getView().findViewById(R.id.imgNational);
        imgNationalArrow = getView().findViewById(R.id.imgNationalArrow);
        imgBankArrow = getView().findViewById(R.id.imgBankArrow);

        lblNational = getView().findViewById(R.id.lblNational);
        lblFirstName = getView().findViewById(R.id.lblFirstName);
        lblLastName = getView().findViewById(R.id.lblLastName);
        lblMobileNum = getView().findViewById(R.id.lblMobileNum);
        lblAddress = getView().findViewById(R.id.lblAddress);
        lblBank = getView().findViewById(R.id.lblBank);
        lblAccount = getView().findViewById(R.id.lblAccount);

        btnNext = getView().findViewById(R.id.btnNext);

        lblIdNumber = getView().findViewById(R.id.lblIDNumber);
        txtAddressLine = getView().findViewById(R.id.txtAddressLine);
        txtAddressState = getView().findViewById(R.id.txtAddressState);
        txtAddressCity = getView().findViewById(R.id.txtAddressCity);

        llIdNumber = getView().findViewById(R.id.llIDNumber);
        rlAddress = getView().findViewById(R.id.rlAddress);
        rlAddressLine = getView().findViewById(R.id.rlAddressLine);
        rlAddressState = getView().findViewById(R.id.rlAddressState);
        rlAddressCity = getView().findViewById(R.id.rlAddressCity);

        imgStateArrow = getView().findViewById(R.id.imgStateArrow);
        imgCityArrow = getView().findViewById(R.id.imgCityArrow);
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
        bindListeners();
        imgNationalArrow.setVisibility(View.GONE);

        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();

        observeViewModel();

        // With no country, no country-specific layout or watchers are set.
        if (country != null) {
            imgNational.setImageResource(country.getFlagRes());
            // Shows the localized country name followed by its code, for example "<name> - IDN".
            lblNational.setText(getActivity().getResources().getString(country.getCountryNameStringRes()) + " - " + country.getCountryCode());
            // Prefills the mobile field with the dial code; the cursor is moved to the end of it
            // further down so typing continues after the prefix.
            lblMobileNum.setText(country.getDialCode());

            // PHL uses the single address row and hides the ID number and the structured address
            // rows. IDN shows the ID number and the line, state and city rows and makes state and
            // city open pickers. Other codes keep the layout defaults.
            if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                llIdNumber.setVisibility(View.GONE);
                rlAddressLine.setVisibility(View.GONE);
                rlAddressState.setVisibility(View.GONE);
                rlAddressCity.setVisibility(View.GONE);
                rlAddress.setVisibility(View.VISIBLE);

            } else if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                llIdNumber.setVisibility(View.VISIBLE);
                rlAddressLine.setVisibility(View.VISIBLE);
                rlAddressState.setVisibility(View.VISIBLE);
                rlAddressCity.setVisibility(View.VISIBLE);
                rlAddress.setVisibility(View.GONE);

                rlAddressState.setOnClickListener(this);
                txtAddressState.setOnClickListener(this);
                rlAddressCity.setOnClickListener(this);
                txtAddressCity.setOnClickListener(this);

                imgStateArrow.setOnClickListener(this);
                imgCityArrow.setOnClickListener(this);

                imgStateArrow.setVisibility(View.VISIBLE);
                imgCityArrow.setVisibility(View.VISIBLE);
            }

            // Name watchers are only added for PHL and IDN. The watchers after this block are
            // added for any non-null country. Each watcher gets the country's minimum length plus
            // one; for example, a minimum of 2 becomes 3.
            if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                lblFirstName.addTextChangedListener(TextWatchers.createPhlFirstNameWatcher(lblFirstName, country.getMinLengthFirstName() + 1));
                lblLastName.addTextChangedListener(TextWatchers.createPhlLastNameWatcher(lblLastName, country.getMinLengthLastName() + 1));
            } else if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                lblFirstName.addTextChangedListener(TextWatchers.createIdnFirstNameWatcher(lblFirstName, country.getMinLengthFirstName() + 1));
                lblLastName.addTextChangedListener(TextWatchers.createIdnLastNameWatcher(lblLastName, country.getMinLengthLastName() + 1));
            }

            // Each watcher takes a limit from a Country getter that onClick also uses as the
            // min/max pair for the same field, for example the account number and isValidDigits
            // both use the State getters. A change to one should be matched in the other.
            lblAccount.addTextChangedListener(TextWatchers.createNumericWatcher(lblAccount, country.getMinLengthState()));
            lblIdNumber.addTextChangedListener(TextWatchers.createIdNumberWatcher(lblIdNumber, country.getMinLengthMobile()));
            txtAddressState.addTextChangedListener(TextWatchers.createAddressStateWatcher(txtAddressState, country.getMinLengthId() + 1));
            txtAddressLine.addTextChangedListener(TextWatchers.createNameWatcher(txtAddressLine, country.getMinLengthBankAccount() + 1));
            lblMobileNum.addTextChangedListener(TextWatchers.createPhoneWatcher(lblMobileNum, country.getMinLengthAddress() + 1));
            lblAddress.addTextChangedListener(TextWatchers.createAddressWatcher(lblAddress, country.getMinLengthCity() + 1));
        }

        // Puts the cursor after any prefilled dial code. With no country the field is empty and
        // the cursor goes to position 0.
        lblMobileNum.setSelection(lblMobileNum.getText().length());

        btnNext.setText(R.string.emq_save);

        // Applied to every text field on the form, whatever the country.
        FpsUtils.disableLongClickSelection(lblFirstName);
        FpsUtils.disableLongClickSelection(lblLastName);
        FpsUtils.disableLongClickSelection(lblMobileNum);
        FpsUtils.disableLongClickSelection(lblAddress);
        FpsUtils.disableLongClickSelection(lblBank);
        FpsUtils.disableLongClickSelection(lblAccount);

        FpsUtils.disableLongClickSelection(lblIdNumber);
        FpsUtils.disableLongClickSelection(txtAddressLine);
        FpsUtils.disableLongClickSelection(txtAddressState);
        FpsUtils.disableLongClickSelection(txtAddressCity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();

            if (requestCode == REQUEST_CODE_BANK) {
                if (extras.containsKey("EMQ_SELECT_BANK") && extras.get("EMQ_SELECT_BANK") != null) {
                    selectedBank = (Bank) extras.get("EMQ_SELECT_BANK");
                    lblBank.setText(selectedBank.getBankName());
                }
            }

            if (requestCode == REQUEST_CODE_STATE) {
                if (extras.containsKey("EMQ_SELECTED_STATE") && extras.get("EMQ_SELECTED_STATE") != null) {
                    selectedState = extras.get("EMQ_SELECTED_STATE").toString();
                    txtAddressState.setText(selectedState);
                    // A new state invalidates the chosen city, so the city text and object are
                    // cleared and the user must pick again.
                    selectedCity = null;
                    txtAddressCity.setText("");
                }
            }

            if (requestCode == REQUEST_CODE_CITY) {
                if (extras.containsKey("EMQ_SELECTED_CITY") && extras.get("EMQ_SELECTED_CITY") != null) {
                    selectedCity = (Option) extras.get("EMQ_SELECTED_CITY");
                    txtAddressCity.setText(selectedCity.getName());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent nextIntent = null;
        int requestCode = -1;

        if (view == imgBankArrow || view == lblBank) {
            nextIntent = new Intent(getActivity(), EmqSelectBankActivity.class);
            nextIntent.putExtra("EMQ_COUNTRY_CODE", country.getCountryCode());
            requestCode = REQUEST_CODE_BANK;
        } else if (view == rlAddressState || view == txtAddressState || view == imgStateArrow) {
            nextIntent = new Intent(getActivity(), EmqSelectStateActivity.class);
            nextIntent.putExtra("EMQ_SELECTED_COUNTRY", country.getCountryCode());
            requestCode = REQUEST_CODE_STATE;
        } else if (view == rlAddressCity || view == txtAddressCity || view == imgCityArrow) {
            // The city picker needs a state to list cities for, so it is blocked until a state
            // result has been received.
            if (TextUtils.isEmpty(selectedState)) {
                showError(getString(R.string.error_emq_empty_address_state));
                return;
            }
            nextIntent = new Intent(getActivity(), EmqSelectCityActivity.class);
            nextIntent.putExtra("EMQ_SELECTED_COUNTRY", country.getCountryCode());
            nextIntent.putExtra("EMQ_SELECTED_STATE", selectedState);
            requestCode = REQUEST_CODE_CITY;
        } else if (view == btnNext) {
            // Checks run in a fixed order: first name, then the country-specific fields, then the
            // bank, then the account number. Only the first failing check's message is shown
            // before returning.
            String legalFirstName, legalLastName, mobileNumber;
            String addressLine = "", addressStateCode = null, addressCityCode = null, idNumber = null;
            String accountBankCode, accountBankName, accountNumber;
            String error = null;
            String cityCode = null;

            // The program code comes from the device locale region, not from the receiver's
            // country.
            String programCode = LocaleUtils.getRegionCode(getContext());
            String countryCode = country.getCountryCode();

            legalFirstName = lblFirstName.getText().toString();
            // The first name is required for every country. A format check only applies to PHL
            // (isValidNameWithHyphens) and IDN (isValidLetterName).
            if (TextUtils.isEmpty(legalFirstName)) {
                error = getString(R.string.error_emq_empty_legal_name_first);
            } else if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                if (!FpsUtils.isValidNameWithHyphens(legalFirstName, country.getMaxLengthFirstName(), country.getMinLengthFirstName())) {
                    error = getString(Country.getFirstNameError(country.getCountryCode()));
                }
            } else if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                if (!FpsUtils.isValidLetterName(legalFirstName, country.getMaxLengthFirstName(), country.getMinLengthFirstName())) {
                    error = getString(Country.getFirstNameError(country.getCountryCode()));
                }
            }

            if (!TextUtils.isEmpty(error)) {
                showError(error);
                return;
            }

            legalLastName = lblLastName.getText().toString();
            mobileNumber = lblMobileNum.getText().toString();

            // PHL: last name required, mobile optional but validated when present, then the single
            // address line is required. idNumber, state and city stay null. The address is only
            // read when the earlier checks pass, but any earlier failure returns before it is
            // used.
            if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_PHL)) {
                if (TextUtils.isEmpty(legalLastName)) {
                    error = getString(R.string.error_emq_empty_legal_name_last);
                } else if (!FpsUtils.isValidNameWithHyphens(legalLastName, country.getMaxLengthLastName(), country.getMinLengthLastName())) {
                    error = getString(Country.getLastNameError(country.getCountryCode()));
                } else if (!TextUtils.isEmpty(mobileNumber) && !FpsUtils.isValidPhoneNumber(mobileNumber, country.getMaxLengthAddress(), country.getMinLengthAddress())) {
                    error = getString(Country.getMobileError(country.getCountryCode()));
                } else {
                    // the mobile number is optional here
                    if (TextUtils.isEmpty(mobileNumber)) {
                        // An empty optional mobile number is sent as null rather than an empty
                        // string.
                        mobileNumber = null;
                    }

                    addressLine = lblAddress.getText().toString();
                    if (TextUtils.isEmpty(addressLine)) {
                        error = getString(R.string.error_emq_empty_address_line);
                    } else if (!FpsUtils.isValidAddress(addressLine, country.getMaxLengthCity(), country.getMinLengthCity())) {
                        error = getString(Country.getPhpAddressError());
                    }
                }

            } else if (country.getCountryCode().equalsIgnoreCase(Country.COUNTRY_IDN)) {
                addressLine = txtAddressLine.getText().toString();
                // State and city values come from the displayed text, which the picker results
                // set: the state text equals selectedState, and the city text is the selected
                // city's name.
                addressStateCode = txtAddressState.getText().toString();

                addressCityCode = txtAddressCity.getText().toString();
                idNumber = lblIdNumber.getText().toString();

                // the last name is optional here
                if (TextUtils.isEmpty(legalLastName)) {
                    legalLastName = null;
                }

                if (!TextUtils.isEmpty(legalLastName) && !FpsUtils.isValidLetterName(legalLastName, country.getMaxLengthLastName(), country.getMinLengthLastName())) {
                    error = getString(Country.getLastNameError(country.getCountryCode()));
                } else if (TextUtils.isEmpty(idNumber)) {
                    error = getString(R.string.error_emq_empty_id_number);
                } else if (!FpsUtils.isValidIdNumber(idNumber, country.getMaxLengthMobile(), country.getMinLengthMobile())) {
                    error = getString(Country.getIdNumberError());
                } else if (TextUtils.isEmpty(mobileNumber)) {
                    error = getString(R.string.error_emq_empty_mobile_number);
                } else if (!FpsUtils.isValidPhoneNumber(mobileNumber, country.getMaxLengthAddress(), country.getMinLengthAddress())) {
                    error = getString(Country.getMobileError(country.getCountryCode()));
                } else if (TextUtils.isEmpty(addressLine)) {
                    error = getString(R.string.error_emq_empty_address_line);
                } else if (!FpsUtils.isValidAddress(addressLine, country.getMaxLengthBankAccount(), country.getMinLengthBankAccount())) {
                    error = getString(Country.getIdnAddressLineError());
                } else if (TextUtils.isEmpty(addressStateCode)) {
                    error = getString(R.string.error_emq_empty_address_state);
                } else if (!FpsUtils.isValidAddressState(addressStateCode, country.getMaxLengthId(), country.getMinLengthId())) {
                    error = getString(Country.getIdnStateError());
                } else if (TextUtils.isEmpty(addressCityCode)) {
                    error = getString(R.string.error_emq_empty_address_city);
                } else if (!FpsUtils.isValidAddressCity(addressCityCode, country.getMaxLengthPostcode(), country.getMinLengthPostcode())) {
                    error = getString(Country.getIdnCityError());
                }
            }

            // The bank check runs only when no earlier error exists, so an earlier message is
            // never replaced. For countries other than PHL and IDN, only the first name, bank and
            // account number are checked.
            if (TextUtils.isEmpty(error) && selectedBank == null) {
                error = getString(R.string.error_emq_empty_bank);
            }

            if (!TextUtils.isEmpty(error)) {
                showError(error);
                return;
            }

            // selectedBank is non-null here, because the block above returns when it is missing.
            accountBankCode = selectedBank.getBankId();
            accountBankName = selectedBank.getBankName();

            accountNumber = lblAccount.getText().toString();
            if (TextUtils.isEmpty(accountNumber)) {
                error = getString(R.string.error_emq_empty_account_number);
            } else if (!FpsUtils.isValidDigits(accountNumber, country.getMaxLengthState(), country.getMinLengthState())) {
                error = getString(Country.getBankAccountError(country.getCountryCode()));
            }

            if (!TextUtils.isEmpty(error)) {
                showError(error);
                return;
            }

            // cityCode is the picked city's id, while addressCityCode holds its displayed name;
            // both go to PayeeInfo. It stays null for PHL, or when the city has no id.
            if (selectedCity != null && !TextUtils.isEmpty(selectedCity.getId())) {
                cityCode = selectedCity.getId();
            }

            // Arguments are positional, so their order must match the PayeeInfo constructor; for
            // PHL the ID, city and state values are null.
            PayeeInfo parsed = new PayeeInfo(programCode, countryCode, legalFirstName, legalLastName,
                    idNumber, mobileNumber, addressLine, addressCityCode, addressStateCode,
                    accountBankCode, accountBankName, accountNumber, cityCode);

            // The outcome arrives through the observers registered in observeViewModel, not
            // through a return value.
            viewModel.createPayee(parsed);
        }

        // Only the picker branches reach this point with both values set; the save branch and the
        // missing-state case leave them unset or return earlier.
        if (nextIntent != null && requestCode != -1) {
            startActivityForResult(nextIntent, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_emq_new_receiver, container, false);
    }
}
