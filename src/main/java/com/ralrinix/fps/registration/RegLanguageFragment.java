/*
 * Lists three languages, with codes "en", "tc" and "sc", and switches the app locale when one is
 * tapped. A tap stores the row index and, when online, asks the activity-scoped LaunchViewModel to
 * fetch the launch config. The state observer reacts to the outcome by calling applyLanguage,
 * which marks the row, saves the code, fetches the config again and finishes the host activity.
 * Because the view model comes from the activity's provider, its state is shared with the host and
 * with any other fragment of that activity.
 */
package com.ralrinix.fps.registration;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Language;
import com.ralrinix.fps.model.adapter.RegLanguageAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.LaunchViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

import java.util.ArrayList;

public class RegLanguageFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener {

    private RecyclerView languageList;

    private ArrayList<Language> languages = new ArrayList<>();
    private RegLanguageAdapter adapter;
    /**
     * Index into languages of the last tapped row. It stays 0, the "en" entry, until a tap, and
     * applyLanguage reads it.
     */
    private int selectedIndex;

    private LaunchViewModel viewModel;

    public static RegLanguageFragment newInstance() {
        return new RegLanguageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reg_language, container, false);
        return view;
    }

    /**
     * Clears every selected flag and then sets only the tapped one, so exactly one row shows as
     * selected. For example, tapping position 2 leaves only the "sc" entry selected. It then saves
     * that code through LocaleUtils, triggers another fetchLaunchConfig and finishes the host
     * activity.
     */
    private void applyLanguage() {
        for (int i = 0; i < languages.size(); i++) {
            languages.get(i).setSelected(false);
        }
        languages.get(selectedIndex).setSelected(true);
        adapter.notifyDataSetChanged();

        LocaleUtils.setLanguage(getActivity(), languages.get(selectedIndex).getCode());
        viewModel.fetchLaunchConfig();
        getActivity().finish();
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter parent, BaseRecyclerAdapter.ItemViewHolder holder, int pos) {
        selectedIndex = pos;
        // An offline tap only shows the no-network dialog. The language is not applied, since
        // applyLanguage is reached only through the state observer.
        if (FpsUtils.isNetworkAvailable(getContext())) {
            viewModel.fetchLaunchConfig();
        } else if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        languageList = getView().findViewById(R.id.recyclerView);
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    public void observeState() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // START shows the spinner and returns, so the hideLoading call below is skipped.
                // SUCCESS, FAIL and ERROR all apply the language, so a failed config fetch does
                // not block the switch.
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                    case FAIL:
                    case ERROR:
                        applyLanguage();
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

        // The fragment is the lifecycle owner, so updates stop once it is destroyed.
        viewModel.getState().observe(this, statusObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        viewModel = ViewModelProviders.of(getActivity()).get(LaunchViewModel.class);
        viewModel.initState();
        observeState();

        String lang = LocaleUtils.getSavedLanguage(getContext());
        // An entry is marked selected when its code equals the saved language, so the list opens
        // with the current choice highlighted. contentEquals makes the match case-sensitive.
        Language language = new Language(getString(R.string.en), lang.contentEquals("en"), "en");
        languages.add(language);
        language = new Language(getString(R.string.zht), lang.contentEquals("tc"), "tc");
        languages.add(language);
        language = new Language(getString(R.string.zhs), lang.contentEquals("sc"), "sc");
        languages.add(language);

        // applyLanguage changes the selected flags on the Language objects in this list and then
        // calls notifyDataSetChanged so the rows redraw.
        adapter = new RegLanguageAdapter(getContext(), languages);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        languageList.setLayoutManager(layoutManager);
        languageList.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }
}
