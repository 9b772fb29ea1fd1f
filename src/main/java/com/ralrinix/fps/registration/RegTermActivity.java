/*
 * Shows the registration terms screen in a RegTermFragment under a toolbar with the up arrow
 * enabled. On API 24 and above it also turns off StrictMode's death-on-file-URI-exposure setting
 * by calling it through reflection.
 */
package com.ralrinix.fps.registration;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.Toolbar;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

import java.lang.reflect.Method;

public class RegTermActivity extends BaseActivity {

    private Toolbar toolbar;

    private RegTermFragment termFragment;

    @Override
    public void hideLoading()
    {
        super.hideLoading();

        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        // Called for its toolbar lookup, which setSupportActionBar below needs.
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        termFragment = RegTermFragment.newInstance();
        FragmentUtils.replaceFragment(this, termFragment, R.id.fragmentLayout);

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is looked up by name at runtime. Any exception, including the method
                // not being found, is only printed, and the screen carries on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
