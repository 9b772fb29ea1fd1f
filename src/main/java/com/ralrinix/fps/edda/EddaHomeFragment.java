/*
 * Shows EDDA mandates from an activity-scoped EddaViewModel in a paged list with pull-to-refresh.
 * Each resume, and either swipe gesture, calls reload, which clears the paging flags and the view
 * model and then makes the first request through loadData. Three list observers handle each page.
 * A page shorter than the page size moves the flags and fires the next kind of request, and a
 * short page in the last observer stops the adapter's load-more. A status observer drives the
 * spinners and error dialogs, and an answer observer opens the PIN screen when a response carries
 * both identifiers. Views are looked up in onActivityCreated, so reload and every observer depend
 * on it running first.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.login.PINLoginActivity;
import com.ralrinix.fps.model.EddaMandate;
import com.ralrinix.fps.model.adapter.EddaAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EddaViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;

import java.util.ArrayList;

public class EddaHomeFragment extends BaseFragment implements
        BaseRecyclerAdapter.OnLoadMoreListener,
        BaseRecyclerAdapter.OnItemClickListener,
        EddaAdapter.ItemClickListener {

    private RecyclerView recyclerView;
    private EddaAdapter adapter;
    /**
     * refreshLayout is shown when the mandate list has entries and emptyRefreshLayout when it is
     * empty; the list observers keep one visible and the other gone.
     */
    private SwipeRefreshLayout refreshLayout, emptyRefreshLayout;
    private EddaViewModel viewModel;

    /**
     * Paging state read by loadData in priority order: initialLoad beats loadNextPending, which
     * beats loadPrevPending. reload resets them so that only initialLoad is set.
     */
    private boolean initialLoad = true;
    private boolean loadNextPending = false;
    private boolean loadPrevPending = false;

    public static EddaHomeFragment newInstance() {
        return new EddaHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edda_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the detail or PIN screen starts the list over
        // with the initial request.
        reload();
    }

    private void reload() {
        initialLoad = true;
        loadNextPending = false;
        loadPrevPending = false;

        // Starts in the empty state with both spinners on, until a list observer decides which
        // layout to show.
        emptyRefreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        emptyRefreshLayout.setRefreshing(true);
        viewModel.reset();
        // Re-enables paging that a short page in the P observer may have stopped during the
        // previous pass.
        adapter.allowLoadMore();
        loadData();
    }

    @Override
    public void onClick(int viewId) {

    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // These fields are dereferenced by reload, stopRefreshing and every observer, so this
        // lookup has to happen before any of them run; onActivityCreated calls it first.
        recyclerView = getView().findViewById(R.id.recyclerView);
        refreshLayout = getView().findViewById(R.id.swipeRefresh);
        emptyRefreshLayout = getView().findViewById(R.id.swipeRefreshEmpty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
        // Scoped to the activity, so the instance survives configuration changes and is shared
        // with other fragments of the same activity.
        viewModel = ViewModelProviders.of(getActivity()).get(EddaViewModel.class);
        viewModel.initLiveData();
        observeData();

        // The adapter is handed the view model's mandate list. The observers only call
        // notifyDataSetChanged afterwards, so the adapter relies on reading that list as it
        // changes.
        adapter = new EddaAdapter(getContext(),
                viewModel.getMandateList(), true);
        adapter.allowLoadMore();
        adapter.attachScrollListener(recyclerView);
        // The casts choose between the two setOnItemClickListener overloads. This fragment
        // implements both listener types, so an uncast call would be ambiguous.
        adapter.setOnItemClickListener((BaseRecyclerAdapter.OnItemClickListener) EddaHomeFragment.this);
        adapter.setOnItemClickListener((EddaAdapter.ItemClickListener) EddaHomeFragment.this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(EddaHomeFragment.this);

        // Both gestures do a full reload rather than an incremental fetch.
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        emptyRefreshLayout.setOnRefreshListener(() -> onEmptyRefresh());
    }


    private void observeData() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START turns both spinners on. Every other named status turns them off before
                // showing any dialog, while unlisted statuses leave the spinners as they are.
                switch (apiResult.status) {
                    case START:
                        refreshLayout.setRefreshing(true);
                        emptyRefreshLayout.setRefreshing(true);
                        break;
                    case SUCCESS:
                        stopRefreshing();
                        break;
                    case ERROR:
                    case FAIL:
                        stopRefreshing();
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        stopRefreshing();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        stopRefreshing();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // A short initial page moves on to the previous-mandates request
        Observer<ArrayList<EddaMandate>> rMandatesObserver = new Observer<ArrayList<EddaMandate>>() {
            @Override
            public void onChanged(ArrayList<EddaMandate> eddaMandates) {

                // A full page leaves initialLoad true, so the next onLoadMore repeats
                // loadRMandates. For example, with a page size of 10, receiving 7 items clears
                // initialLoad, sets loadPrevPending and requests right away instead of waiting for
                // a scroll.
                if (eddaMandates.size() < viewModel.getRPageSize()) {
                    initialLoad = false;
                    loadNextPending = false;
                    loadPrevPending = true;
                    viewModel.loadPrevMandates();
                }
                adapter.notifyDataSetChanged();
                if (viewModel.getMandateList().size() > 0) {
                    emptyRefreshLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        };

        // A short page here moves on to the next-mandates request
        Observer<ArrayList<EddaMandate>> aMandatesObserver = new Observer<ArrayList<EddaMandate>>() {
            @Override
            public void onChanged(ArrayList<EddaMandate> accounts) {
                // Measured against getRPageSize too. Unlike the initial observer, this leaves
                // initialLoad untouched and only swaps the other two flags.
                if (accounts.size() < viewModel.getRPageSize()) {
                    loadNextPending = true;
                    loadPrevPending = false;
                    viewModel.loadNextMandates();
                }

                adapter.notifyDataSetChanged();
                if (viewModel.getMandateList().size() > 0) {
                    emptyRefreshLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        };

        // A short page here means there is nothing more to load
        Observer<ArrayList<EddaMandate>> pMandatesObserver = new Observer<ArrayList<EddaMandate>>() {
            @Override
            public void onChanged(ArrayList<EddaMandate> accounts) {
                // Measured against the next-page size rather than the initial page size;
                // stopLoadMore stops the adapter's load-more, so onLoadMore stops firing and the
                // list is complete.
                if (accounts.size() < viewModel.getPPageSize()) {
                    adapter.stopLoadMore();
                }
                adapter.notifyDataSetChanged();
                if (viewModel.getMandateList().size() > 0) {
                    emptyRefreshLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        };
        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getRMandates().observe(this, rMandatesObserver);
        viewModel.getPMandates().observe(this, pMandatesObserver);
        viewModel.getAMandates().observe(this, aMandatesObserver);

        Observer<JsonObject> accountObserver = new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject jsonObject) {
                // Both keys must be present and non-null before getAsString is called; otherwise
                // no PIN screen opens.
                if (jsonObject.has("resourceId") && !jsonObject.get("resourceId").isJsonNull()
                        && jsonObject.has("trxId") && !jsonObject.get("trxId").isJsonNull()) {

                    Intent pinIntent = new Intent(getActivity(), PINLoginActivity.class);
                    pinIntent.putExtra("SEND_MONEY_PIN_LOGIN_KEY", true);
                    pinIntent.putExtra("PIN_LOGIN_TYPE_KEY", 5);
                    // The response's resourceId and trxId are passed to the PIN screen under fixed
                    // extra keys.
                    pinIntent.putExtra("PIN_LOGIN_RESOURCE_ID_KEY",
                            jsonObject.get("resourceId").getAsString());
                    pinIntent.putExtra("PIN_LOGIN_TRXID_KEY",
                            jsonObject.get("trxId").getAsString());
                    startActivity(pinIntent);

                }
            }
        };
        viewModel.getAnswerResult().observe(this, accountObserver);
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
        // Only the list layout's spinner is turned on here, and loadData picks the request from
        // the current paging flags.
        refreshLayout.setRefreshing(true);
        loadData();
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter,
                            BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // The size check ignores clicks while the list is empty. Highlighted mandates also open
        // nothing.
        if (viewModel.getMandateList().size() > 0) {
            Intent intent = new Intent(getContext(), EDDADetailActivity.class);
            Bundle bundle = new Bundle();

            EddaMandate mandate = viewModel.getMandateList().get(position);

            if (!mandate.highlighted) {
                // The mandate travels as a Serializable, together with a marker string naming the
                // list as the caller.
                bundle.putSerializable("INTENT_EDDA_MANDATE_DATE", mandate);
                bundle.putString("INTENT_EDDA_CHECKER", "INTENT_EDDA_CHECKER_LIST");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }

    }


    private void onRefresh() {
        reload();
    }

    private void onEmptyRefresh() {
        reload();
    }

    public void loadData() {
        // When all three flags are false, nothing is requested.
        if (initialLoad)
            viewModel.loadRMandates();
        else if (loadNextPending)
            viewModel.loadNextMandates();
        else if (loadPrevPending)
            viewModel.loadPrevMandates();
    }

    private void stopRefreshing() {
        // Only layouts that are currently spinning are reset, so calling this on an idle screen
        // changes nothing.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        if (emptyRefreshLayout.isRefreshing())
            emptyRefreshLayout.setRefreshing(false);
    }
}
