/*
 * Shows one message's date, subject and content. newInstance stores the Message given by the host
 * activity. onActivityCreated binds the three labels, fetches the activity-scoped
 * MessageCentreViewModel, initialises its live data and subscribes two observers. onResume then
 * asks the view model to load that message by id. The state observer toggles the loading indicator
 * and hands failures to the host BaseActivity, while the message observer writes the loaded fields
 * into the labels.
 */
package com.ralrinix.fps.messagecentre;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrinix.fps.LaunchActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.MessageCentreViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;

/**
 * Class name: MessageCentreDetailFragment
 * Package: com.ralrinix.fps.messagecentre
 * Function: Message Centre Detail Fragments
 */
public class MessageCentreDetailFragment extends BaseFragment {

    // Attributes
    private MessageCentreViewModel viewModel;
    private Message messageCentre;
    private TextView messageLabel;
    private TextView dateLabel;
    private TextView titleLabel;

    /**
     * Instantiates a new Message centre detail fragment.
     */
    public MessageCentreDetailFragment() {
        super();
    }

    /**
     * New Instance for Message centre message detail fragment.
     *
     * @param message the message centre
     * @return the message centre detail fragment
     */
    public static MessageCentreDetailFragment newInstance(Message message) {
        MessageCentreDetailFragment fragment = new MessageCentreDetailFragment();
        // onResume later reads the message id from this field.
        fragment.setMessageCentre(message);
        return fragment;
    }

    // Observe View Model used here
    private void observeViewModel() {
        //Observe api state
        final Observer<ApiResult> stateObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows the loading indicator and every other listed status hides it. ERROR
                // and FAIL share a branch that shows the response error on the host activity. An
                // expired token or a missing network opens the matching dialog, but only when the
                // host is a BaseActivity.
                switch (apiResult.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                        hideLoading();
                        return;
                    case ERROR:
                    case FAIL:
                        hideLoading();
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        return;
                    case ACCESS_TOKEN_EXPIRE:
                        hideLoading();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        return;
                    case NO_NETWORK:
                        hideLoading();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        return;
                }
            }
        };

        //Observe data
        final Observer<Message> detailObserver = new Observer<Message>() {
            @Override
            public void onChanged(Message message) {
                // Fields come from the Message delivered by getSingleMessage, and the creation
                // time passes through FpsUtils.formatDateTime before display.
                dateLabel.setText(FpsUtils.formatDateTime(message.getCreateTime()));
                messageLabel.setText(message.getContent());
                titleLabel.setText(message.getSubject());
            }
        };

        // Both observers are tied to this fragment's lifecycle. Updates arrive only while it is
        // started and stop once it is destroyed.
        this.viewModel.getState().observe(this, stateObserver);
        this.viewModel.getSingleMessage().observe(this, detailObserver);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // getView is non-null here because onActivityCreated, which calls this method, runs after
        // onCreateView has returned the inflated layout.
        dateLabel = getView().findViewById(R.id.lblDate);
        messageLabel = getView().findViewById(R.id.lblMessage);
        titleLabel = getView().findViewById(R.id.lblMessageTitle);
    }

    /**
     * Sets message centre.
     *
     * @param messageCentre the message centre
     */
    public void setMessageCentre(Message messageCentre) {
        this.messageCentre = messageCentre;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A logged-out user is sent to LaunchActivity in a new task that clears the existing one.
        // The setup below still runs in this call.
        if (!FpsUtils.isLoggedIn) {
            Intent intent = new Intent(getActivity(), LaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        }

        onFragmentReady();
        // Scoping to the activity means this fragment shares one view model instance with any
        // other fragment of the same activity.
        this.viewModel = ViewModelProviders.of(getActivity()).get(MessageCentreViewModel.class);
        // initLiveData runs before observeViewModel subscribes to getState and getSingleMessage.
        this.viewModel.initLiveData();
        observeViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_centre_detail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onActivityCreated, so viewModel is already set. The message is reloaded
        // by id each time the fragment resumes, and the results arrive through the observers.
        this.viewModel.loadMessage(this.messageCentre.getMessageId());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
