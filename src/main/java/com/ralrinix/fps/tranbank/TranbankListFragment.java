/*
 * Lists the user's saved payees in a searchable RecyclerView, lets a row be deleted by swiping,
 * and on a tap looks up the payee's receiving participant, then returns both to the calling
 * activity as RESULT_OK and finishes it. Both view models are scoped to this fragment, not the
 * activity. onResume reloads the friends list each time the fragment comes back. The friends
 * observer refreshes the adapter, toggles the empty view and clears the activity's search, while a
 * contacts update only triggers another friends load. One status observer serves both view models,
 * so errors from either show the same dialogs.
 */
package com.ralrinix.fps.tranbank;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.custom.SwipeActionHelper;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.adapter.RecentAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.TranbankViewModel;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;
import java.util.List;

public class TranbankListFragment  extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnLoadMoreListener {

    private SwipeActionHelper swipeHelper;
    private RecentAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private TranbankViewModel tranbankViewModel;
    private ParticipantViewModel participantViewModel;
    private MessageDialog deleteDialog;
    /**
     * Set on each accepted tap and read when the participant lookup answers, so the reply is
     * paired with the row that asked for it.
     */
    private Payee selectedPayee;

    /**
     * Set true by a START status from either view model and back to false by every other status.
     */
    private boolean loading = false;
    private String keyword = "";

    public EditText searchInput;

    public static TranbankListFragment newInstance() {
        return new TranbankListFragment();
    }

    private void bindObservers() {

        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // START returns before loading is cleared and does not touch the spinner; error
                // cases hide it, and any other status leaves it for the data observers to hide.
                switch (result.status) {
                    case START:
                        loading = true;
                        return;
                    case FAIL:
                    case ERROR:
                        ((BaseActivity) getActivity()).showResponseError(result);
                        hideLoading();
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        hideLoading();
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        hideLoading();
                        break;
                }
                loading = false;
            }
        };

        Observer<ArrayList<Payee>> friendsObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> payees) {
                // The emitted list is not read: the empty check uses
                // tranbankViewModel.getFriends(). Each update also hides loading and asks the
                // activity to clear its search, so a reload drops any active filter.
                adapter.notifyDataSetChanged();
                if (tranbankViewModel.getFriends().size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                hideLoading();
                ((TranbankListActivity) getActivity()).clearSearch();
            }
        };

        Observer<ArrayList<Payee>> contactsObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> payees) {
                // A contacts change just triggers a fresh friends load, whose result reaches
                // friendsObserver.
                tranbankViewModel.loadFriends();
            }
        };

        Observer<ReceiverAccount> participantObserver = new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(ReceiverAccount participant) {
                // A null reply only hides loading and leaves the user on the list.
                if (participant != null) {
                    Intent intent = new Intent();
                    // selectedPayee is the row picked last in onItemClick.
                    intent.putExtra(AppConstants.tranbankRecentKey, selectedPayee);
                    intent.putExtra(AppConstants.tranbankParticipantKey, participant);

                    // The payee and participant go back to the activity that started this one, and
                    // this activity closes.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                hideLoading();
            }
        };

        // The same statusObserver instance is attached to the state streams of both view models.
        tranbankViewModel.getStatus().observe(this, statusObserver);
        tranbankViewModel.getFriendsLiveData().observe(this, friendsObserver);
        tranbankViewModel.getContactsLiveData().observe(this, contactsObserver);
        participantViewModel.getState().observe(this, statusObserver);
        participantViewModel.getSingleParticipant().observe(this, participantObserver);
    }

    /**
     * Closes any open swipe and allows load-more again before the list is redrawn.
     */
    private void resetList() {
        swipeHelper.resetSwipe();
        adapter.allowLoadMore();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter adapter) {
       if (!loading) {
       }
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Only rows of view type 1 from this fragment's own adapter react. position indexes the
        // rows shown, which a search narrows.
        if (adapter == this.adapter && holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
            swipeHelper.resetSwipe();
            selectedPayee = this.adapter.getItem(position);
            // The spinner shown here stays until participantObserver or an error status hides it.
            showLoading();
            participantViewModel.loadParticipant(selectedPayee.getContact().lastAgent, "N");
        }
    }

    /**
     * Each search first resets the swipe and load-more state; a non-empty keyword filters the
     * adapter, while an empty one puts the full friends list back.
     */
    public void search(String keyword) {
        resetList();
        this.keyword = keyword;
        FpsUtils.hideKeyboard(getActivity());
        if (!TextUtils.isEmpty(keyword) && (adapter != null)) {
            adapter.getFilter().filter(keyword);
        } else {
            adapter.updateItems(tranbankViewModel.getFriends());
        }
        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        recyclerView = getView().findViewById(R.id.recyclerView);
        emptyLayout = getView().findViewById(R.id.rlEmpty);
    }

    /**
     * Undoes a search: the adapter gets the full friends list again and the keyword becomes null.
     */
    public void clearSearch() {
        resetList();
        keyword = null;
        adapter.updateItems(tranbankViewModel.getFriends());
        FpsUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up before the adapter and the swipe helper are attached to
        // recyclerView.
        onFragmentReady();

        // ViewModelProviders.of(this) scopes both view models to this fragment, so they are not
        // shared with the activity or with other fragments.
        tranbankViewModel = ViewModelProviders.of(this).get(TranbankViewModel.class);
        participantViewModel = ViewModelProviders.of(this).get(ParticipantViewModel.class);
        // Each view model's LiveData is initialised before bindObservers attaches to it.
        tranbankViewModel.initLiveData();
        participantViewModel.initLiveData();

        // Observers are bound before the adapter exists; LiveData delivers only once the fragment
        // is started, which comes after this method, so adapter is set by then.
        bindObservers();

        // The adapter starts on the friends list held by the view model; search and clearSearch
        // swap its items later.
        adapter = new RecentAdapter(getActivity(), tranbankViewModel.getFriends());
        adapter.setOnItemClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The swiped row is read from the rows shown by position only when the user confirms. Its
        // type code and display number go to tranbankViewModel.transfer.
        swipeHelper = new SwipeActionHelper(getActivity(), recyclerView) {
            @Override
            public void instantiateSwipeActions(RecyclerView.ViewHolder viewHolder, List<SwipeAction> underlayButtons) {
                // Each row gets one red Delete action, and tapping it asks for confirmation before
                // anything is removed.
                underlayButtons.add(new SwipeAction("Delete", R.drawable.ic_bin, Color.parseColor("#FF3C30"),
                        getActivity(), new SwipeActionListener() {
                    @Override
                    public void onClick(int position) {

                        swipeHelper.resetSwipe();

                        // An earlier dialog still on screen is dismissed, so only one delete
                        // prompt is ever open.
                        if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
                        deleteDialog = new MessageDialog(getActivity(), getString(R.string.bank_dialog_confirm_delete), "", "",
                                new MessageDialog.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                deleteDialog.dismiss();
                                // The row is removed by its type code and display number; loading
                                // stays shown until an observer hides it.
                                showLoading();
                                tranbankViewModel.removeFriend(adapter.getItem(position).getTypeCode(),
                                        adapter.getItem(position).getDisplayNumber());
                            }

                            @Override
                            public void onCancel() {
                                deleteDialog.dismiss();
                            }
                        }, true);
                        deleteDialog.show();
                    }
                }));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tranbank_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume shows loading, clears swipe and load-more state and reloads friends, so
        // returning from another screen shows current data; friendsObserver hides the spinner.
        showLoading();
        resetList();
        tranbankViewModel.loadFriends();
    }
}
