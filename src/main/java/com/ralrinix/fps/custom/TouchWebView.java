/*
 * Extends WebView to tell one ScrollEndListener about two moments: when a page finishes loading,
 * and the first time that page can no longer scroll down. Three triggers, load finish, scroll
 * changes and redraws, all lead into checkScrollEnd. The pageLoaded and endReported flags keep the
 * end report to one per page.
 */
package com.ralrinix.fps.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the terms pages. It keeps navigation inside itself and tells a ScrollEndListener
 * when the page has finished loading and when its bottom has been reached.
 */
public class TouchWebView extends WebView
{
    private ScrollEndListener listener;

    /**
     * Set when a page finishes loading and cleared on every new load.
     */
    private boolean pageLoaded = false;

    /**
     * Keeps onScrolledToEnd to one call per loaded page.
     */
    private boolean endReported = false;

    public TouchWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // With this client set, links load inside this view; a client set later by a caller
        // replaces it, and both reports with it.
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                pageLoaded = true;
                if (listener != null)
                {
                    listener.onPageLoaded();
                }
                // A page shorter than the view is already at its end.
                checkScrollEnd();
            }
        });
    }

    public void setListener(ScrollEndListener listener)
    {
        // May be set before or after loading; a listener set after the end was reported is not
        // told again.
        this.listener = listener;
    }

    @Override
    public void loadUrl(String url)
    {
        // Resetting both flags before loading lets the next page report its end once more, and
        // keeps scrolls of the old page from counting.
        pageLoaded = false;
        endReported = false;
        super.loadUrl(url);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        checkScrollEnd();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The content height is known only once the page has been laid out, which can be after
        // onPageFinished.
        if (pageLoaded && !endReported)
        {
            checkScrollEnd();
        }
    }

    /**
     * The end is reached when the loaded page has content and cannot scroll further down.
     */
    private void checkScrollEnd()
    {
        if (!pageLoaded || endReported || getContentHeight() <= 0)
        {
            return;
        }
        // canScrollVertically(1) is false at the bottom, and also for a page that fits inside the
        // view.
        if (!canScrollVertically(1))
        {
            endReported = true;
            if (listener != null)
            {
                listener.onScrolledToEnd();
            }
        }
    }

    /**
     * Both callbacks have empty defaults, so a screen implements only the one it waits for.
     */
    public interface ScrollEndListener
    {
        /**
         * The page has finished loading.
         */
        default void onPageLoaded()
        {
        }

        /**
         * The page has been shown down to its last line.
         */
        default void onScrolledToEnd()
        {
        }
    }
}
