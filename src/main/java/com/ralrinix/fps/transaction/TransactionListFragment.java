/*
 * Shows the user's transactions in a scrolling list that fills in two phases: recent pages from
 * the next-pages LiveData first, then older history from the prev-pages LiveData once the recent
 * list stops growing. The view model is shared through the activity, and the fragment only
 * observes it: the status stream drives the refresh spinners and the isLoading gate, while the two
 * list streams mark each phase as ended and redraw the adapter. Views must be bound in
 * onFragmentReady before setupAdapter wires the adapter, scroll paging and pull-to-refresh. Every
 * onResume and every pull-to-refresh calls refreshList, which clears all paging state and starts
 * again from the first recent page.
 */
package com.ralrinix.fps.transaction;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.model.adapter.TransactionAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.TransactionHistoryViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

import java.util.ArrayList;

/**
 * The adapter calls back into this fragment for row taps and for near-end scrolling, which drives
 * paging.
 */
public class TransactionListFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    private RecyclerView recyclerView;
    /**
     * Two refresh layouts exist, one around the list and one around the empty view, and only one
     * is visible at a time; both spinners are always switched together.
     */
    private SwipeRefreshLayout swipeRefresh, swipeRefreshEmpty;
    private TextView emptyView;
    private TransactionAdapter adapter;
    private TransactionHistoryViewModel viewModel;
    /**
     * Each flag ends one paging phase: isListEnd stops loadNextPage, and isHistoryEnd stops
     * loadPrevPage. Only refreshList sets them back to false.
     */
    private boolean isListEnd = false, isHistoryEnd = false;
    /**
     * Set true on a START status and false on every other handled status. While it is true,
     * loadNextPage and refreshList do nothing.
     */
    private boolean isLoading = false;
    /**
     * Once set, it stays true for the life of this fragment.
     */
    private boolean contactLookupPending = false;
    /**
     * These are the sizes from the previous emission of each LiveData, used to spot a page that
     * added nothing. refreshList resets them with the lists.
     */
    private int previousListCount = 0, previousHistoryCount = 0;

    public TransactionListFragment() {
    }

    public static TransactionListFragment newInstance() {
        return new TransactionListFragment();
    }

    /**
     * LiveData delivers to these observers only while this fragment's lifecycle is at least
     * started, so no updates arrive after it stops.
     */
    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult state) {
                // Every status other than START stops both spinners and clears isLoading. Only
                // ACCESS_TOKEN_EXPIRE, FAIL and NO_NETWORK also show a message through the host
                // activity.
                switch (state.status) {
                    case ACCESS_TOKEN_EXPIRE:
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(false);
                        }
                        isLoading = false;
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case SUCCESS:
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(false);
                        }
                        isLoading = false;
                        break;
                    case ERROR:
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(false);
                        }
                        isLoading = false;
                        break;
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(state);
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(false);
                        }
                        isLoading = false;
                        break;
                    // START turns both spinners on, so a load started by scrolling also shows the
                    // pull indicator.
                    case START:
                        if (!swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(true);
                        }
                        if (!swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(true);
                        }
                        isLoading = true;
                        break;
                    case NO_NETWORK:
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (swipeRefreshEmpty.isRefreshing()) {
                            swipeRefreshEmpty.setRefreshing(false);
                        }
                        isLoading = false;
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }
            }
        };
        Observer<ArrayList<Transaction>> listObserver = new Observer<ArrayList<Transaction>>() {
            @Override
            public void onChanged(ArrayList<Transaction> tranList) {
                // An emission the same size as the last one means the page added nothing. For
                // example, 40 items followed by 40 items ends the recent phase.
                if (previousListCount == tranList.size()) {//List not increasing therefore stop loading more this time on regular tran list
                    isListEnd = true;
                }
                previousListCount = tranList.size();
                adapter.notifyDataSetChanged();
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                // This tests the total size against one page, not the growth. With a page size of
                // 20, a first emission of 12 items starts the history at once and ends the recent
                // phase, while 20 or more leaves paging to scrolling. This call goes straight to
                // the view model and skips the isLoading check.
                if (previousListCount < viewModel.getPageSize()) {
                    viewModel.loadPrevPage();
                    isListEnd = true;
                }
            }
        };
        Observer<ArrayList<Transaction>> historyObserver = new Observer<ArrayList<Transaction>>() {
            @Override
            public void onChanged(ArrayList<Transaction> tranList) {
                // A history page that adds nothing also tells the adapter to stop offering
                // load-more, which is turned back on only by refreshList.
                if (previousHistoryCount == tranList.size()) {//History not increasing therefore stop loading more history
                    isHistoryEnd = true;
                    adapter.stopLoadMore();
                }
                previousHistoryCount = tranList.size();
                adapter.notifyDataSetChanged();
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                // Only this observer can switch to the empty layout. An empty result is shown only
                // once the history phase has reported, checked against the view model's full
                // transaction list.
                if (viewModel.getTransactions().size() == 0) {
                    swipeRefresh.setVisibility(View.GONE);
                    swipeRefreshEmpty.setVisibility(View.VISIBLE);
                }
            }
        };
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getNextPagesLiveData().observe(this, listObserver);
        viewModel.getPrevPagesLiveData().observe(this, historyObserver);
    }

    // Loads the regular list first, then the history once the list has ended
    private void loadNextPage() {
        // Calls made while loading, or after both phases have ended, are dropped. A scroll that
        // triggers load-more during a request therefore has no effect.
        if (!isLoading) {
            if (!isListEnd) {
                viewModel.loadNextPage();
            } else if (!isHistoryEnd) {
                viewModel.loadPrevPage();
            }
        }
    }

    /**
     * A refresh is ignored while a request is running. Flags and counts are reset before
     * viewModel.reset so that the next emissions are compared with zero, not with the old sizes.
     */
    private void refreshList() {
        if (!isLoading) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            if (swipeRefreshEmpty.isRefreshing()) {
                swipeRefreshEmpty.setRefreshing(false);
            }
            adapter.allowLoadMore();
            isHistoryEnd = false;
            isListEnd = false;
            previousListCount = 0;
            previousHistoryCount = 0;
            viewModel.reset();
            // The adapter is redrawn after the reset so that old rows go away before the first
            // page arrives. loadNextPage then starts with the recent phase, because isListEnd is
            // false.
            adapter.notifyDataSetChanged();
            loadNextPage();
        }
    }

    private void onEmptyRefresh() {
        refreshList();
    }

    private void onListRefresh() {
        refreshList();
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
        // The identity check ignores load-more requests from any other adapter that might use this
        // listener.
        if (adapter == this.adapter) {
            loadNextPage();
        }
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Highlighted rows do not open anything. Other rows pass their Transaction as a
        // Serializable extra under the key INTENT_TRAN_RECORD, which the detail screen must read
        // under that same key.
        if (!viewModel.getTransactions().get(position).highlighted) {
            Intent intent = new Intent(getActivity(), TransactionDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("INTENT_TRAN_RECORD", viewModel.getTransactions().get(position));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // These lookups need the inflated view, and setupAdapter uses all of them, so this must
        // run first.
        this.recyclerView = getView().findViewById(R.id.recyclerView);
        this.swipeRefresh = getView().findViewById(R.id.swipeRefresh);
        this.swipeRefreshEmpty = getView().findViewById(R.id.swipeRefreshEmpty);
        this.emptyView = getView().findViewById(R.id.emptyView);
    }

    @Override
    public void refresh() {
        super.refresh();
        adapter.notifyDataSetChanged();
        // The empty-state text is set again on each refresh, after the base class refresh.
        emptyView.setText(R.string.tran_no_recent_transaction);
    }

    public void setupAdapter() {
        // The view model is scoped to the activity, so other fragments of that activity share the
        // same instance and it lasts through configuration changes. initLiveData must run before
        // the LiveData getters are observed.
        viewModel = ViewModelProviders.of(getActivity()).get(TransactionHistoryViewModel.class);
        viewModel.initLiveData();
        // The observers read adapter, which is assigned just below. This works when called from
        // onActivityCreated, because LiveData waits until the fragment is started before it
        // delivers.
        observeViewModel();
        adapter = new TransactionAdapter(getActivity(), viewModel.getTransactions());
        // enableContactLookup can arrive before the adapter exists, and this flag carries it over.
        if (contactLookupPending) {
            adapter.setLookupEnabled(true);
        }
        adapter.setOnItemClickListener(this);
        adapter.allowLoadMore();
        // The scroll listener reports reaching the end through onLoadMore, given by
        // setLoadMoreListener below.
        adapter.attachScrollListener(this.recyclerView);
        adapter.setLoadMoreListener(this);
        this.recyclerView.setAdapter(this.adapter);
        swipeRefresh.setOnRefreshListener(this::onListRefresh);
        swipeRefreshEmpty.setOnRefreshListener(this::onEmptyRefresh);
    }

    /**
     * This applies at once if the adapter exists. In every case it records the request for
     * setupAdapter.
     */
    public void enableContactLookup() {
        if (adapter != null) {
            adapter.setLookupEnabled(true);
        }
        contactLookupPending = true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // View binding, layout setup and then setupAdapter run in this order, because each step
        // needs the one before it.
        onFragmentReady();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The divider below is vertical too, so lines are drawn between rows.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        dividerItemDecoration.setDrawable(divider);
        this.recyclerView.addItemDecoration(dividerItemDecoration);
        setupAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_transaction_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen, for example back from the detail screen, reloads from the
        // first page unless a request is still running.
        this.refreshList();
    }

}
