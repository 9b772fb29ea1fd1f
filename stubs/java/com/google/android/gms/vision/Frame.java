package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for play-services-vision's Frame (not served by the build's registries): one camera
 * image handed to a Detector. Only the members the app's camera code uses.
 */
public class Frame {

    private ByteBuffer imageData;
    private final Metadata metadata = new Metadata();

    private Frame() {
    }

    /**
     * The image bytes as given; for NV21 data the luminance plane comes first.
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The arguments are stored unchecked here, while play-services-vision throws an
            // IllegalArgumentException for null data or for a buffer smaller than width times
            // height.
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            if (frame.imageData == null) {
                throw new IllegalStateException("Missing image data.");
            }
            return frame;
        }
    }
}
