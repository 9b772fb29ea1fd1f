/*
 * Shows the countries the current user may remit to and opens the add-receiver screen for the one
 * tapped. The list comes from FpsUtils.currentUser. onActivityCreated builds it from whatever user
 * is already cached, and asks the fragment-scoped ProfileViewModel for a profile when there is
 * none. The profile observer later stores the fetched profile in FpsUtils and rebuilds the list.
 * countries is handed to CountryAdapter, and filterCountries either narrows the adapter by keyword
 * or resets it to the full list.
 */
package com.ralrinix.fps.remit;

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
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.adapter.CountryAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

public class CountrySelectFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener {

    private CountryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Kept as one list object for the fragment's life. loadCountries clears and refills it rather
     * than assigning a new list, so the reference given to CountryAdapter stays the one that is
     * refilled.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    private ProfileViewModel profileViewModel;

    public static CountrySelectFragment newInstance() {
        return new CountrySelectFragment();
    }

    /**
     * Replaces the contents of countries. Only Indonesia and Philippines are offered,
     * always in that order. Nothing is added when there is no current user or the user's
     * remittance list is empty.
     */
    private void loadCountries() {
        // Built aside and copied in at the end, so countries is cleared only once its new contents
        // are known. For example, a remittance list holding only the Philippines code gives one
        // row, and a list holding neither code gives none.
        ArrayList<Country> temp = new ArrayList<>();

        if (FpsUtils.currentUser != null && FpsUtils.currentUser.getRemittanceCountryList().size() > 0) {
            if (FpsUtils.currentUser.getRemittanceCountryList().contains(Country.COUNTRY_IDN)) {
                temp.add(Country.createIndonesia());
            }

            if (FpsUtils.currentUser.getRemittanceCountryList().contains(Country.COUNTRY_PHL)) {
                temp.add(Country.createPhilippines());
            }
        }

        countries.clear();
        countries.addAll(temp);
    }

    @Override
    public void onItemClick(final BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Clicks from any other adapter, or on rows of another view type, are ignored. The country
        // is read from the adapter's current items rather than from countries, so a tapped row in
        // a filtered list maps to the country shown.
        if (adapter == this.adapter && holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
            Intent intent = new Intent(getActivity(), EmqAddNewReceiverActivity.class);
            intent.putExtra("EMQ_SELECTED_COUNTRY", this.adapter.getItems().get(position));
            startActivity(intent);
        }
    }

    public void filterCountries(String keyword) {
        // A non-empty keyword is handed to the adapter's filter, and a null or empty one restores
        // the full countries list. The keyboard is hidden in both cases.
        if (!TextUtils.isEmpty(keyword) && adapter != null) {
            adapter.getFilter().filter(keyword);
        } else {
            adapter.updateItems(countries);
        }

        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    private void observeViewModel() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // START shows the loading indicator and every other status hides it. This observer
                // never touches the list.
                switch (response.status) {
                    case START:
                        showLoading();
                        break;

                    default:
                        hideLoading();
                        break;
                }
            }
        };

        Observer<UserProfile> profileObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile profile) {
                // When a user is already logged in and cached, only the unread-message flag and a
                // non-null active account are copied from the fetched profile. Otherwise the
                // profile becomes the cached user, the addressing flag is cleared, and the last
                // login time is taken from it.
                if (FpsUtils.isLoggedIn && FpsUtils.currentUser != null) {
                    FpsUtils.currentUser.setRemainUnreadMessages(profile.isRemainUnreadMessages());

                    if (profile.getActiveHkiclAcc() != null) {
                        FpsUtils.currentUser.setActiveHkiclAcc(profile.getActiveHkiclAcc());
                        FpsUtils.activeHkiclAcc = profile.getActiveHkiclAcc();
                    }
                } else {
                    FpsUtils.currentUser = profile;
                    FpsUtils.addressingDialogShown = false;
                    FpsUtils.lastLoginTime = profile.getFormattedLastLoginTime();

                    if (profile.getActiveHkiclAcc() != null) {
                        FpsUtils.currentUser.setActiveHkiclAcc(profile.getActiveHkiclAcc());
                        FpsUtils.activeHkiclAcc = profile.getActiveHkiclAcc();
                    }
                }

                // activeHkiclAcc is a Boolean and may be null, so it is checked before unboxing.
                if (FpsUtils.activeHkiclAcc != null && !FpsUtils.activeHkiclAcc && !FpsUtils.addressingDialogShown) {
                    FpsUtils.addressingDialogShown = true;
                }

                // Rebuilds countries from the updated user and redraws, so a list filled before
                // the fetch picks up the fetched remittance countries.
                loadCountries();
                adapter.notifyDataSetChanged();
            }
        };

        profileViewModel.getStatusLiveData().observe(this, statusObserver);
        profileViewModel.getProfileLiveData().observe(this, profileObserver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emq_select_country, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binds recyclerView here, before it is configured further down.
        onFragmentReady();

        // Scoped to this fragment. The observers are registered before the adapter exists, but
        // LiveData delivers to a lifecycle owner only once it is started, which happens after this
        // method has built the adapter.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        profileViewModel.initialize();
        observeViewModel();

        if (FpsUtils.currentUser == null) {
            profileViewModel.fetchProfile("N", "N");
        }

        // Fills countries from a cached user straight away. With no user it stays empty until the
        // profile observer fires.
        loadCountries();

        adapter = new CountryAdapter(getActivity(), countries);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder));
        recyclerView.addItemDecoration(itemDecoration);

        this.adapter.allowLoadMore();
        this.adapter.setOnItemClickListener(this);
    }
}
