/*
 * Loads cities for one country code and state through EmqViewModel and shows them in a list that
 * can be narrowed locally. onActivityCreated passes the stored pair to loadCities and builds a
 * BankListAdapter over viewModel.getCities(), which the cities observer redraws when data arrives.
 * filterCities runs the adapter's Filter for a non-empty query and restores every loaded city
 * otherwise. Status changes drive the loading indicator and the error dialogs.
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
import com.ralrinix.fps.model.Option;
import com.ralrinix.fps.model.adapter.BankListAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

/**
 * Lists the cities for the given country and state. The tapped city goes back to the calling
 * activity as a result, and that activity finishes.
 */
public class EmqSelectStateFragment extends BaseFragment implements
        BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnLoadMoreListener {

    private RecyclerView cityList;

    private BankListAdapter adapter;
    private EmqViewModel viewModel;
    private String query = "";
    private boolean loaded = false;
    private String countryCode = "", state = "";

    /**
     * Both values are stored before the fragment is attached and are sent together to loadCities.
     * If not set, both are empty strings.
     */
    public static EmqSelectStateFragment newInstance(String countryCode, String state) {
        EmqSelectStateFragment fragment = new EmqSelectStateFragment();
        fragment.setCountryCode(countryCode);
        fragment.setState(state);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_select_state, container, false);
    }

    private void observeViewModel() {

        // START shows the loading indicator and returns early. Any other status hides it; failure,
        // token expiry and lost network first show a dialog from the hosting activity.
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

        // Ignores the list it is given and only redraws the adapter built in onActivityCreated.
        Observer<ArrayList<Option>> citiesObserver = new Observer<ArrayList<Option>>() {
            @Override
            public void onChanged(ArrayList<Option> options) {
                adapter.notifyDataSetChanged();
            }
        };

        viewModel.getStatus().observe(this, statusObserver);
        viewModel.getCitiesData().observe(this, citiesObserver);
    }



    /**
     * Left empty, so the load-more that setup allows loads nothing.
     */
    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {

    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {

        // Only default-type rows return a city. The option is read from the adapter's items at the
        // tapped position and returned under "EMQ_SELECTED_CITY".
        if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {

            Intent intent = new Intent();
            intent.putExtra("EMQ_SELECTED_CITY", this.adapter.getItems().get(position));

            // The result is set before finish, so the caller receives RESULT_OK together with the
            // city.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * A non-empty query is filtered in the adapter, asynchronously as Filter.filter works. A null
     * or empty query restores every loaded city through updateItems, and the keyboard is hidden
     * either way.
     */
    public void filterCities(String query) {

        if (!TextUtils.isEmpty(query) && adapter != null) {

            adapter.getFilter().filter(query);

        } else {
            adapter.updateItems(viewModel.getCities());
        }

        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        cityList = getView().findViewById(R.id.recyclerView);
    }

    /**
     * Read only in onActivityCreated, together with state, so a value set afterwards does not
     * reload cities.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.resetData();
        observeViewModel();

        // Cities are requested before the adapter exists. The observer only redraws once the
        // fragment is started, after the adapter below is set.
        viewModel.loadCities(countryCode, state);

        // Built from viewModel.getCities(), the same list that filterCities hands to updateItems
        // to restore the full set.
        adapter = new BankListAdapter(getActivity(), viewModel.getCities());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        cityList.setLayoutManager(layoutManager);
        cityList.setAdapter(adapter);
        cityList.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));

        cityList.addItemDecoration(decoration);

        adapter.allowLoadMore();
        adapter.setOnItemClickListener(this);
        adapter.setLoadMoreListener(this);
        adapter.attachScrollListener(cityList);

    }
}
