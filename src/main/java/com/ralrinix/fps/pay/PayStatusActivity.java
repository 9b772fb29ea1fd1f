/*
 * Shows the outcome of a payment after PIN confirmation. It reads a transaction id, a resource id
 * and an optional title resource from extras, and passes the two ids to a PayStatusFragment. The
 * hardware back key and the toolbar home item both leave by starting MainActivity in a cleared
 * task, so no payment screens remain behind it.
 */
package com.ralrinix.fps.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class PayStatusActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleLabel;

    /**
     * The ids default to empty strings and the title to 0, which is never a valid resource id, so
     * missing extras leave these values in place.
     */
    private String trxId = "";
    private String resourceId = "";
    private int titleRes = 0;

    private PayStatusFragment statusFragment;

    @Override
    public void handleIntentExtras(Bundle bundle) {

        super.handleIntentExtras(bundle);

        // Keys are checked only for presence. A key whose value is null or not a String sets the
        // field to null through getString.
        if (bundle.containsKey("PIN_LOGIN_CONFIRM_TRXID_KEY")) {
            trxId = bundle.getString("PIN_LOGIN_CONFIRM_TRXID_KEY");
        }

        if (bundle.containsKey("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY")) {
            resourceId = bundle.getString("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY");
        }

        if (bundle.containsKey("PIN_LOIGN_SET_TITLE")) {
            titleRes = bundle.getInt("PIN_LOIGN_SET_TITLE");
        }
    }

    @Override
    public void hideLoading() {

        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        titleLabel = findViewById(R.id.lblToolbarTitle);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_success);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // A fragment the system restored is reused and given its ids again (see PayDetailActivity).
        statusFragment = savedInstanceState == null ? PayStatusFragment.newInstance()
                : (PayStatusFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        statusFragment.setOrderId(trxId);
        statusFragment.setReference(resourceId);

        FragmentUtils.replaceFragment(this, statusFragment, R.id.fragmentLayout);

        // A title is set only when the extra supplied a non-zero id; otherwise the layout's title
        // text stays.
        if (titleRes != 0){
            titleLabel.setText(titleRes);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled here. Repeats, with a count above 0, and
        // other keys go to the default handling. NEW_TASK with CLEAR_TASK starts MainActivity as
        // the root of a fresh task and discards the payment screens, and finish() ends this one.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent(PayStatusActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {

                Intent intent = new Intent(PayStatusActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
