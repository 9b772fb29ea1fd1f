/*
 * Shows a message dialog at 90% of the screen width, with a title, an optional message, an
 * optional reference line, a confirm button and an optional cancel button. The constructors and
 * setters only store values. onCreate, run on the first show, copies them into the views, so
 * setters called after that have no visible effect. Pressing a button calls the matching
 * DialogActionListener method and then always dismisses. The short constructor supplies default
 * title and button texts and a listener that only dismisses.
 */
package com.ralrinix.fps.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralrinix.fps.R;

public class MessageDialog extends Dialog implements View.OnClickListener
{
    private String title;
    private String message;
    private String reference;
    private Button confirmButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView messageView;
    private TextView referenceView;
    private Activity activity;
    private boolean showCancel;
    private String confirmText;
    private String cancelText;
    private DialogActionListener actionListener;

    /**
     * Leaves confirmText and cancelText null, so the buttons keep the labels from the layout.
     */
    public MessageDialog(Activity activity, String title, String message, String reference, DialogActionListener action, boolean showCancel)
    {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.reference = reference;
        this.actionListener = action;
        this.showCancel = showCancel;
    }

    public MessageDialog(Activity activity, String title, String message, String reference, DialogActionListener action, boolean showCancel, String confirmText, String cancelText)
    {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.reference = reference;
        this.actionListener = action;
        this.showCancel = showCancel;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    /**
     * Hides the cancel button and sets an empty reference, so the reference line is hidden too.
     */
    public MessageDialog(Activity activity, String message)
    {
        super(activity);
        this.activity = activity;
        this.title = activity.getString(R.string.general_dialog_title);
        this.message = message;
        this.reference = "";

        this.actionListener = new DialogActionListener()
        {
            @Override
            public void onConfirm()
            {
                dismiss();
            }

            @Override
            public void onCancel()
            {
                dismiss();
            }
        };

        this.showCancel = false;
        this.confirmText = activity.getString(R.string.general_confirm);
        this.cancelText = activity.getString(R.string.general_cancel);
    }

    /**
     * Width comes from the activity's display: with percentage 90 on a 1080-pixel-wide screen, the
     * dialog is 1080 * 90 / 100 = 972 pixels, and integer division drops any fraction.
     */
    private void setWidthPercent(int percentage)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (width * percentage) / 100;
        getWindow().setAttributes(layoutParams);
    }

    public void setConfirmText(String confirmText)
    {
        this.confirmText = confirmText;
    }

    public void setShowCancel(boolean showCancel)
    {
        this.showCancel = showCancel;
    }

    public void setCancelText(String cancelText)
    {
        this.cancelText = cancelText;
    }

    /**
     * Any other clicked view skips the listener but still dismisses. For the two buttons the
     * listener is called without a null check.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_cancel:
            {
                this.actionListener.onCancel();
                break;
            }
            case R.id.btn_confirm:
            {
                this.actionListener.onConfirm();
                break;
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidthPercent(90);
        // Outside taps don't close the dialog. The back key can still cancel it, which dismisses
        // without calling the listener.
        setCanceledOnTouchOutside(false);

        this.confirmButton = findViewById(R.id.btn_confirm);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this);

        this.titleView = findViewById(R.id.lblPayErrorTitle);
        this.messageView = findViewById(R.id.lblMessage);
        this.referenceView = findViewById(R.id.lblRef);

        this.titleView.setText(this.title);

        // message must not be null, since isEmpty is called on it; an empty message hides the
        // message line.
        if (this.message.isEmpty())
        {
            this.messageView.setVisibility(View.GONE);
        }

        this.messageView.setText(this.message);
        this.referenceView.setText(this.reference);

        if (!this.showCancel)
        {
            this.cancelButton.setVisibility(View.GONE);
        }

        // A null or empty reference hides the reference line.
        if (this.reference == null || this.reference.equalsIgnoreCase(""))
        {
            this.referenceView.setVisibility(View.GONE);
        }

        if (this.confirmText != null)
        {
            this.confirmButton.setText(this.confirmText);
        }

        if (this.cancelText != null)
        {
            this.cancelButton.setText(this.cancelText);
        }
    }

    public interface DialogActionListener
    {
        void onConfirm();
        void onCancel();
    }
}
