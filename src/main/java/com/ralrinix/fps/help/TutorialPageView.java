/*
 * One tutorial page. It inflates pageview_tutorial, connects the skip label and next button to the
 * listener and shows or hides each by flag. It then picks the tutorial image for its position and
 * the saved language, and adds the inflated view as its only child.
 */
package com.ralrinix.fps.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.CustomRelativeLayout;
import com.ralrinix.fps.utils.LocaleUtils;

public class TutorialPageView extends CustomRelativeLayout {

    /**
     * Implemented by the host to close the tutorial; both controls on a page call it.
     */
    public interface TutorialPageListener {
        void onFinish();
    }

    /**
     * position selects the image from 0 to 5, and any other value leaves the layout's image
     * unchanged. isShowSkip and isShowNext set the two controls' visibility independently.
     */
    public TutorialPageView (Context context, int position, final TutorialPageListener listener, boolean isShowSkip, boolean isShowNext) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the view is attached only by the addView at the end of the
        // constructor.
        View view = inflater.inflate(R.layout.pageview_tutorial, null);

        ImageView imgTutorial = view.findViewById(R.id.imgTutorial);

        TextView lblSkip = view.findViewById(R.id.lblSkip);
        // Skip and next both call onFinish, so either one ends the tutorial; they differ only in
        // which pages show them.
        lblSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinish();
            }
        });

        Button btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinish();
            }
        });

        // Visibility is set both ways, so the layout's default state does not matter.
        if (isShowSkip) {
            lblSkip.setVisibility(View.VISIBLE);
        } else {
            lblSkip.setVisibility(View.GONE);
        }

        if (isShowNext) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.GONE);
        }

        // Codes are matched ignoring case: en, tc and sc each pick their own image, and any other
        // code uses the English image. For example, a saved TC at position 2 selects tutorial3_tc.
        String language = LocaleUtils.getSavedLanguage(getContext());

        // Each case maps position n to tutorial image n+1 in the chosen language; for example,
        // position 5 with sc gives tutorial6_sc.
        switch (position) {
            case 0:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial1);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial1_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial1_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial1);
                }
                break;
            case 1:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial2);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial2_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial2_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial2);
                }
                break;
            case 2:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial3);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial3_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial3_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial3);
                }
                break;
            case 3:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial4);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial4_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial4_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial4);
                }
                break;
            case 4:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial5);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial5_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial5_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial5);
                }
                break;
            case 5:
                if (language.equalsIgnoreCase("en")) {
                    imgTutorial.setImageResource(R.drawable.tutorial6);
                } else if (language.equalsIgnoreCase("tc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial6_tc);
                } else if (language.equalsIgnoreCase("sc")) {
                    imgTutorial.setImageResource(R.drawable.tutorial6_sc);
                } else {
                    imgTutorial.setImageResource(R.drawable.tutorial6);
                }
                break;
        }

        // Adding the inflated tree as a child makes this layout the page that the pager displays.
        addView(view);
    }
}
