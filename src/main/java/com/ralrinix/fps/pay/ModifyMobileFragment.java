/*
 * Lets the user correct a payee's mobile number as area code plus local number, then finds the
 * payee's bank addresses and opens the pay screen. onActivityCreated binds the views, takes the
 * activity-scoped SendMoneyViewModel and ParticipantViewModel, registers the observers, loads a
 * dial-code list for the country label and prefills the fields from the contact. Next rewrites the
 * contact as a phone proxy and calls loadAddresses. An addressing SUCCESS on the shared status
 * observer then calls loadParticipant, and its account result opens PayActivity. The contact must
 * be set before onActivityCreated, which reads it directly.
 */
package com.ralrinix.fps.pay;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.AccountSelection;
import com.ralrinix.fps.model.CountryDialCode;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModifyMobileFragment extends BaseFragment implements View.OnClickListener {

    private EditText txtAreaCode;
    private EditText txtMobile;
    private Button btnNext;
    private TextView lblCountry;
    /**
     * Dial-code entries parsed from the raw areacode JSON in onActivityCreated; the area-code
     * watcher scans them in list order and the first match wins.
     */
    private List<CountryDialCode> areaCodes;

    private SendMoneyViewModel sendMoneyViewModel;
    private ParticipantViewModel participantViewModel;

    /**
     * Payee being edited. onClick rewrites its type, number and name in place, and the same object
     * is then put into the intents for PayActivity or PayInvitationActivity.
     */
    private Payee contact;

    /**
     * The payee is kept only in a field set here, not in the arguments Bundle, so this factory (or
     * setContact) must run before onActivityCreated reads it.
     */
    public static ModifyMobileFragment newInstance(Payee payeeInfo) {
        ModifyMobileFragment fragment = new ModifyMobileFragment();
        fragment.setContact(payeeInfo);
        return fragment;
    }

    /**
     * One status observer serves both view models. START and SUCCESS return before hideLoading.
     * START keeps the spinner up for the request it starts, and an addressing SUCCESS keeps it up
     * for the participant lookup it triggers, which accountResult ends.
     */
    private void observeViewModels() {
        final Observer<ApiResult> status = new Observer<ApiResult>() {
            @Override
            public void onChanged(@Nullable ApiResult result) {
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                        // Only the addressing call leads on. It takes the agent of the first
                        // address, so that call must have produced at least one address.
                        if (result.title.indexOf("api/ifps/addressing") != -1) {
                            participantViewModel.loadParticipant(sendMoneyViewModel.getAddresses().get(0).getAgent(), "N");
                        }
                        return;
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
                    case ERROR:
                        // Code-specific handling applies only to PHONE and EMAIL payees; for other
                        // types an ERROR only hides the loading indicator.
                        if (contact.getType() == Payee.ProxyType.PHONE ||
                                contact.getType() == Payee.ProxyType.EMAIL) {
                            // One detail code opens PayInvitationActivity with the contact and
                            // another shows the not-found message; each breaks out, so neither
                            // also reaches showResponseError.
                            if (result.detail.equalsIgnoreCase("IA1002.A00005")) {
                                Intent intent = new Intent(getActivity(), PayInvitationActivity.class);
                                intent.putExtra("SELECT_CONTACT_KEY", contact);
                                startActivity(intent);
                                break;
                            } else if (result.detail.equalsIgnoreCase("IA1000.A00004")) {
                                MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_pay_fps_addressing_not_found));
                                dialog.show();
                                break;
                            }
                        } else {
                            break;
                        }
                        // any other error code is reported like a failure
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(result);
                        break;
                }
                hideLoading();
            }
        };

        // A non-null account is bundled with the contact and the full address list into an
        // AccountSelection under SEND_MONEY_DATA for PayActivity; a null one only hides the
        // spinner.
        final Observer<ReceiverAccount> accountResult = new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(@Nullable ReceiverAccount receiverAccount) {
                if (receiverAccount != null) {
                    Intent intent = new Intent(getActivity(), PayActivity.class);
                    AccountSelection data = new AccountSelection();
                    data.setPayee(contact);
                    data.setAccounts(sendMoneyViewModel.getAddresses());
                    data.setBankAccount(receiverAccount);
                    intent.putExtra("SEND_MONEY_DATA", data);
                    startActivity(intent);

                }
                hideLoading();
            }
        };
        // Both view models report to the same status observer, tied to this fragment's lifecycle.
        sendMoneyViewModel.getStatus().observe(this, status);
        participantViewModel.getState().observe(this, status);
        participantViewModel.getSingleParticipant().observe(this, accountResult);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        txtAreaCode = getView().findViewById(R.id.txtAreaCode);
        txtMobile = getView().findViewById(R.id.txtMobile);

        lblCountry = getView().findViewById(R.id.lblCountry);
        btnNext = getView().findViewById(R.id.btnNext);
    }

    public void setContact(Payee contact) {
        this.contact = contact;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // Both view models are scoped to the activity, and initLiveData runs on each before
        // observeViewModels registers its observers.
        sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        sendMoneyViewModel.initLiveData();

        participantViewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        participantViewModel.initLiveData();

        this.observeViewModels();

        Resources resource = getResources();
        InputStream is = resource.openRawResource(R.raw.areacode);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // A TypeToken carries the generic list type that Gson needs to build CountryDialCode
        // elements; a failure to close the reader is ignored.
        Type dialCodeListType = new TypeToken<ArrayList<CountryDialCode>>() {
        }.getType();
        areaCodes = new Gson().fromJson(reader, dialCodeListType);
        try {
            reader.close();
        } catch (IOException e) {
        }

        txtAreaCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dial codes are compared after removing '+' and spaces, so an entry '+852'
                // matches typed '852'. The label shows that entry's country, named in the device
                // language; empty input or no match clears it.
                if (!TextUtils.isEmpty(s.toString())) {
                    for (int i = 0; i < areaCodes.size(); i++) {

                        if (areaCodes.get(i).getDialCode().replace("+", "").replace(" ", "").equalsIgnoreCase(s.toString())) {
                            Locale locale = new Locale(Locale.getDefault().getLanguage(),
                                    areaCodes.get(i).getCountryCode());
                            lblCountry.setText(locale.getDisplayCountry());
                            return;
                        }
                    }
                }
                lblCountry.setText("");
            }
        });

        // An 8-character display number gets area code 852 prefilled; for any other length the
        // area code stays empty and Next asks for it. Setting it here fires the watcher above,
        // which fills the country label.
        if (contact.getDisplayNumber().length() == 8) {
            txtAreaCode.setText("852");
        }
        txtMobile.setText(contact.getDisplayNumber());

        btnNext.setOnClickListener(this);
        FpsUtils.disableLongClickSelection(txtAreaCode);
        FpsUtils.disableLongClickSelection(txtMobile);
    }

    /**
     * Both fields must be non-empty. The number is rebuilt as '+' plus area code plus mobile, so
     * 852 and 91234567 give '+85291234567'. The mobile digits become the name, and the address
     * lookup passes null as its third argument.
     */
    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            if (TextUtils.isEmpty(txtAreaCode.getText())) {
                MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_pay_empty_area_code));
                dialog.show();
                return;
            }

            if (TextUtils.isEmpty(txtMobile.getText())) {
                MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.error_pay_empty_mobile));
                dialog.show();
                return;
            }

            contact.setType(Payee.ProxyType.PHONE);
            contact.setNumber("+" + txtAreaCode.getText().toString() + txtMobile.getText().toString());
            contact.setName(txtMobile.getText().toString());
            sendMoneyViewModel.loadAddresses(contact.getTypeCode(), contact.getDisplayNumber(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_modify_mobile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
