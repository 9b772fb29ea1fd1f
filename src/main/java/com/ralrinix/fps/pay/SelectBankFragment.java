/*
 * Shows a pageable, searchable list of receiving banks and returns the user's choice to the host
 * activity as a result. The list is kept in the activity-scoped ParticipantViewModel, seeded from
 * setAddressings, and BankOptionAdapter is built over it. As pages arrive, the participant
 * observer adds header rows and refreshes the adapter, and search and clearSearch restart the
 * list. Picking the first row with no query returns SELECT_DEFAULT_PARTICIPANT_KEY true; picking
 * any other row runs an address lookup whose success returns the first address under
 * SELECT_ADDRESSING_KEY. setAddressings must be called before onActivityCreated.
 */
package com.ralrinix.fps.pay;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.PayeeAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.adapter.BankOptionAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class SelectBankFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    /**
     * Addresses handed in through setAddressings; they seed the participant list at start and
     * again on clearSearch.
     */
    private ArrayList<PayeeAccount> addressingList;

    private RecyclerView recyclerView;
    private BankOptionAdapter bankAdapter;

    private ParticipantViewModel participantViewModel;
    private SendMoneyViewModel sendMoneyViewModel;

    /**
     * Row clicked last; it is attached to the returned address once the address lookup succeeds.
     */
    private ReceiverAccount selectedParticipant;
    private Payee contact;
    /**
     * True only from search() until the next participant list arrives, so only the first result of
     * a search can add the no-record row.
     */
    private boolean searchActive = false;
    /**
     * Null when no search is active. It decides the header row, whether position 0 means the
     * default choice, and the query used for further pages.
     */
    private String searchQuery;

    public static SelectBankFragment newInstance() {
        return new SelectBankFragment();
    }

    private void observeViewModels() {
        // Handles participant list loading. It shows no loading indicator and only reports errors,
        // no network and token expiry.
        final Observer<ApiResult> status = new Observer<ApiResult>() {
            @Override
            public void onChanged(@Nullable ApiResult result) {
                switch (result.status) {
                    case START:
                        break;
                    case SUCCESS:
                        break;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(result);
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
            }
        };

        // Handles the address lookup started by a row click. An addressing SUCCESS with at least
        // one address returns the first one, carrying the selected participant, with the default
        // flag false, and finishes the activity; an empty list leaves the screen open.
        final Observer<ApiResult> selectStatus = new Observer<ApiResult>() {
            @Override
            public void onChanged(@Nullable ApiResult result) {
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                        if (result.title.indexOf("api/ifps/addressing") != -1) {
                            if (sendMoneyViewModel.getAddresses().size() > 0) {
                                Intent intent = new Intent();
                                sendMoneyViewModel.getAddresses().get(0).setAccountDetail(selectedParticipant);
                                intent.putExtra("SELECT_ADDRESSING_KEY", sendMoneyViewModel.getAddresses().get(0));
                                intent.putExtra("SELECT_DEFAULT_PARTICIPANT_KEY", false);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                        break;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(result);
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

        Observer<ArrayList<ReceiverAccount>> participantObserver = new Observer<ArrayList<ReceiverAccount>>() {
            @Override
            public void onChanged(@Nullable ArrayList<ReceiverAccount> participants) {
                // A page shorter than the page size is treated as the last one, so a page size of
                // 20 with 7 rows stops load more.
                if (participantViewModel.getPageSize() > participants.size()) {
                    bankAdapter.stopLoadMore();
                }
                // A search that returns no rows appends a receivingBankNoRecordCode header row.
                if (searchActive && participants.size() == 0) {
                    ReceiverAccount obj = new ReceiverAccount();
                    obj.highlighted = true;
                    obj.number = AppConstants.receivingBankNoRecordCode;
                    participantViewModel.getParticipants().add(obj);
                }
                // With a query, a receivingBankSearchResultCode header goes in at index 0 on
                // the first page. This shifts rows by one, which is why onItemClick treats
                // position 0 as the default only when there is no query.
                if (!TextUtils.isEmpty(searchQuery) && participantViewModel.getPageIndex() == 0) {
                    ReceiverAccount obj = new ReceiverAccount();
                    obj.highlighted = true;
                    obj.number = AppConstants.receivingBankSearchResultCode;
                    participantViewModel.getParticipants().add(0, obj);
                }
                // Cleared here so later pages of the same search add no further no-record row.
                searchActive = false;
                bankAdapter.notifyDataSetChanged();
            }
        };

        participantViewModel.getState().observe(this, status);
        participantViewModel.getParticipantList().observe(this, participantObserver);
        sendMoneyViewModel.getStatus().observe(this, selectStatus);
    }

    /**
     * position indexes directly into the view model's list, header rows included, and only
     * TYPE_DEFAULT rows act. Position 0 with no query returns the default flag true at once. Any
     * other row looks up the contact's addresses for that participant's clearing code, and
     * selectStatus handles the answer.
     */
    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        if (adapter == bankAdapter) {
            switch (holder.getViewType()) {
                case BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT:
                    selectedParticipant = participantViewModel.getParticipants().get(position);

                    if (position == 0 && TextUtils.isEmpty(searchQuery)) {
                        Intent intent = new Intent();
                        intent.putExtra("SELECT_DEFAULT_PARTICIPANT_KEY", true);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        sendMoneyViewModel.loadAddresses(contact.getTypeCode(), contact.getDisplayNumber(), selectedParticipant.getClearingCode());
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
        participantViewModel.loadParticipants(searchQuery);
    }


    /**
     * Must be called before a non-default row is clicked, since onItemClick reads the contact's
     * type code and display number.
     */
    public void setContact(Payee contact) {
        this.contact = contact;
    }

    public void setAddressings(ArrayList<PayeeAccount> addressings) {
        this.addressingList = addressings;
    }

    /**
     * searchActive is set before loading so the observer can add the empty-result row. Load more
     * is allowed until the observer stops it.
     */
    public void search(String keyword) {
        FpsUtils.hideKeyboard(getActivity());

        searchActive = true;
        searchQuery = keyword;
        bankAdapter.allowLoadMore();
        bankAdapter.notifyDataSetChanged();

        participantViewModel.reset();
        participantViewModel.loadParticipants(keyword);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    /**
     * Restores the unfiltered list: the addressing list is re-added after the reset, then the
     * null-query load runs. searchActive stays false, so an empty page adds no no-record row, and
     * with searchQuery null no header goes in and position 0 is again the default.
     */
    public void clearSearch() {
        searchQuery = null;
        bankAdapter.allowLoadMore();
        bankAdapter.notifyDataSetChanged();

        participantViewModel.reset();
        participantViewModel.addParticipants(addressingList);
        participantViewModel.loadParticipants((String) null);

        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        this.participantViewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        // The participant list is seeded with the addressing list before the adapter is built over
        // getParticipants(), which the observers later edit in place.
        this.participantViewModel.initParticipants(addressingList);

        this.sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        this.sendMoneyViewModel.initLiveData();

        this.observeViewModels();

        bankAdapter = new BankOptionAdapter(getActivity(), participantViewModel.getParticipants());
        bankAdapter.setOnItemClickListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(bankAdapter);

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));
        recyclerView.addItemDecoration(divider);

        // Load more is allowed from the start. Only the participant observer stops it.
        bankAdapter.allowLoadMore();
        bankAdapter.attachScrollListener(recyclerView);
        // Load-more requests from the adapter come back to onLoadMore.
        bankAdapter.setLoadMoreListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_select_bank, container, false);
    }


}
