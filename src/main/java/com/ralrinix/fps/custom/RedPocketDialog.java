/*
 * Shows a full-screen red pocket holding a message; it animates in, plays a ribbon animation and
 * can then be tapped to close. onCreate, run by the first show, hides the ribbon, starts a
 * slide-down animation and creates the Handler. show then runs playOpenAnimation, which slides the
 * pocket up. When that ends, the ribbon is revealed and started, and tap-to-close is switched on
 * after a delay.
 */
package com.ralrinix.fps.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;

/**
 * This class will display a dialog with Red Pocket.
 */
public class RedPocketDialog extends Dialog
{
    // Red packet image on screen
    private ConstraintLayout pocketLayout;
    /**
     * Kept INVISIBLE from onCreate until the slide-up animation ends.
     */
    private ImageView ribbonView;
    // Message on red packet
    private TextView kungheiView;
    private String message;
    // Handler for delaying the click listener
    private Handler handler;
    /**
     * Gap in milliseconds between the end of the slide-up and the point when a tap on the pocket
     * dismisses the dialog.
     */
    private int delayMillis = 2000;

    public RedPocketDialog(Context context, String message)
    {
        super(context);
        this.message = message;
    }

    private void playOpenAnimation()
    {
        // The ribbon's drawable must be an AnimationDrawable for the cast below. The listener is
        // attached before startAnimation so the end callback is not missed.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);

        // Animation triggered when slide up is finished
        AnimationDrawable ribbonAnim = (AnimationDrawable) this.ribbonView.getDrawable();
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            private void onPocketClick(View view)
            {
                dismiss();
            }

            private void setPocketClick()
            {
                // Installed only after the delay, so taps before then leave the pocket open.
                pocketLayout.setOnClickListener(view -> onPocketClick(view));
            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                ribbonView.setVisibility(View.VISIBLE);
                ribbonAnim.start();

                // Set to listen for click after 2 seconds
                handler.postDelayed(() -> {
                    setPocketClick();
                }, delayMillis);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        this.pocketLayout.startAnimation(animation);
    }


    @Override
    public void dismiss()
    {
        super.dismiss();
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_red_pocket);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.kungheiView = findViewById(R.id.txtKunghei);
        this.ribbonView = findViewById(R.id.ribbon);
        this.ribbonView.setVisibility(View.INVISIBLE);
        this.pocketLayout = findViewById(R.id.layoutRefPocket);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        this.pocketLayout.startAnimation(animation);

        // Created on the thread running onCreate, normally the main thread, whose looper runs the
        // delayed click setup. It exists before the end callback needs it because show runs
        // onCreate before playOpenAnimation.
        this.handler = new Handler();

        this.kungheiView.setText(message);
    }

    @Override
    public void show()
    {
        super.show();
        playOpenAnimation();
    }
}
