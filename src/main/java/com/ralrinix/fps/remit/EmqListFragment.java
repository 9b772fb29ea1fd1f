/*
 * Shows a searchable, paged payee list under a horizontal strip of recent contacts, both backed by
 * one EmqViewModel. Each resume resets paging, shows the loading indicator and loads friends. The
 * friends observer then loads the first payee page, and the payees observer hides the indicator,
 * so the two requests run in turn. Scrolling asks for more pages through onLoadMore, which is
 * ignored while a request runs. Long-pressing a contact photo toggles a cancel mode in which a
 * cancel tap removes that contact; scrolling, focusing the search box or pressing back leave it.
 */
package com.ralrinix.fps.remit;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.adapter.ReceiverAdapter;
import com.ralrinix.fps.model.adapter.RecentContactAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class EmqListFragment extends BaseFragment implements
        BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnLoadMoreListener {

    /**
     * Public and assigned from outside. It gets its focus listener only if it is set before
     * onActivityCreated runs, because that method skips the listener while the field is null.
     */
    public EditText searchInput;

    private ReceiverAdapter adapter;
    private RecentContactAdapter recentAdapter;
    private EmqViewModel viewModel;
    private String keyword = "";
    private RecyclerView recyclerView, recentRecyclerView;
    private RelativeLayout emptyLayout;
    private ConstraintLayout recentLayout;
    /**
     * True from a START status until the next status arrives. onLoadMore reads it to drop
     * scroll-driven loads while a request is in flight.
     */
    private boolean loading = false;

    public static EmqListFragment newInstance() {
        return new EmqListFragment();
    }

    private void observeViewModel() {

        // Maps each request status to the UI. Errors, token expiry and lost network each show
        // their own dialog through the hosting activity and then hide the loading indicator.
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                switch (apiResult.status) {

                    case START:
                        // Stays set until the request finishes
                        loading = true;
                        // Returning here skips the reset to false at the end of the method.
                        return;

                    case FAIL:
                    case ERROR:

                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        hideLoading();
                        break;

                    case ACCESS_TOKEN_EXPIRE:

                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }

                        hideLoading();

                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity)
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);

                        hideLoading();
                        break;
                    default:
                        break;
                }

                // Any status other than START reaches this line and clears the flag, so load-more
                // works again after both success and failure.
                loading = false;

            }

        };

        Observer<ArrayList<PayeeInfo>> payeesObserver = new Observer<ArrayList<PayeeInfo>>() {
            @Override
            public void onChanged(ArrayList<PayeeInfo> payeeInfos) {

                // A page shorter than the page size is taken as the last page. With a page size of
                // 20, a page of 7 payees stops load-more, while a full page of 20 leaves it on for
                // the next scroll.
                if (viewModel.getPageSize() > payeeInfos.size()) {
                    adapter.stopLoadMore();
                }

                if (viewModel.getPayees().size() == 1) {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }

                // The page argument is used only for the size check above; the adapter is just
                // redrawn here.
                adapter.notifyDataSetChanged();

                hideLoading();

            }
        };

        // Runs after loadFriends from onResume. It shows the recent strip only when friends exist,
        // then chains the first payee load with the current keyword, so payees are fetched only
        // after friends arrive.
        Observer<ArrayList<Payee>> friendsObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> friends) {
                recentAdapter.notifyDataSetChanged();

                recentLayout.setVisibility(viewModel.getFriends().size() > 0 ? View.VISIBLE : View.GONE);

                viewModel.loadPayees(keyword);
            }
        };

        // Fires after removeFriend from onCancelClick. It refreshes the strip, hides it when no
        // friend is left, and hides the loading indicator that onCancelClick showed.
        Observer<ArrayList<Payee>> friendsUpdateObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> friends) {
                recentAdapter.notifyDataSetChanged();

                recentLayout.setVisibility(viewModel.getFriends().size() > 0 ? View.VISIBLE : View.GONE);

                hideLoading();
            }
        };

        // LiveData calls these observers only while the fragment is started, which is after
        // onActivityCreated has built the adapters they use.
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getPayeesData().observe(this, payeesObserver);
        viewModel.getFriendsData().observe(this, friendsObserver);
        viewModel.getFriendsUpdateData().observe(this, friendsUpdateObserver);
    }

    /**
     * Clears the loaded payees and the paging state, and allows load-more. It runs before every
     * new load (search, clearSearch, onResume).
     */
    private void resetState() {
        recentAdapter.allowLoadMore();
        adapter.allowLoadMore();
        viewModel.getPayees().clear();
        viewModel.setPageIndex(-1);

        recentAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
        // Skips the request while one is in flight, so scrolling during a running request does not
        // start a second one.
        if (loading)
            return;

        viewModel.loadPayees(keyword);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {

        // Only rows of the payee list with the default view type open a receiver. Other view types
        // and the recent-contact adapter are ignored here. The position indexes
        // viewModel.getPayees(), the list this adapter was built from.
        if (adapter == this.adapter && holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
            PayeeInfo payee = viewModel.getPayees().get(position);

            Intent intent = new Intent(getActivity(), EmqSelectReceiverActivity.class);
            intent.putExtra("EMQ_SELECT_RECEIVER_ID", payee.getPayeeId());

            startActivity(intent);
        }

    }

    /**
     * Starts a fresh search. resetState empties the list and reopens load-more before the keyword
     * is stored, so this load and every later onLoadMore use the new keyword.
     */
    public void search(String keyword) {
        resetState();
        this.keyword = keyword;
        viewModel.loadPayees(this.keyword);

        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        recentRecyclerView = getView().findViewById(R.id.recentReceiverRecyclerView);
        recyclerView = getView().findViewById(R.id.recyclerView);
        emptyLayout = getView().findViewById(R.id.rlEmpty);
        recentLayout = getView().findViewById(R.id.csRecent);
    }

    /**
     * Works like search but stores null as the keyword, which this load and later onLoadMore calls
     * both pass to loadPayees.
     */
    public void clearSearch() {
        resetState();
        this.keyword = null;
        viewModel.loadPayees(this.keyword);

        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up first, because the setup below configures them.
        onFragmentReady();

        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();

        recentAdapter = new RecentContactAdapter(getActivity(), viewModel.getFriends());
        recentAdapter.setOnItemClickListener(new RecentContactAdapter.ContactActionListener() {

            @Override
            public void onPhotoLongPress() {

                // Focus leaves the search box, so focusing it again fires its listener, which
                // leaves cancel mode.
                searchInput.clearFocus();

                recentAdapter.setShowCancel(!recentAdapter.isShowCancel());
                recentAdapter.notifyDataSetChanged();

            }

            @Override
            public void onCancelClick(int position) {
                // Cancel taps are ignored unless cancel mode is on. The loading indicator stays
                // until friendsUpdateObserver or an error status hides it.
                if (recentAdapter.isShowCancel()) {

                    showLoading();

                    Payee payee = viewModel.getFriends().get(position);
                    viewModel.removeFriend(payee.getContact().proxyIdType, payee.getContact().proxyId, position);
                }
            }

            @Override
            public void onPhotoClick(int position) {

                // In cancel mode a photo tap does nothing. Otherwise it opens the receiver screen
                // with the contact's proxyId under the same extra that payee rows fill with a
                // payee id.
                if (!recentAdapter.isShowCancel()) {
                    Payee payee = viewModel.getFriends().get(position);

                    Intent intent = new Intent(getActivity(), EmqSelectReceiverActivity.class);
                    intent.putExtra("EMQ_SELECT_RECEIVER_ID", payee.getContact().proxyId);

                    startActivity(intent);
                }

            }

        });


        recentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recentRecyclerView.setAdapter(recentAdapter);

        adapter = new ReceiverAdapter(getActivity(), viewModel.getPayees());
        adapter.setOnItemClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));

        recyclerView.addItemDecoration(decoration);


        // Load-more is allowed here and again by every resetState. stopLoadMore in the payees
        // observer turns it off after a short page.
        adapter.allowLoadMore();
        adapter.attachScrollListener(recyclerView);
        adapter.setLoadMoreListener(this);
        // Any scroll of the payee list leaves cancel mode.
        adapter.setOnScrollListener(new BaseRecyclerAdapter.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if(recentAdapter.isShowCancel()){
                    recentAdapter.setShowCancel(false);
                    recentAdapter.notifyDataSetChanged();
                }

            }
        });

        if (searchInput != null) {
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (recentAdapter.isShowCancel()) {
                            recentAdapter.setShowCancel(false);
                            recentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns false when the back press only left cancel mode. Returns true when cancel mode was
     * off and nothing was done here.
     */
    public boolean handleBackPress() {

        if (recentAdapter.isShowCancel()) {
            recentAdapter.setShowCancel(false);
            recentAdapter.notifyDataSetChanged();

            hideLoading();

            return false;
        }

        return true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden by the payees observer once the chained friends-then-payees loads finish, or by
        // an error status.
        showLoading();


        resetState();

        // Load Friends first
        viewModel.loadFriends();
    }

}
