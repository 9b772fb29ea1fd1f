/*
 * Drives one android.hardware.Camera. Builder fixes the facing, frame rate, focus mode and
 * detector; start opens and configures the camera and begins the preview; stop and release undo
 * it. Preview frames arrive in a single reused NV21 buffer. handleFrame passes each frame to a
 * one-thread executor, which wraps it in a Frame for the detector and then hands the buffer back,
 * so the camera never fills a buffer that is still being read. All camera state is guarded by
 * cameraLock, and the frame task checks under that lock that its camera is still current.
 */
package com.ralrinix.fps.custom.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera preview and hands each preview frame to a detector. Unlike the Play Services
 * camera source it can set a focus mode and trigger an autofocus.
 */
@SuppressWarnings("deprecation")
public class CameraSource
{
    private static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // Preview size asked for; the supported size closest to it is used.
    private static final int PREFERRED_WIDTH = 1280;
    private static final int PREFERRED_HEIGHT = 720;

    /**
     * Guards camera, previewSize, frameExecutor and detector across the caller's thread, the
     * camera's preview callback and the frame executor.
     */
    private final Object cameraLock = new Object();

    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private float requestedFps = 30.0f;
    private String focusMode = null;

    private Camera camera;
    /**
     * Set by configure to the size actually requested from the camera; frames are decoded with
     * these dimensions.
     */
    private Camera.Size previewSize;
    private ExecutorService frameExecutor;

    private CameraSource()
    {
    }

