/*
 * Shows a registration failure screen. It places a RegFailFragment in the layout and hands it the
 * error message read from the intent extras, falling back to an empty message when none is given.
 */
package com.ralrinix.fps.registration;

import android.os.Bundle;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class RegFailActivity extends BaseActivity {

    private RegFailFragment failFragment;

    /**
     * Stays empty when REG_ERROR_MSG_KEY is missing or null, so the fragment then gets an empty
     * string.
     */
    private String errorMessage = "";
    private String regType = "";

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        if (extras.containsKey("REG_ERROR_MSG_KEY") && extras.get("REG_ERROR_MSG_KEY") != null)
            errorMessage = extras.getString("REG_ERROR_MSG_KEY");

        if (extras.containsKey("PROFILE_REG_TYPE") && extras.get("PROFILE_REG_TYPE") != null)
            regType = extras.getString("PROFILE_REG_TYPE");
    }

    @Override
    public void hideLoading()
    {
        super.hideLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_fail);

        hideLoading();

        failFragment = RegFailFragment.newInstance();
        // The message comes from the field, so it is non-empty only if handleIntentExtras ran
        // before onCreate got here.
        failFragment.setMessage(errorMessage);
        FragmentUtils.replaceFragment(this, failFragment, R.id.fragmentLayout);
    }
}
