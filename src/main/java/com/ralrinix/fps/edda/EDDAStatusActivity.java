/*
 * Shows the outcome of a request through a PayStatusFragment, set up with a transaction id, a
 * resource id and a request type read from the intent extras. The toolbar shows no up arrow or
 * title. Both the back key and the home item clear the task and start MainActivity in a new one,
 * so the user cannot step back into the flow that led here.
 */
package com.ralrinix.fps.edda;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class EDDAStatusActivity extends BaseActivity {

    private Toolbar toolbar;
    private PayStatusFragment statusFragment;
    /**
     * These are the defaults used when the matching extra is absent, and the fragment receives
     * them unchanged.
     */
    private String resourceId = "";
    private String trxId = "";
    private int confirmChecker = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edda_success);
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        statusFragment = PayStatusFragment.newInstance();
        statusFragment.setTrxId(trxId);
        statusFragment.setResourceId(resourceId);
        statusFragment.setRequestType(confirmChecker);
        FragmentUtils.replaceFragment(EDDAStatusActivity.this, statusFragment, R.id.fragmentLayout);
    }

    @Override
    public void handleIntentExtras(Bundle bundle) {
        super.handleIntentExtras(bundle);
        // Requires a non-null bundle. Each key is checked separately, so any absent key keeps its
        // default.
        if (bundle.containsKey("PIN_LOGIN_CONFIRM_TRXID_KEY")) {
            trxId = bundle.getString("PIN_LOGIN_CONFIRM_TRXID_KEY");
        }

        if (bundle.containsKey("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY")) {
            resourceId = bundle.getString("PIN_LOGIN_CONFIRM_RESOURCE_ID_KEY");
        }

        if (bundle.containsKey("PIN_EDDA_CONFIRM_CHECKER")) {
            confirmChecker = bundle.getInt("PIN_EDDA_CONFIRM_CHECKER");
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 reacts only to the first press, not to auto-repeat while the key is
        // held.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the current task before
            // MainActivity starts. finish then ends this instance as well.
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
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
