/*
 * Shows the result of a payment by passing the transaction id and resource id from the launching
 * intent to a PaymentStatusFragment. Both the back key and the toolbar home item restart the app
 * at MainActivity in a cleared task and finish this screen, so the user cannot go back into the
 * flow that led here.
 */
package com.ralrinix.fps.remit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EmqStatusActivity extends BaseActivity {

    private PaymentStatusFragment resultFragment;
    private Toolbar toolbar;
    /**
     * Both ids stay empty strings when the intent lacks their keys.
     */
    private String trxId = "", resourceId = "";

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        if (extras.containsKey("PIN_LOGIN_CONFIRM_TRXID_KEY")) {
            trxId = extras.getString("PIN_LOGIN_CONFIRM_TRXID_KEY");
        }

        if (extras.containsKey("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY")) {
            resourceId = extras.getString("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY");
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emq_success);
        // Binds the toolbar; this must come after setContentView and before setSupportActionBar,
        // or setSupportActionBar would receive null.
        hideLoading();
        setSupportActionBar(toolbar);
        // No up arrow, title or home icon is shown, so leaving the screen goes through the back
        // key handler.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // A restored activity keeps its restored fragment, so the payment is not submitted again.
        if (savedInstanceState != null)
            return;
        resultFragment = PaymentStatusFragment.newInstance();
        resultFragment.setTransactionId(trxId);
        resultFragment.setReference(resourceId);
        FragmentUtils.replaceFragment(this, resultFragment, R.id.fragmentLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 acts only on the first key-down of a press, so holding back does not
        // start MainActivity over and over. Returning true consumes the event so the default back
        // handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent nextIntent = new Intent(this, MainActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(nextIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the home item the same way as the back key: the task is cleared with
        // MainActivity as its new root.
        if (id == android.R.id.home) {
            Intent nextIntent = new Intent(this, MainActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(nextIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
