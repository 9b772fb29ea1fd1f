/*
 * Collects and checks the inputs of a mandate for the company chosen in EddaListFragment, then
 * passes an EddaMandate to EDDADetailActivity. onActivityCreated drives setup: onFragmentReady
 * binds the views, then setupInputFilters and setClickListeners attach to them. Next the company
 * is read from the arguments, and an activity-scoped ProfileViewModel is observed and asked for
 * the profile whose accounts fill the currency list. Clicks open date pickers tagged "1" and "2",
 * whose callbacks keep the end date after the start date, and bottom sheets whose picks reach
 * onItemClick and update currency or frequency. submitMandate reads the fields and the current
 * selections, checks them in a fixed order and stops at the first failure with a dialog.
 */
package com.ralrinix.fps.edda;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.DatePickerFragment;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.DebitLimitOption;
import com.ralrinix.fps.model.EddaMandate;
import com.ralrinix.fps.model.Frequency;
import com.ralrinix.fps.model.ProxyInfo;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.adapter.AmountTypeAdapter;
import com.ralrinix.fps.model.adapter.FrequencyAdapter;
import com.ralrinix.fps.model.adapter.CurrencyDataAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.TextWatchers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener and as the item listener of all three bottom-sheet adapters;
 * onClick and onItemClick tell sources apart by comparing object identity with the fields.
 */
public class EddaInputFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener {

    private ProfileViewModel viewModel;
    /**
     * Holds the bundle from setInputArguments, or the fragment's own arguments when that was never
     * called; it is read once in onActivityCreated.
     */
    private Bundle arguments;

    private TextView edaIdLabel, nameLabel,
            debtorAccountLabel, remark1Label, remark2Label;
    private ImageButton frequencyButton, fromDateButton, toDateButton;
    private EditText amountField,fromDateField,toDateField,billNumField,debtorNameField;
    private ImageView fpsTypeImage;
    private CheckBox untilNoticeCheckBox;
    private TextView frequencyLabel;
    private Button currencyButton,nextButton;

    public static EddaInputFragment newInstance() {
        return new EddaInputFragment();
    }

    /**
     * Filled from the profile's account list by profileObserver; currencyAdapter is built on this
     * list in onActivityCreated and redrawn with notifyDataSetChanged after each refill.
     */
    private ArrayList<UserProfile.AccountEntry> currencyList = new ArrayList<>();
    private ArrayList<DebitLimitOption> limitList = new ArrayList<>();
    private ArrayList<Frequency> frequencyList = new ArrayList<>();

    /**
     * Sent upper-cased in the mandate; it stays HKD until the profile's first account or a
     * currency pick replaces it.
     */
    private String currencyCode = "HKD";
    /**
     * Changed only by a pick from limitAdapter; without one the mandate carries MAX.
     */
    private String limitType = "MAX";
    /**
     * edaId and companyAccount both take the company's proxy id in onActivityCreated, and edaId is
     * also shown in edaIdLabel.
     */
    private String edaId;
    private String companyCode;
    private String companyAccount;
    private String companyName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edda_input,container,false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
        setupInputFilters();
        setClickListeners();

        // The company fields are filled only when the bundle was built by EddaListFragment with
        // checker value "INTENT_EDDA_FROM_COMPANY". setInputArguments must therefore be called
        // before this point. A fragment recreated by the system gets them back from its arguments.
        if(this.arguments == null) this.arguments = getArguments();
        if(this.arguments!= null) {
            if (this.arguments.getString("INTENT_EDDA_CHECKER").equals("INTENT_EDDA_FROM_COMPANY")) {
                selectedCompany = (ProxyInfo) this.arguments.getSerializable("INTENT_EDDA_FROM_COMPANY");
                companyCode = selectedCompany.getCustomerId();
                companyAccount = selectedCompany.getProxyId();
                edaId = selectedCompany.getProxyId();
                companyName = selectedCompany.getProxyIdType();
            }
        }

        frequencyList.clear();
        frequencyList.addAll(Frequency.createFrequencyOptions(getContext()));
        currencyAdapter = new CurrencyDataAdapter(getActivity(), currencyList);
        currencyAdapter.setOnItemClickListener(this);
        frequencyAdapter = new FrequencyAdapter(getActivity(), frequencyList);
        frequencyAdapter.setOnItemClickListener(this);
        // The frequency starts as MONTHLY with a localized label before any pick; submitMandate
        // sends its value field.
        selectedFrequency = new Frequency("MONTHLY",getActivity().getString(R.string.edda_monthly));
        limitList.clear();
        limitList.addAll(DebitLimitOption.getOptions(getContext()));
        limitAdapter = new AmountTypeAdapter(getActivity(), limitList);
        limitAdapter.setOnItemClickListener(this);

