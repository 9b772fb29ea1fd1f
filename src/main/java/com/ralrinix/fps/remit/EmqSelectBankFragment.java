/*
 * Shows banks loaded for an initial query, lets the user narrow them locally, and returns the
 * tapped bank to the calling activity. newInstance stores the query. onActivityCreated sends it to
 * loadBanks and builds the adapter from viewModel.getBanks(), and the banks observer redraws the
 * list when data arrives. filterBanks filters through the adapter's Filter, or restores the full
 * list when the query is empty. A tap puts the bank in the result under "EMQ_SELECT_BANK" and
 * finishes the activity.
 */
package com.ralrinix.fps.remit;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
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
import com.ralrinix.fps.model.Bank;
import com.ralrinix.fps.model.adapter.BankSearchAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class EmqSelectBankFragment extends BaseFragment implements
        BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnLoadMoreListener {

    private RecyclerView bankList;

    private BankSearchAdapter adapter;
    private EmqViewModel viewModel;
    private String query = "";
    private boolean loaded = false;
    private String initialQuery = "";

    /**
     * The query is kept until onActivityCreated, where it goes to loadBanks. A null argument
     * replaces the empty-string default.
     */
    public static EmqSelectBankFragment newInstance(String initialQuery) {

        EmqSelectBankFragment fragment = new EmqSelectBankFragment();
        fragment.setInitialQuery(initialQuery);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_select_bank, container, false);
    }

    private void observeViewModel() {

        // START shows the loading indicator and returns before hideLoading. Any other status hides
        // it, after a dialog for failure, an expired token or lost network.
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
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
                        if (getActivity() instanceof BaseActivity)
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);

                        break;
                    default:
                        break;
                }

                hideLoading();

            }

        };

        // The arriving list is not read; the adapter built on viewModel.getBanks() is only
        // redrawn.
        Observer<ArrayList<Bank>> banksObserver = new Observer<ArrayList<Bank>>() {
            @Override
            public void onChanged(ArrayList<Bank> banks) {
                adapter.notifyDataSetChanged();
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getBanksData().observe(this, banksObserver);
    }



    /**
     * Left empty, so the load-more that setup allows loads nothing.
     */
    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {

    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {

        // Only rows of the default view type return a bank. It is read from the adapter's own
        // items at the tapped position.
        if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {

            Intent intent = new Intent();
            intent.putExtra("EMQ_SELECT_BANK", this.adapter.getItems().get(position));

            // The result is set before finish, so the caller receives RESULT_OK together with the
            // chosen bank.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        bankList = getView().findViewById(R.id.recyclerView);
    }

    public void filterBanks(String query) {

        // Filter.filter works asynchronously, so the list changes after this returns. An empty or
        // null query instead puts back every loaded bank at once through updateItems.
        if (!TextUtils.isEmpty(query) && adapter != null) {

            adapter.getFilter().filter(query);

        } else {
            adapter.updateItems(viewModel.getBanks());
        }

        FpsUtils.hideKeyboard(getActivity());
    }

    public void setInitialQuery(String initialQuery) {
        this.initialQuery = initialQuery;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();

        // Requested before the adapter exists. The banks observer only redraws once the fragment
        // is started, and by then the adapter below is set.
        viewModel.loadBanks(initialQuery);

        adapter = new BankSearchAdapter(getActivity(), viewModel.getBanks());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        bankList.setLayoutManager(layoutManager);
        bankList.setAdapter(adapter);
        bankList.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));

        bankList.addItemDecoration(decoration);

        adapter.allowLoadMore();
        adapter.setOnItemClickListener(this);
        adapter.setLoadMoreListener(this);
        adapter.attachScrollListener(bankList);

    }
}
