package com.ralrinix.fps.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This is custom ViewPager with locked swiping.
 * <p>
 *     While locked, touch events are neither intercepted nor handled, so the user can't swipe
 *     between pages.
 * </p>
 */
public class CustomViewPager extends ViewPager
{
    /**
     * No setter exists, so this stays true and swiping stays disabled.
     */
    private boolean locked = true;

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Disable the swipe feature while locked
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (locked)
        {
            // Not intercepting leaves touches to the child views instead of starting a page drag.
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * While locked, touches that no child takes do not drag the pages either.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return !locked && super.onTouchEvent(event);
    }
}
