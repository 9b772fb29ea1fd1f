/*
 * Hosts a SurfaceView that fills this view, and starts the CameraSource on its surface once two
 * conditions hold: start() has asked for it and the surface has been created. Whichever of start,
 * surfaceCreated or onLayout sees both conditions last starts the camera through startIfReady. A
 * successful start clears the request, so later layouts do not start it again. stop keeps the
 * source so start can resume it; release frees the source and forgets it.
 */
package com.ralrinix.fps.custom.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of a CameraSource. The camera starts once both start() has been called and the
 * surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup
{
    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared only after a successful start, so a failed start is retried at the
     * next surface creation or layout.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                surfaceAvailable = true;
                try
                {
                    startIfReady();
                }
                catch (IOException e)
                {
                    // A failure here is only logged; the request stays set, so a later layout
                    // tries again.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Only the flag changes; the camera is stopped by stop or release, not here.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * Shows the given source, replacing and freeing one shown before.
     *
     * @throws IOException when the camera cannot be started
     */
    public void start(CameraSource source) throws IOException
    {
        // Passing the source already shown does not release it, so start can restart it after
        // stop.
        if (cameraSource != null && cameraSource != source)
        {
            cameraSource.release();
        }
        cameraSource = source;
        // start(null) releases the old source and leaves nothing to start.
        if (cameraSource != null)
        {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop()
    {
        if (cameraSource != null)
        {
            cameraSource.stop();
        }
    }

    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException
    {
        if (startRequested && surfaceAvailable && cameraSource != null)
        {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured to exactly this view's size.
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Every child fills the view; the preview is stretched to it.
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).layout(0, 0, width, height);
        }

        try
        {
            startIfReady();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
