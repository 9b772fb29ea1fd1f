/*
 * Shows a full-screen dialog on a transparent background, with a title, a gift name and an
 * animated image, and closes when the layout is tapped. onCreate, which the first show runs, finds
 * the views and fills in the texts. show then starts the frame animation and installs the close
 * handler, so both rely on onCreate having run first.
 */
package com.ralrinix.fps.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;

public class DiamondDialog extends Dialog
{
    private ConstraintLayout layout;
    private ImageView diamondImage;
    private TextView titleView;
    private TextView giftNameView;
    private String title;
    private String giftName;

    public DiamondDialog(Context context, String title, String giftName)
    {
        super(context);
        this.title = title;
        this.giftName = giftName;
    }

    private void startDiamondAnimation()
    {
        // The ribbon view's drawable must be an AnimationDrawable, otherwise this cast throws.
        AnimationDrawable ribbonAnim = (AnimationDrawable) this.diamondImage.getDrawable();
        ribbonAnim.start();

        this.layout.setOnClickListener(view -> onClose(view));
    }

    private void onClose(View view)
    {
        dismiss();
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
        setContentView(R.layout.dialog_diamond);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.layout = findViewById(R.id.layoutRefDiamond);
        this.diamondImage = findViewById(R.id.ribbon);
        this.titleView = findViewById(R.id.txtDiamondTitle);
        this.giftNameView = findViewById(R.id.txtGiftName);

        // A null or empty value leaves the text defined in the layout.
        if (!TextUtils.isEmpty(title))
        {
            this.titleView.setText(title);
        }

        if (!TextUtils.isEmpty(giftName))
        {
            this.giftNameView.setText(giftName);
        }
    }

    @Override
    public void show()
    {
        super.show();
        startDiamondAnimation();
    }
}
