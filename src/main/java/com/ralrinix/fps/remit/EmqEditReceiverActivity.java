/*
 * Hosts the fragment that edits a receiver chosen by id, and offers a delete button. The id comes
 * from the "EMQ_SELECT_RECEIVER_ID" extra and is passed to the fragment before the fragment is
 * added. Pressing delete opens a non-cancelable confirmation dialog, and only its confirm action
 * calls deleteReceiver on the fragment. Both the toolbar and the delete button are found in
 * hideLoading, so onCreate must call it right after setContentView.
 */
package com.ralrinix.fps.remit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqEditReceiverActivity extends BaseActivity implements
        View.OnClickListener {

    private EmqEditReceiverFragment editFragment;
    private Toolbar toolbar;
    private ImageButton deleteButton;

    private String receiverId;

    @Override
    public void handleIntentExtras(Bundle b) {
        super.handleIntentExtras(b);

        // Extract the selected receiver id.
        if (b.containsKey("EMQ_SELECT_RECEIVER_ID")
                && b.get("EMQ_SELECT_RECEIVER_ID") != null) {
            // toString accepts an extra of any type, not only a string.
            this.receiverId = b.get("EMQ_SELECT_RECEIVER_ID")
                    .toString();
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        // Find views.
        this.toolbar = findViewById(R.id.toolbar);
        this.deleteButton = findViewById(R.id.btnReceiverDelete);
    }

    @Override
    public void onClick(View v) {
        if (v == this.deleteButton) {
            // editFragment is the instance created and added in onCreate, so confirming acts on
            // that fragment.
            MessageDialog f = new MessageDialog(
                    this,
                    this.getString(R.string.general_dialog_title),
                    this.getString(R.string.emq_dialog_confirm_delete),
                    "",
                    new MessageDialog.DialogActionListener() {
                        @Override
                        public void onConfirm() {
                            editFragment.deleteReceiver();
                        }

                        @Override
                        public void onCancel() {
                            // No Action needed.
                        }
                    }, true);
            // Disabling cancel makes the user answer the dialog, and choosing cancel leaves the
            // receiver untouched.
            f.setCancelable(false);
            f.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_edit_receiver);
        hideLoading();

        // Setting the toolbar.
        setSupportActionBar(this.toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initialize the fragment.
        this.editFragment = EmqEditReceiverFragment.newInstance();

        // Set the receiverId if any.
        if (this.receiverId != null) {
            this.editFragment.setReceiverId(this.receiverId);
        }

        // The receiver id must be set before this call so the fragment has it from the start.
        FragmentUtils.replaceFragment(this, this.editFragment,
                R.id.fragmentLayout);

        // add the click listener after everything is ready.
        this.deleteButton.setOnClickListener(this);

    }

}
