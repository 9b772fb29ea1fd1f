/*
 * Shows a paged, searchable list of receiving banks from ParticipantViewModel and returns the
 * tapped one to the calling activity as RESULT_OK. search() and clearSearch() reset the view model
 * and load the first page for a keyword; scrolling then calls onLoadMore, which requests further
 * pages with the same keyword. When a page arrives, participantListObserver stops load-more on a
 * short page and may insert header rows into the view model's list, which is the same list the
 * adapter shows. Both view models come from the activity, and SendMoneyViewModel's status is
 * observed only to show loading and error dialogs.
 */
package com.ralrinix.fps.tranbank;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class TranbankSelectBankFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private BankOptionAdapter adapter;
    private ParticipantViewModel participantViewModel;
    private SendMoneyViewModel sendMoneyViewModel;

    /**
     * The last tapped row, handed back in the result intent.
     */
    private ReceiverAccount selectedParticipant;

    /**
     * The current search term, or null after clearSearch; every page request, including load-more,
     * uses it.
     */
    private String keyword;
    /**
     * Set by search() and cleared after the next participant list emission, so it marks only the
     * first page of a new search.
     */
    private boolean searching = false;

    public static TranbankSelectBankFragment newInstance() {
        return new TranbankSelectBankFragment();
    }

    private void observeViewModels() {

        Observer<ApiResult> participantStateObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // Only error states are handled; this observer never shows or hides the spinner,
                // and any other status does nothing.
                switch (apiResult.status) {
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
            }
        };

        Observer<ApiResult> sendMoneyStatusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows loading and returns early; every other status hides it after its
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

        Observer<ArrayList<ReceiverAccount>> participantListObserver = new Observer<ArrayList<ReceiverAccount>>() {
            @Override
            public void onChanged(ArrayList<ReceiverAccount> participants) {
                // Load-more is stopped only when getPageSize() is larger than the emitted list.
                // Only search, clearSearch and setup allow it again.
                if (participantViewModel.getPageSize() > participants.size()) {
                    // For example, with a page size of 20, a page of 12 stops load-more, while a
                    // full page of 20 leaves it on.
                    adapter.stopLoadMore();
                }
                // searching is reset below, so only the first emission after search() can append
                // this receivingBankNoRecordCode header, into getParticipants(), the list the
                // adapter shows, not to the emitted list.
                if (searching && participants.size() == 0) {
                    ReceiverAccount dialogBreak = new ReceiverAccount();
                    dialogBreak.highlighted = true;
                    dialogBreak.number = AppConstants.receivingBankNoRecordCode;
                    participantViewModel.getParticipants().add(dialogBreak);
                }

                // With a keyword and page index 0, a receivingBankSearchResultCode header goes at
                // position 0. This shifts every later item down by one.
                if (!TextUtils.isEmpty(keyword) && (participantViewModel.getPageIndex() == 0)) {
                    ReceiverAccount dialogCancel = new ReceiverAccount();
                    dialogCancel.highlighted = true;
                    dialogCancel.number = AppConstants.receivingBankSearchResultCode;
                    // Worked example: a keyword search with no results at page index 0, starting
                    // from an empty list, first appends the no-record row and then inserts the
                    // search-result row before it, giving search-result then no-record.
                    participantViewModel.getParticipants().add(0, dialogCancel);
                }

                searching = false;
                // The adapter holds getParticipants(), so this redraw shows any header rows added
                // above.
                adapter.notifyDataSetChanged();
            }
        };

        participantViewModel.getState().observe(this, participantStateObserver);
        participantViewModel.getParticipantList().observe(this, participantListObserver);
        sendMoneyViewModel.getStatus().observe(this, sendMoneyStatusObserver);
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
        // Reuses keyword, so further pages continue the current search, or pass null after
        // clearSearch.
        participantViewModel.loadParticipants(keyword);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        if (adapter == this.adapter && holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
            // position indexes getParticipants() directly, so any header rows inserted at the top
            // count toward it.
            selectedParticipant = participantViewModel.getParticipants().get(position);
            Intent intent = new Intent();
            intent.putExtra(AppConstants.tranbankParticipantKey, selectedParticipant);
            // The chosen participant goes back to the activity that started this one, which then
            // closes.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    public void search(String keyword) {
        FpsUtils.hideKeyboard(getActivity());
        // searching and keyword are set before the reset and load, so the first emission for this
        // search sees them; allowLoadMore undoes any earlier stopLoadMore.
        searching = true;
        this.keyword = keyword;
        adapter.allowLoadMore();
        adapter.notifyDataSetChanged();
        // reset() runs before the first page of the new keyword is requested.
        participantViewModel.reset();
        participantViewModel.loadParticipants(keyword);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    /**
     * searching stays false here, so an empty result adds no receivingBankNoRecordCode row.
     */
    public void clearSearch() {
        keyword = null;
        adapter.allowLoadMore();
        adapter.notifyDataSetChanged();
        participantViewModel.reset();
        // The keyword passed is null, the same value onLoadMore then uses for later pages.
        participantViewModel.loadParticipants((String) null);
        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // Both view models come from the activity, so their state is shared with any other
        // fragment of that activity that fetches them.
        participantViewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        participantViewModel.initLiveData();

        sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        sendMoneyViewModel.initLiveData();

        // Observers are registered before the adapter exists; LiveData delivers only once the
        // fragment is started, after this method, so adapter is set by then.
        observeViewModels();

        // The adapter wraps the view model's participant list, the same list that the observer's
        // header rows are added to.
        adapter = new BankOptionAdapter(getActivity(), participantViewModel.getParticipants());
        adapter.setOnItemClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Load-more is allowed, and no page is requested here. The list fills only after search(),
        // clearSearch() or a load-more callback.
        adapter.allowLoadMore();
        adapter.attachScrollListener(recyclerView);
        // This fragment becomes the load-more listener, so onLoadMore requests the next page with
        // the current keyword.
        adapter.setLoadMoreListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tranbank_select_bank, container, false);
    }
}
