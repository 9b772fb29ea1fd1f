/*
 * Shows the registration success screen in a RegSuccessFragment and passes on any reg type
 * received in the intent. When that type is PROFILE_REG_TYPE_RESET, it switches the toolbar title
 * to the amendment string. The toolbar home item and Back both start MainActivity with CLEAR_TOP
 * and SINGLE_TOP instead of simply closing, so the screens above an existing MainActivity are
 * removed.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class RegSuccessActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleLabel;
    private RegSuccessFragment successFragment;

    /**
     * Empty unless handleIntentExtras found a non-null PROFILE_REG_TYPE before onCreate reads it.
     */
    private String regType = "";

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        if (extras.containsKey("PROFILE_REG_TYPE") && extras.get("PROFILE_REG_TYPE") != null)
            regType = extras.getString("PROFILE_REG_TYPE");
    }

    @Override
    public void hideLoading()
    {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
        titleLabel = findViewById(R.id.lblToolbarTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        // Called for its toolbar and title lookups, which setSupportActionBar and setText below
        // need.
        hideLoading();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        successFragment = RegSuccessFragment.newInstance();
        // An empty type keeps the layout's title and sets no type on the fragment. The comparison
        // ignores case, so "profile_reg_type_reset" also switches the title.
        if (!TextUtils.isEmpty(regType)) {
            if (regType.equalsIgnoreCase("PROFILE_REG_TYPE_RESET")) {
                titleLabel.setText(R.string.profile_reg_amend);
            }

            successFragment.setRegType(regType);
        }

        FragmentUtils.replaceFragment(this, successFragment, R.id.fragmentLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:

                Intent intent = new Intent(RegSuccessActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, delivering
                // this intent to it, and finishes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a Back press is handled; auto-repeats, whose count is above
        // 0, fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Intent intent = new Intent(RegSuccessActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            return true;

        }

        return super.onKeyDown(keyCode, event);
    }
}
