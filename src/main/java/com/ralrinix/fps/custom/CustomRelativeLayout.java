/*
 * A RelativeLayout adding no behavior, with only a Context constructor for creation in code.
 */
package com.ralrinix.fps.custom;

import android.content.Context;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout
{
    public CustomRelativeLayout(Context context)
    {
        super(context);
    }
}
