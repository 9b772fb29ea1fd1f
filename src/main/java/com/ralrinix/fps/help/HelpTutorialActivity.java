/*
 * Shows the tutorial: after setting its layout it places a HelpTutorialFragment in fragmentLayout,
 * and its hideLoading override only calls the base class.
 */
package com.ralrinix.fps.help;

import android.os.Bundle;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class HelpTutorialActivity extends BaseActivity {

    private HelpTutorialFragment tutorialFragment;

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tutorial);
        hideLoading();

        tutorialFragment = HelpTutorialFragment.newInstance();
        FragmentUtils.replaceFragment(this, tutorialFragment, R.id.fragmentLayout);
    }
}
