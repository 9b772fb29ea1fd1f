/*
 * Lists corporates from an activity-scoped EddaViewModel in a RecyclerView with pull-to-refresh,
 * keyword search and load-more on scroll. Each fetch goes through viewModel.fetchCorporates with
 * the current keyword, or null when there is none; refreshList and search first reset the view
 * model and redraw the adapter. The status observer drives the refresh spinner and the loading
 * flag, while the list observer stops load-more and marks the first entry for display. Tapping a
 * corporate opens EDDAInputActivity with its ProxyInfo under the keys EddaInputFragment reads.
 */
package com.ralrinix.fps.edda;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.ProxyInfo;
import com.ralrinix.fps.model.adapter.EddaCompanyAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EddaViewModel;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class EddaListFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private EddaCompanyAdapter adapter;

    private EddaViewModel viewModel;
    /**
     * Empty means no search; it is passed to the view model as null.
     */
    private String searchText = "";
    /**
     * True from a START status until a terminal status arrives. While it is true, refreshList does
     * nothing, so requests never overlap from a pull.
     */
    private boolean loading = false;
    private SwipeRefreshLayout swipeRefresh;

    public static EddaListFragment newInstance() {
        return new EddaListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edda_select_corporate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // Shared with other fragments of the same activity; initLiveData runs before the observers
        // attach and before the first fetch with no keyword.
        viewModel = ViewModelProviders.of(getActivity()).get(EddaViewModel.class);
        viewModel.initLiveData();

        observeViewModel();
        viewModel.fetchCorporates(null);

        // Adapter positions are used in onItemClick as indexes into viewModel.getCorporates(),
        // which the list observer also edits.
        adapter = new EddaCompanyAdapter(getContext(), viewModel.getCorporates());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.shape_recycle_diveder));
        this.recyclerView.addItemDecoration(itemDecoration);
        // Load-more is allowed until the list observer stops it.
        adapter.allowLoadMore();
        adapter.setOnItemClickListener(this);
        adapter.setLoadMoreListener(this);
        adapter.attachScrollListener(this.recyclerView);

        this.swipeRefresh.setOnRefreshListener(() -> this.refreshList());
    }

    /**
     * Ignored while a request is in flight. Otherwise it clears the view model's data, redraws,
     * fetches again with the current keyword, and re-enables load-more that the list observer may
     * have stopped.
     */
    private void refreshList(){
        if(!this.loading) {
            this.swipeRefresh.setRefreshing(true);
            viewModel.reset();
            adapter.notifyDataSetChanged();

            viewModel.fetchCorporates(this.searchText.isEmpty() ? null : this.searchText);
            adapter.allowLoadMore();
        }

    }

    private void observeViewModel() {
        final Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {
                    case START:
                        // START can also come from load-more or search, so the spinner is turned
                        // on here if a pull did not already do it; returning skips the reset of
                        // loading below.
                        if(!swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(true);
                        }
                        loading = true;
                        return;

                    case SUCCESS:
                        if(swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        break;

                    case FAIL:
                    case ERROR:
                        if(swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        ((BaseActivity)getActivity()).showResponseError(apiResult);
                        break;

                    case ACCESS_TOKEN_EXPIRE:
                        if(swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);

                        }
                        if(getActivity() instanceof  BaseActivity) {
                            ((BaseActivity)getActivity()).showAccessTokenTimeout();
                        }
                        break;

                    case NO_NETWORK:
                        if(swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if(getActivity() instanceof  BaseActivity) {
                            ((BaseActivity)getActivity()).showNoNetworkDialog(false);
                        }
                        break;

                    // Any other status returns early and leaves loading as it was.
                    default:
                        return;
                }
                loading = false;
            }
        };

        Observer<ArrayList<ProxyInfo>> listObserver = new Observer<ArrayList<ProxyInfo>>() {
            @Override
            public void onChanged(final ArrayList<ProxyInfo> corporates) {

                // Load-more is stopped only when the configured page size is larger than the
                // emitted list.
                if(viewModel.getRPageSize() > corporates.size()){
                    // With a page size of 20, an emission of 7 corporates stops load-more, while
                    // an emission of 20 leaves it on.
                    adapter.stopLoadMore();
                }

                if(TextUtils.isEmpty(searchText)){
                    // Without a search, the first corporate is marked with merchantHeaderCode.
                    viewModel.getCorporates().get(0).number = AppConstants.merchantHeaderCode;
                }

                // Runs after the header mark, so when the adapter holds just one item, that item
                // is marked as no-record instead.
                if(adapter.getItemCount() == 1){
                    viewModel.getCorporates().get(0).number = AppConstants.merchantNoRecordCode;
                }

                adapter.notifyDataSetChanged();
            }
        };

        viewModel.getStatus().observe(this,statusObserver);
        viewModel.getCorporateList().observe(this, listObserver);
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {

        // Uses the current keyword so the next page belongs to the same search.
        String keyword = this.searchText.isEmpty() ? null : this.searchText;
        viewModel.fetchCorporates(keyword);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder viewHolder, int position) {

        // Only view type 1 rows open the input screen; the size check skips positions beyond the
        // view model's list.
        if(viewHolder.getViewType() == 1 ) {

            if( viewModel.getCorporates().size() > position) {

                Intent intent = new Intent(getActivity(), EDDAInputActivity.class);

                Bundle bundle = new Bundle();
                // These keys and this checker value are what EddaInputFragment tests before it
                // reads the company.
                bundle.putString("INTENT_EDDA_CHECKER", "INTENT_EDDA_FROM_COMPANY");
                bundle.putSerializable("INTENT_EDDA_FROM_COMPANY", viewModel.getCorporates().get(position));
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        }
    }

    public void search(String keyword){
        FpsUtils.hideKeyboard(getActivity());

        // A non-empty keyword needs at least 4 characters: "abc" shows the dialog and keeps the
        // current search, while an empty keyword clears the search and lists all corporates. Both
        // dialog buttons do nothing.
        if(!TextUtils.isEmpty(keyword) && keyword.length() < 4){
            new MessageDialog(getActivity(),getString(R.string.general_dialog_title),
                    getString(R.string.error_edda_search_min_char), "", new MessageDialog.DialogActionListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    }, false,getString(R.string.general_ok),getString(R.string.general_cancel)).show();
            return;
        }

        this.searchText = keyword;

        // Unlike refreshList, this does not check loading before resetting and fetching.
        viewModel.reset();
        adapter.notifyDataSetChanged();

        viewModel.fetchCorporates(this.searchText.isEmpty() ? null : this.searchText);
        adapter.allowLoadMore();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // Must run before onActivityCreated sets up the adapter and the refresh listener, which
        // use these views.
        this.recyclerView = getView().findViewById(R.id.recyclerView);
        this.swipeRefresh = getView( ).findViewById(R.id.swipeRefresh);
    }


}