    /**
     * Opens the camera and starts the preview on the given surface. Does nothing when already
     * started.
     *
     * @throws IOException when no camera of the requested facing can be opened or the surface
     * cannot take the preview
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
    {
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                return this;
            }

            Camera opened = openCamera();
            try
            {
                configure(opened);
                opened.setPreviewDisplay(surfaceHolder);
            }
            catch (IOException | RuntimeException e)
            {
                // The opened camera is released on any failure so a later start can open it again;
                // runtime errors are wrapped so callers see only IOException.
                opened.release();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

            // The field is set only after configuration succeeds, so camera != null means a
            // configured camera with a preview surface.
            camera = opened;
            frameExecutor = Executors.newSingleThreadExecutor();

            // One buffer: a frame that arrives while the previous one is still being detected is
            // dropped.
            int bufferSize = previewSize.width * previewSize.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            // Example: for 1280 x 720 NV21 at 12 bits per pixel this is 1280 * 720 * 12 / 8 + 1 =
            // 1,382,401 bytes.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
            {
                @Override
                public void onPreviewFrame(byte[] data, Camera source)
                {
                    handleFrame(data, source);
                }
            });
            // The preview starts last, once the buffer and callback are in place, so the first
            // frame already has somewhere to go.
            camera.startPreview();
        }
        return this;
    }

    /**
     * Stops the preview and frees the camera. It can be started again.
     */
    public void stop()
    {
        synchronized (cameraLock)
        {
            if (frameExecutor != null)
            {
                // Shutting the executor down first drops queued frames and interrupts a running
                // one. That frame's finally block waits for this lock and then finds camera null,
                // so no buffer goes back to a released camera.
                frameExecutor.shutdownNow();
                frameExecutor = null;
            }
            if (camera != null)
            {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try
                {
                    camera.setPreviewDisplay(null);
                }
                catch (Exception e)
                {
                    // the surface may already be gone
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera for good. The detector belongs to the caller and is not released here.
     */
    public void release()
    {
        synchronized (cameraLock)
        {
            stop();
            // Without a detector, a later start would run the preview but skip every frame, since
            // only the builder sets one.
            detector = null;
        }
    }

    /**
     * Starts one autofocus; the callback receives whether it succeeded. Without a running camera
     * nothing happens.
     */
    public void autoFocus(final AutoFocusCallback callback)
    {
        synchronized (cameraLock)
        {
            if (camera == null)
            {
                return;
            }
            try
            {
                camera.autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean success, Camera source)
                    {
                        if (callback != null)
                        {
                            callback.onAutoFocus(success);
                        }
                    }
                });
            }
            catch (RuntimeException e)
            {
                // autofocus is refused while the preview is not running
                if (callback != null)
                {
                    callback.onAutoFocus(false);
                }
            }
        }
    }

    /**
     * Runs for every filled buffer and only queues work, so the camera callback returns quickly
     * and detection runs on the executor.
     */
    private void handleFrame(final byte[] data, final Camera source)
    {
        final Detector<?> frameDetector;
        final Camera.Size size;
        synchronized (cameraLock)
        {
            // A frame from a camera that was stopped or replaced is ignored, and its buffer is not
            // returned.
            if (source != camera || frameExecutor == null)
            {
                return;
            }
            // Detector and size are read under the lock so the task uses the values current when
            // the frame came in.
            frameDetector = detector;
            size = previewSize;
            frameExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (frameDetector != null)
                        {
                            // ByteBuffer.wrap does not copy, so the frame reads the camera's own
                            // buffer; that is why the buffer goes back only after receiveFrame
                            // returns.
                            Frame frame = new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                                    .build();
                            frameDetector.receiveFrame(frame);
                        }
                    }
                    catch (RuntimeException e)
                    {
                        // a bad frame is skipped
                    }
                    finally
                    {
                        synchronized (cameraLock)
                        {
                            // Give the buffer back only to the camera that filled it.
                            if (source == camera)
                            {
                                camera.addCallbackBuffer(data);
                            }
                        }
                    }
                }
            });
        }
    }

    private Camera openCamera() throws IOException
    {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the requested facing is used; later ones with the same facing are
        // never tried.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
            {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1)
        {
            throw new IOException("No camera with facing " + facing);
        }
        try
        {
            Camera opened = Camera.open(cameraId);
            if (opened == null)
            {
                throw new IOException("Camera " + cameraId + " could not be opened");
            }
            return opened;
        }
        catch (RuntimeException e)
        {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable; it
            // becomes an IOException like every other open failure.
            throw new IOException(e);
        }
    }

    private void configure(Camera target)
    {
        Camera.Parameters parameters = target.getParameters();

        previewSize = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null)
        {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                // The score is the sum of the width and height differences. Against 1280 x 720,
                // 1920 x 1080 scores 1000 and 640 x 480 scores 880, so 640 x 480 wins unless 1280
                // x 720 itself, scoring 0, is offered.
                int diff = Math.abs(size.width - PREFERRED_WIDTH) + Math.abs(size.height - PREFERRED_HEIGHT);
                if (diff < bestDiff)
                {
                    bestDiff = diff;
                    previewSize = size;
                }
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The frame rate range closest to the requested rate (ranges are in fps * 1000).
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty())
        {
            // Example: 30 fps becomes 30000; the range 15000-30000 scores 15000 and 30000-30000
            // scores 0, so a fixed 30 fps range is chosen when offered.
            int wanted = (int) (requestedFps * 1000.0f);
            int[] best = null;
            int bestDiff = Integer.MAX_VALUE;
            for (int[] range : ranges)
            {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff)
                {
                    bestDiff = diff;
                    best = range;
                }
            }
            parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // A focus mode the camera does not offer is left unset.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode))
        {
            parameters.setFocusMode(focusMode);
        }

        // All parameters go to the camera in one call; a value it rejects throws, and start then
        // releases the camera.
        target.setParameters(parameters);
    }

    public interface AutoFocusCallback
    {
        void onAutoFocus(boolean success);
    }

    public static class Builder
    {
        /**
         * build returns this same instance, so setters called after build still change it; they
         * take effect at the next start, when openCamera and configure read them.
         */
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null)
            {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.detector = detector;
        }

        /**
         * @param facing CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1)
         */
        public Builder setFacing(int facing)
        {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
            {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps)
        {
            if (fps <= 0)
            {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * @param mode one of the Camera.Parameters FOCUS_MODE_* values
         */
        public Builder setFocusMode(String mode)
        {
            // Not checked here; configure ignores a mode the camera does not support.
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build()
        {
            return cameraSource;
        }
    }
}
