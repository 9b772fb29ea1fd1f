package com.ralrinix.fps.remit;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.EmqViewModel;

/**
 * Saved-receiver screen of EmqEditReceiverActivity: the receiver view of EmqNewReceiverFragment3
 * plus deleting the receiver. After a delete the remittance list opens again.
 */
public class EmqNewReceiverFragment2 extends EmqNewReceiverFragment3 {

    private String receiverId;
    private EmqViewModel viewModel;
    /**
     * Set while the delete request runs, so its SUCCESS is told apart from the payee load's.
     */
    private boolean deleting = false;

    public static EmqNewReceiverFragment2 newInstance() {
        return new EmqNewReceiverFragment2();
    }

    @Override
    public void setReceiverId(String receiverId) {
        super.setReceiverId(receiverId);
        this.receiverId = receiverId;
    }

    /**
     * Deletes the receiver on the server; errors are shown by the status handling of
     * EmqNewReceiverFragment3.
     */
    public void deleteReceiver() {
        if (receiverId == null || viewModel == null)
            return;
        deleting = true;
        viewModel.queryAccount(receiverId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same view model instance as the parent's, whose status holder was reset there.
        viewModel = ViewModelProviders.of(this).get(EmqViewModel.class);
        viewModel.getStatus().observe(this, new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                if (!deleting || result.status == ApiResult.ResultStatus.START)
                    return;
                deleting = false;
                if (result.status == ApiResult.ResultStatus.SUCCESS) {
                    // The receiver is gone: back to a fresh list, with the main screen below it.
                    Intent nextIntent1 = new Intent(getActivity(), MainActivity.class);
                    Intent nextIntent2 = new Intent(getActivity(), EmqListActivity.class);
                    nextIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivities(new Intent[]{nextIntent1, nextIntent2});
                    getActivity().finish();
                }
            }
        });
    }
}
