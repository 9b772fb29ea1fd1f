/*
 * Shows the paged list of messages held by the activity-scoped MessageCentreViewModel in a
 * RecyclerView with pull-to-refresh. onActivityCreated binds the views, subscribes to the view
 * model's state and message list, and wires an adapter over getMessages(). Pages are requested
 * through loadNextPage from onResume, from a swipe refresh and from the adapter's load-more
 * callback, and each list update triggers notifyDataSetChanged. Tapping a message row opens
 * MessageCentreDetailActivity with that Message as an extra.
 */
package com.ralrinix.fps.messagecentre;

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

import com.ralrinix.fps.LaunchActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.model.adapter.MessageAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.MessageCentreViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

import java.util.ArrayList;

/**
 * Class name: MessageCentreListFragment
 * Package: com.ralrinix.fps.messagecentre
 * Function: Message Centre List Fragments
 */
public class MessageCentreListFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLoadMoreListener {

    // Attributes
    private MessageCentreViewModel viewModel;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Instantiates a new Message centre list fragment.
     */
    public MessageCentreListFragment() {
        super();
    }

    /**
     * New Instance for Message centre list fragment.
     *
     * @return the message centre list fragment
     */
    public static MessageCentreListFragment newInstance() {
        // Takes no arguments; everything the fragment needs comes from the view model in
        // onActivityCreated.
        return new MessageCentreListFragment();
    }

    // Observe View Model used here
    private void observeViewModel() {
        //Observe api state
        final Observer<ApiResult> stateObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // The swipe refresh spinner serves as the loading indicator: START turns it on and
                // every other listed status turns it off. Failures go to the host as a response
                // error, a token-timeout notice or a no-network dialog; the last two are shown
                // only when the host is a BaseActivity.
                switch (apiResult.status) {
                    case START:
                        refreshLayout.setRefreshing(true);
                        return;
                    case SUCCESS:
                        refreshLayout.setRefreshing(false);
                        return;
                    case ERROR:
                    case FAIL:
                        refreshLayout.setRefreshing(false);
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        return;
                    case ACCESS_TOKEN_EXPIRE:
                        refreshLayout.setRefreshing(false);
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        return;
                    case NO_NETWORK:
                        refreshLayout.setRefreshing(false);
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        return;
                }
            }
        };

        final Observer<ArrayList<Message>> listObserver = new Observer<ArrayList<Message>>() {
            @Override
            public void onChanged(ArrayList<Message> messages) {
                // An empty page stops the adapter's load-more.
                if (messages.size() == 0) {
                    adapter.stopLoadMore();
                }
                // Redraws the whole list on every update, whether or not rows were added.
                adapter.notifyDataSetChanged();
            }
        };

        this.viewModel.getState().observe(this, stateObserver);
        this.viewModel.getMessageList().observe(this, listObserver);
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter sender, BaseRecyclerAdapter.ItemViewHolder holder, int
            position) {
        // Only rows of view type 1 from this fragment's own adapter open the detail screen, and
        // only when the view model holds messages. The position is used directly as the index into
        // getMessages.
        if (sender == adapter && holder.getViewType() == 1 && viewModel.getMessages().size() > 0) {
            Intent intent = new Intent(getActivity(), MessageCentreDetailActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, if a detail activity is already in the task, the
            // activities above it are cleared and that instance receives the intent through
            // onNewIntent instead of being recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // MessageCentreDetailActivity reads this Message back under the same messageCentre
            // key.
            intent.putExtra("messageCentre", viewModel.getMessages().get(position));
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore(BaseRecyclerAdapter sender) {
        // Called by the adapter when it wants more rows; the loaded page reaches the list
        // observer.
        this.viewModel.loadNextPage();
    }


    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // Views are looked up in the inflated fragment_message_centre layout, so this must run
        // after onCreateView.
        refreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A logged-out user is sent to LaunchActivity in a new task that clears the existing one.
        // Setup still continues in this call.
        if (!FpsUtils.isLoggedIn) {
            Intent intent = new Intent(getActivity(), LaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        }

        onFragmentReady();
        // The activity scope shares this view model with other fragments of the host activity.
        this.viewModel = ViewModelProviders.of(getActivity()).get(MessageCentreViewModel.class);
        this.viewModel.initLiveData();
        observeViewModel();

        // The adapter is built after the observers are registered. It is given the view model's
        // message list, which the refresh listener clears directly.
        adapter = new MessageAdapter(getActivity(), this.viewModel.getMessages());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        // This drawable replaces the default divider of DividerItemDecoration.
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter.setOnItemClickListener(this);
        adapter.setLoadMoreListener(this);
        // Load-more is allowed; the list observer stops it when a page comes back
        // empty.
        adapter.allowLoadMore();
        adapter.attachScrollListener(recyclerView);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Order matters: clear the list, allow load-more and reset the view model before
                // requesting the first page again.
                viewModel.getMessages().clear();
                adapter.allowLoadMore();
                viewModel.reset();
                adapter.notifyDataSetChanged();
                viewModel.loadNextPage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_centre, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts over from the first page: reset, redraw, re-enable load-more, then
        // request a page. This also runs when returning from the detail screen. viewModel and
        // adapter already exist because onActivityCreated runs before onResume.
        this.viewModel.reset();
        adapter.notifyDataSetChanged();
        adapter.allowLoadMore();
        this.viewModel.loadNextPage();
    }
}
