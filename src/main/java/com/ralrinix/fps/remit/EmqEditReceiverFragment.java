/*
 * Edit screen for a saved remittance receiver, built on EmqSelectReceiverFragment and reusing its
 * loading and display. It re-enables the typed fields, relabels Next as save, and observes two
 * more results. The payee id from an update is returned to the calling activity. A successful
 * delete restarts the main screen with the remittance list on top.
 */
package com.ralrinix.fps.remit;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Country;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.LocaleUtils;

/**
 * Saved-receiver screen of EmqEditReceiverActivity: the receiver view of EmqSelectReceiverFragment
 * with the typed fields editable (country, bank, state and city stay), saving them, and deleting
 * the receiver. A save returns the receiver's id to the view; after a delete the remittance list
 * opens again.
 */
public class EmqEditReceiverFragment extends EmqSelectReceiverFragment {

    /**
     * Set while the delete request runs, so its SUCCESS is told apart from the payee load's.
     */
    private boolean deleting = false;

    public static EmqEditReceiverFragment newInstance() {
        return new EmqEditReceiverFragment();
    }

    /**
     * Deletes the receiver on the server; errors are shown by the status handling of
     * EmqSelectReceiverFragment.
     */
    public void deleteReceiver() {
        // Does nothing when no receiver id is set or when onActivityCreated has not yet created
        // the view model.
        if (receiverId == null || viewModel == null)
            return;
        deleting = true;
        viewModel.removePayee(receiverId);
    }

    /**
     * Next saves the edited receiver (update); the view's Next to the amount screen isn't offered
     * here.
     */
    @Override
    public void onClick(View v) {
        // Clicks other than Next are ignored, and so is Next before the payee has loaded.
        if (v != nextButton || receiver == null)
            return;
        // Philippine receivers send no ID number and take their address from the single address
        // field; all others send the ID number and the structured address line.
        boolean phl = Country.COUNTRY_PHL.equalsIgnoreCase(receiver.getCountry());
        // Country, city, state, bank id and bank name come unchanged from the loaded receiver;
        // only the typed fields come from the form. The current locale's region code is passed
        // first.
        receiver.updateFields(LocaleUtils.getRegionCode(getContext()), receiver.getCountry(), firstNameField.getText().toString(),
                lastNameField.getText().toString(), phl ? null : idNumberField.getText().toString(), mobileField.getText().toString(),
                (phl ? addressField : addressLineField).getText().toString(), receiver.getAddressCity(), receiver.getAddressState(),
                receiver.getEmqBankId(), receiver.getBankName(), accountField.getText().toString());
        // The result arrives on getPayeeIdData, and that observer below closes the screen.
        viewModel.updatePayee(receiver.getPayeeId(), receiver);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated has disabled every field, so only these seven become
        // editable again; country, bank, state and city stay disabled.
        for (EditText field : new EditText[]{firstNameField, lastNameField, idNumberField, mobileField, addressField, addressLineField, accountField})
            field.setEnabled(true);
        // Replaces the label that disableFields set in the superclass.
        nextButton.setText(R.string.emq_save);
        viewModel.getPayeeIdData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String id) {
                // Returns the saved receiver's id under the same key that the superclass's 7003
                // branch reads.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("EMQ_SELECT_RECEIVER_ID", id));
                getActivity().finish();
            }
        });
        viewModel.getStatus().observe(this, new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // The superclass observer also sees every status and handles the spinner and
                // errors. This one acts only while a delete is in progress, skips START, and
                // clears the flag on the first other status, so a failed delete leaves the screen
                // open.
                if (!deleting || result.status == ApiResult.ResultStatus.START)
                    return;
                deleting = false;
                if (result.status == ApiResult.ResultStatus.SUCCESS) {
                    // The receiver is gone: back to a fresh list, with the main screen below it.
                    Intent nextIntent1 = new Intent(getActivity(), MainActivity.class);
                    Intent nextIntent2 = new Intent(getActivity(), EmqListActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the current task, so neither this edit
                    // screen nor the old list stays behind.
                    nextIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivities(new Intent[]{nextIntent1, nextIntent2});
                    getActivity().finish();
                }
            }
        });
    }
}