        edaIdLabel.setText(this.edaId);
        nameLabel.setText(selectedCompany.getDisplayNameByLocale(getContext()));

        amountField.setFilters(new InputFilter[]{FpsUtils.amountInputFilter()});
        // On losing focus the amount is rewritten with grouping and two decimals in English
        // digits, so 1234.5 becomes 1,234.50. Commas are stripped before parsing, so 1,234.50
        // parses back to the same text and setText is skipped.
        amountField.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus ) {
                try {
                    double value = Double.parseDouble(amountField.getText().toString().replace(",", ""));
                    String newValue = String.format(Locale.ENGLISH, "%,.2f", value);
                    if (!amountField.getText().toString().equalsIgnoreCase(newValue)) {
                        amountField.setText(newValue);
                    }
                } catch (Exception ex) {
                    // not a number: leave the text as typed
                }
            }
        });

        // Ticking until-notice hides the end-date field and its button; submitMandate then skips
        // the end date and sends null instead.
        untilNoticeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int visibility = isChecked ? View.GONE : View.VISIBLE;
                toDateField.setVisibility(visibility);
                toDateButton.setVisibility(visibility);
            }
        });

        if(this.selectedFrequency != null){
            frequencyLabel.setText(this.selectedFrequency.toString());
        }

        // Scoped to the activity, so this ViewModel instance is shared with other fragments of the
        // same activity. The observers are registered before the fetch so the result reaches
        // profileObserver.
        viewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);
        viewModel.initialize();
        observeViewModel();
        viewModel.fetchProfile("N", "N");

        // The start date defaults to today as yyyy-MM-dd. Calendar.MONTH is zero-based, so month 0
        // is written as 01 and day 5 as 05.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        fromDateField.setText(year + "-" +String.format("%02d", month+1)+"-"
                +String.format("%02d", day));

        // Done on the keyboard clears focus, which runs the amount reformatting above, then hides
        // the keyboard; returning false leaves the default action handling in place.
        amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        amountField.clearFocus();
                        FpsUtils.hideKeyboard(getActivity());
                        break;
                }
                return false;
            }
        });

        // A date picker that was open when the screen was recreated reports to this fragment.
        DatePickerFragment picker = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("1");
        if (picker != null) picker.setOnDateSelectListener(this::onFromDateSet);
        picker = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("2");
        if (picker != null) picker.setOnDateSelectListener(this::onToDateSet);

        FpsUtils.disableLongClickSelection(amountField);
        FpsUtils.disableLongClickSelection(fromDateField);
        FpsUtils.disableLongClickSelection(toDateField);
        FpsUtils.disableLongClickSelection(billNumField);
        FpsUtils.disableLongClickSelection(debtorNameField);

        // The remark strings are rendered as HTML; clicking either label opens its page through
        // onClick.
        remark1Label.setText(Html.fromHtml(getString(R.string.edda_remarks_1)));
        remark2Label.setText(Html.fromHtml(getString(R.string.edda_remarks_2)));

    }

    /**
     * The bill number is capped at 35 characters by a text watcher; the debtor name is capped at
     * 140 by a length filter and also passes through the unsafe-character filter.
     */
    private void setupInputFilters() {
        amountField.setFilters(new InputFilter[]{FpsUtils.unsafeCharFilter});
        billNumField.addTextChangedListener(TextWatchers.createLengthLimitWatcher(billNumField, 35));
        debtorNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140), FpsUtils.unsafeCharFilter});
    }

    /**
     * Must be called before onActivityCreated to take effect. It also stores the bundle as the
     * fragment arguments, so a recreated fragment still finds them. A null bundle is ignored and
     * leaves any earlier one in place.
     */
    public void setInputArguments(Bundle bundle){
        if(bundle != null) {
            this.arguments = bundle;
            setArguments(bundle);
        }
    }

    @Override
    public void onClick(View view) {
        // Both bottom sheets are kept in the same bottomSheet field, which onItemClick dismisses,
        // so only the most recently shown sheet is reachable from it.
        if( view == this.currencyButton){
            FpsUtils.hideKeyboard(getActivity());
            bottomSheet = BottomSheetHelper.showBottomSheet((AppCompatActivity)getActivity(),
                    currencyAdapter, R.layout.bottom_sheet_recycler_view);
        } else if( view == this.nextButton){
            // A ParseException from the date parsing in submitMandate escapes it and is reported
            // here with the end-date message.
            try {
                submitMandate();
            } catch (ParseException e) {
                new MessageDialog(getActivity(),getString(R.string.error_edda_end_greater_start)).show();
            }
        } else if( view == this.fromDateButton || view == this.fromDateField){

            FpsUtils.hideKeyboard(getActivity());

            // The tag "1" lets onActivityCreated find this picker after the screen is recreated
            // and reattach onFromDateSet to it.
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setMaxDate(2069,12,31);
            fragment.show(getActivity().getSupportFragmentManager(),"1");
            fragment.setOnDateSelectListener((picker, year,monthOfYear, dayOfMonth) -> onFromDateSet(picker, year, monthOfYear, dayOfMonth));

        } else if( view == this.toDateButton|| view == this.toDateField){

            FpsUtils.hideKeyboard(getActivity());

            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setMaxDate(2069,12,31);
            // With a start date set, the end picker opens on the following day and cannot go
            // earlier. Calendar.add rolls month and year, so the day after a month's last day is
            // the 1st of the next month. Without a start date, no default or lower bound is set
            // here.
            if(!TextUtils.isEmpty(this.fromDateField.getText().toString())) {
                try {
                    Calendar calendar = Calendar.getInstance();

                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    calendar.setTime(sdf.parse(this.fromDateField.getText().toString()));
                    calendar.add(Calendar.DATE,1);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    fragment.setDefaultDate(year,month,day);
                    // The bounds take a 1-based month, as setMaxDate above does.
                    fragment.setMinDate(year,month+1,day);

                } catch (ParseException e) {
                    // An unparsable start date leaves the end picker without a default or minimum.
                    e.printStackTrace();
                }
            }
            fragment.show(getActivity().getSupportFragmentManager(),"2");
            fragment.setOnDateSelectListener((picker, year,monthOfYear, dayOfMonth) -> onToDateSet(picker, year, monthOfYear, dayOfMonth));

        } else if( view == this.frequencyButton){
            FpsUtils.hideKeyboard(getActivity());
            bottomSheet = BottomSheetHelper.showBottomSheet((AppCompatActivity)getActivity(),
                    frequencyAdapter, R.layout.bottom_sheet_recycler_view);

        } else if(view == this.remark1Label) {
            // Opens the remark page in whichever activity handles ACTION_VIEW for this URL.
            String url = "https://fps.bank.example/" + getString(R.string.edda_remarks_1_url);
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);


        } else if(view == this.remark2Label) {
            String url = "https://fps.bank.example/" + getString(R.string.edda_remarks_2_url);
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Writes the picked end date, then clears it again and shows an error dialog unless it falls
     * strictly after the start date; a same-day end is rejected too. Nothing is compared while the
     * start field is empty.
     */
    private void onToDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.toDateField.setText(year + "-" + String.format("%02d", monthOfYear+1)+"-"
                +String.format("%02d", dayOfMonth));

        String fromDateStr = this.fromDateField.getText().toString();
        if(TextUtils.isEmpty(fromDateStr)) return;

        String toDateStr = this.toDateField.getText().toString();
        if(TextUtils.isEmpty(toDateStr)) return;

        try {

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

            Date fromDate = sdf.parse(fromDateStr);
            Date toDate = sdf.parse(toDateStr);

            if(toDate.before(fromDate) || toDate.equals(fromDate)){
                this.toDateField.setText("");
                new MessageDialog(getActivity(),getString(R.string.error_edda_end_greater_start)).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the picked start date and silently clears an end date that is no longer strictly
     * after it, so the user has to pick the end again.
     */
    private void onFromDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.fromDateField.setText(year + "-" + String.format("%02d", monthOfYear+1)+"-"
                +String.format("%02d", dayOfMonth));

        String fromDateStr = this.fromDateField.getText().toString();
        String toDateStr = this.toDateField.getText().toString();

        if(TextUtils.isEmpty(toDateStr)) return;

        try {

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date fromDate = sdf.parse(fromDateStr);
            Date toDate = sdf.parse(toDateStr);

            if(toDate.before(fromDate) || toDate.equals(fromDate)){
                this.toDateField.setText("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after onFragmentReady, because every view used here must already be bound.
     */
    public void setClickListeners() {
        this.fromDateField.setOnClickListener(this);
        this.toDateField.setOnClickListener(this);
        this.currencyButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.frequencyButton.setOnClickListener(this);
        this.fromDateButton.setOnClickListener(this);
        this.toDateButton.setOnClickListener(this);
        this.remark1Label.setOnClickListener(this);
        this.remark2Label.setOnClickListener(this);
    }

    /**
     * Reads views through getView(), so it only works once onCreateView has returned the layout;
     * onActivityCreated calls it before anything else.
     */
    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        edaIdLabel = getView().findViewById(R.id.lblEDAID);
        nameLabel = getView().findViewById(R.id.lblName);
        fpsTypeImage = getView().findViewById(R.id.imgFPSType);
        frequencyButton = getView().findViewById(R.id.btnFrequency);
        amountField = getView().findViewById(R.id.txtAmount);
        fromDateField = getView().findViewById(R.id.txtFrom);
        toDateField = getView().findViewById(R.id.txtTo);
        billNumField = getView().findViewById(R.id.txtBillNum);
        currencyButton = getView().findViewById(R.id.btnCurrency);
        nextButton = getView().findViewById(R.id.btnNext);
        debtorAccountLabel = getView().findViewById(R.id.lblDebtorAccNum);
        untilNoticeCheckBox = getView().findViewById(R.id.ckUntilNotice);
        frequencyButton = getView().findViewById(R.id.btnFrequency);
        frequencyLabel = getView().findViewById(R.id.lblFrequency);
        debtorNameField = getView().findViewById(R.id.txtDebtorName);
        fromDateButton = getView().findViewById(R.id.btnFrom);
        toDateButton = getView().findViewById(R.id.btnTo);
        remark1Label = getView().findViewById(R.id.lblRemark1);
        remark2Label = getView().findViewById(R.id.lblRemark2);
    }

    /**
     * The last bottom sheet shown, shared by the currency and frequency pickers.
     */
    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private CurrencyDataAdapter currencyAdapter;
    private AmountTypeAdapter limitAdapter;
    private FrequencyAdapter frequencyAdapter;
    /**
     * Set only from the arguments; the whole object is also passed into the mandate.
     */
    private ProxyInfo selectedCompany;
    private Frequency selectedFrequency;

    /**
     * In each adapter, a view type 1 row selects the entry at position and closes the sheet, while
     * a view type 2 row only closes it.
     */
    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder viewHolder, int position) {

        if (adapter == this.currencyAdapter) {

            if( viewHolder.getViewType() == 1){
                bottomSheet.dismiss();

                // The button shows the code upper-cased while currencyCode keeps it as given;
                // submitMandate upper-cases it when sending. The debtor account label follows the
                // same pick.
                this.currencyButton.setText( this.currencyList.get(position).getCurrency().toUpperCase());
                this.currencyCode = this.currencyList.get(position).getCurrency();
                this.debtorAccountLabel.setText(this.currencyList.get(position).getAccountNumber());

            } else if( viewHolder.getViewType() == 2){
                bottomSheet.dismiss();
            }

        } else if (adapter == this.limitAdapter){

            if( viewHolder.getViewType() == 1){
                bottomSheet.dismiss();
                this.limitType = this.limitList.get(position).code;

            } else if( viewHolder.getViewType() == 2){
                bottomSheet.dismiss();
            }
        } else if (adapter == this.frequencyAdapter) {
            if( viewHolder.getViewType() == 1){
                bottomSheet.dismiss();
                this.frequencyLabel.setText(this.frequencyList.get(position).toString());
                this.selectedFrequency = this.frequencyList.get(position);

            } else if( viewHolder.getViewType() == 2){
                bottomSheet.dismiss();
            }
        }
    }

    /**
     * Checks in this order: start date, end date unless until-notice, end strictly after start,
     * bill number, amount present, amount numeric, amount at least 1. The first failure shows its
     * dialog and returns without starting the detail activity.
     */
    private void submitMandate() throws ParseException {
        Intent intent = new Intent(getActivity(),EDDADetailActivity.class);
        Bundle bundle = new Bundle();

        String startDate = this.fromDateField.getText().toString();

        if(startDate.isEmpty()){
            new MessageDialog(getActivity(),getString(R.string.error_edda_select_start_data)).show();
            return;
        }

        String endDate = this.toDateField.getText().toString();

        if(!this.untilNoticeCheckBox.isChecked()) {
            if (endDate.isEmpty()) {
                new MessageDialog(getActivity(), getString(R.string.error_edda_select_end_date)).show();
                return;
            }
        }

        if(this.untilNoticeCheckBox.isChecked()){
            // An open-ended mandate carries a null end date, and the date comparison is skipped.
            endDate = null;
        } else {

            // Parses the same yyyy-MM-dd form the pickers write; text that fails to parse throws
            // ParseException up to onClick.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

            Date fromDate = sdf.parse(startDate);
            Date toDate = sdf.parse(endDate);

            if(toDate.before(fromDate) || toDate.equals(fromDate)){
                new MessageDialog(getActivity(), getString(R.string.error_edda_end_greater_start)).show();
                return;

            }

        }

        Frequency frequency = this.selectedFrequency;
        String billNum = this.billNumField.getText().toString();

        if(billNum.isEmpty()){
            new MessageDialog(getActivity(),getString(R.string.error_edda_bill_num)).show();
            return;
        }

        double amount = 0;
        
        if(TextUtils.isEmpty(this.amountField.getText().toString())){
            new MessageDialog(getActivity(),getString(R.string.error_edda_empty_amount)).show();
            return;
        }

        // Grouping commas left by the focus formatter are removed before parsing, so 1,234.50
        // gives 1234.5.
        try{
             amount= Double.parseDouble(this.amountField.getText().toString().replace(",",""));
        } catch (Exception ex){
            new MessageDialog(getActivity(),getString(R.string.error_edda_valid_amount)).show();
            return;
        }

        // Values below 1 are refused, so 0.50 fails while exactly 1 passes.
        if (amount < 1) {
            new MessageDialog(getActivity(), getString(R.string.error_edda_at_least_one_dollar)).show();
            return;
        }
        
        // The debtor account comes from the label set by the profile's first account or by a
        // currency pick.
        String debtorAccNum = this.debtorAccountLabel.getText().toString();
        String debtorName = this.debtorNameField.getText().toString();


        EddaMandate data = new EddaMandate(this.companyCode, this.companyAccount, startDate, endDate,
                frequency.value, billNum,this.currencyCode.toUpperCase(),amount, this.limitType, this.edaId,
                this.companyName, this.selectedCompany, debtorAccNum,debtorName);

        // EDDADetailActivity receives the mandate under this key, together with a checker value
        // that marks it as coming from this input screen.
        bundle.putSerializable("INTENT_EDDA_MANDATE_DATE", data);
        bundle.putString("INTENT_EDDA_CHECKER","INTENT_EDDA_CHECKER_INPUT");

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Both observers use this fragment as lifecycle owner, so LiveData delivers updates only while
     * it is started and drops them when it is destroyed.
     */
    private void observeViewModel() {
        final Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows the loading indicator and returns before hideLoading; every other
                // status, SUCCESS included through default, ends with hideLoading.
                switch (apiResult.status) {
                    case START:
                        showLoading();
                        return;

                    case FAIL:
                    case ERROR:
                        ((BaseActivity)getActivity()).showResponseError(apiResult);
                        break;

                    case ACCESS_TOKEN_EXPIRE:
                        if(getActivity() instanceof  BaseActivity) {
                            ((BaseActivity)getActivity()).showAccessTokenTimeout();
                        }
                        break;

                    case NO_NETWORK:
                        if(getActivity() instanceof  BaseActivity) {
                            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
                        }
                        break;

                    default:
                        break;

                }
                hideLoading();
            }
        };

        // Replaces the currency list with the profile's accounts and preselects the first one,
        // overriding any earlier pick; an empty account list leaves the previous selection on
        // screen.
        final Observer<UserProfile> profileObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                if( userProfile != null) {
                    currencyList.clear();
                    currencyList.addAll(userProfile.getAccountList());
                    currencyAdapter.notifyDataSetChanged();

                    if(userProfile.getAccountList().size() > 0) {
                        currencyCode = userProfile.getAccountList().get(0).getCurrency();
                        currencyButton.setText(userProfile.getAccountList().get(0).getCurrency().toUpperCase());
                        debtorAccountLabel.setText(userProfile.getAccountList().get(0).getAccountNumber());

                    }
                }

            }
        };

        viewModel.getStatusLiveData().observe(this,statusObserver);
        viewModel.getProfileLiveData().observe(this, profileObserver);

    }
}
