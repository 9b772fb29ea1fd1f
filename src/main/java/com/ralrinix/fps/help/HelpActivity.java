/*
 * Hosts one help screen chosen by an int menu key from the launching intent's extras.
 * handleIntentExtras stores the key, then onCreate sets up the toolbar and calls showMenu.
 * showMenu sets the toolbar title and swaps a HelpListFragment or HelpFragment into
 * fragmentLayout. HelpListFragment relaunches this activity with other keys to open nested
 * screens.
 */
package com.ralrinix.fps.help;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FragmentUtils;

import java.lang.reflect.Method;

public class HelpActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleLabel;

    /**
     * Is 0 when the extra is missing, which opens the top-level help list.
     */
    private int menuKey = 0;

    private void showMenu(int menuKey) {
        BaseFragment fragment = null;

        // Keys 1 and 2 open lists of that menu type. Keys 3 to 6 open a HelpFragment of the same
        // type under the matching title, and any other key falls back to list type 0. For example,
        // key 4 shows the privacy statement title over HelpFragment type 4.
        switch (menuKey) {
            case 1:
                titleLabel.setText(R.string.help);
                fragment = HelpListFragment.newInstance();
                ((HelpListFragment)fragment).setMenuType(1);
                break;
            case 2:
                titleLabel.setText(R.string.help);
                fragment = HelpListFragment.newInstance();
                ((HelpListFragment)fragment).setMenuType(2);
                break;
            case 3:
                titleLabel.setText(R.string.reg_term_condition);
                fragment = HelpFragment.newInstance();
                ((HelpFragment)fragment).setType(3);
                break;
            case 4:
                titleLabel.setText(R.string.help_privacy_statement);
                fragment = HelpFragment.newInstance();
                ((HelpFragment)fragment).setType(4);
                break;
            case 5:
                titleLabel.setText(R.string.help_usage_tips);
                fragment = HelpFragment.newInstance();
                ((HelpFragment)fragment).setType(5);
                break;
            case 6:
                titleLabel.setText(R.string.help_security_tips);
                fragment = HelpFragment.newInstance();
                ((HelpFragment)fragment).setType(6);
                break;
            default:
                titleLabel.setText(R.string.help);
                fragment = HelpListFragment.newInstance();
                ((HelpListFragment)fragment).setMenuType(0);
                break;
        }

        if (fragment != null) {
            FragmentUtils.replaceFragment(this, fragment, R.id.fragmentLayout);
        }
    }

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);
        menuKey = extras.getInt("HELP_MENU_KEY", 0);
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
        setContentView(R.layout.activity_help);
        // Binds toolbar and titleLabel through the override above, so it must follow
        // setContentView and come before setSupportActionBar and showMenu, which use them.
        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        showMenu(menuKey);

        // Allow file:// URIs to be passed to other apps on API 24+
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is looked up by reflection because it is not part of the public SDK.
                // If the lookup or the call fails, the stack trace is printed and the screen
                // carries on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
