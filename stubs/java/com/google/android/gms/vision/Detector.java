package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for play-services-vision's Detector (not served by the build's registries). A detector
 * finds items in a Frame; receiveFrame passes what it found to the Processor. Only the members the
 * app uses.
 */
public abstract class Detector<T> {

    private final Object processorLock = new Object();
    private Processor<T> processor;

    /**
     * Finds the items in one frame, keyed by an id.
     */
    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Runs detection on the frame and hands the result to the processor, if one is set.
     */
    public void receiveFrame(Frame frame) {
        synchronized (processorLock) {
            // With no processor set, this stub returns without detecting, while
            // play-services-vision throws an IllegalStateException asking for setProcessor first.
            if (processor == null) {
                return;
            }
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            this.processor = processor;
        }
    }

    /**
     * Releases the processor; no more detections are delivered.
     */
    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
