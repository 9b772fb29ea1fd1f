/*
 * Loads the states of one country into a searchable list. onActivityCreated resets a
 * fragment-scoped EmqViewModel, observes it, starts loadStates and builds StateSearchAdapter over
 * viewModel.getStates(). The states observer ignores the list it is given and only asks the
 * adapter to redraw, so the rows shown come from the list the adapter holds. filterStates either
 * narrows that list by keyword or resets it from the view model.
 */
package com.ralrinix.fps.remit;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import com.ralrinix.fps.model.LabelItem;
import com.ralrinix.fps.model.adapter.StateSearchAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

/**
 * Lists the states loaded for countryCode. Picking one returns it to the caller as
 * EMQ_SELECTED_STATE and closes the activity.
 */
public class StateSelectFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    private String filterText = "";

    private EmqViewModel viewModel;
    private RecyclerView recyclerView;
    private boolean loaded = false;
    private StateSearchAdapter adapter;

    private String countryCode = "";

    /**
     * countryCode is what loadStates is called with once the activity is created.
     */
    public static StateSelectFragment newInstance(String countryCode) {
        // The code is stored on the instance before the fragment is attached, because
        // onActivityCreated reads it from this field.
        StateSelectFragment fragment = new StateSelectFragment();
        fragment.setCountryCode(countryCode);

        return fragment;
    }

    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // START returns early so the indicator stays up. Every other status, including any
                // not listed here such as a success, falls through to hideLoading.
                switch (response.status) {
                    case START:
                        showLoading();
                        return;

                    // Errors and failures go to the activity's own response-error display.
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

        Observer<ArrayList<LabelItem>> statesObserver = new Observer<ArrayList<LabelItem>>() {
            @Override
            public void onChanged(ArrayList<LabelItem> states) {
                // Redraws from the adapter's own list; the delivered states argument is not read.
                adapter.notifyDataSetChanged();
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getStatesData().observe(this, statesObserver);
    }

    /**
     * Left empty, so the load-more that setup allows pages nothing in.
     */
    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {

    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Rows of other view types are ignored. The state is read from the adapter's current
        // items, so a row in a filtered list maps to the state shown, and that state goes back to
        // the calling activity with RESULT_OK.
        if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
            Intent intent = new Intent();
            intent.putExtra("EMQ_SELECTED_STATE", this.adapter.getItems().get(position));
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    public void filterStates(String keyword) {
        // A non-empty keyword goes to the adapter's filter, and a null or empty one resets the
        // items to the view model's full list. The keyboard is hidden either way.
        if (!TextUtils.isEmpty(keyword) && adapter != null) {
            adapter.getFilter().filter(keyword);
        } else {
            adapter.setItems(viewModel.getStates());
        }

        FpsUtils.hideKeyboard(getActivity());
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // resetData runs before the observers are attached and before loadStates is called.
        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();

        // Requested before the adapter exists. LiveData dispatches to this fragment only once it
        // is started, which happens after this method has built the adapter.
        viewModel.loadStates(countryCode);

        adapter = new StateSearchAdapter(getActivity(), viewModel.getStates());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));
        recyclerView.addItemDecoration(itemDecoration);

        // Load-more is allowed before the listeners and the scroll listener are attached;
        // scrolling to the end calls onLoadMore, which pages nothing in.
        this.adapter.allowLoadMore();
        this.adapter.setOnItemClickListener(this);
        this.adapter.setLoadMoreListener(this);
        this.adapter.attachScrollListener(recyclerView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_select_state, container, false);
    }
}
