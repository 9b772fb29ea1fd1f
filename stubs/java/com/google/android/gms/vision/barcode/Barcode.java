package com.google.android.gms.vision.barcode;

/**
 * Stand-in for play-services-vision's Barcode (not served by the build's registries): one decoded
 * code. Only the members the app uses.
 */
public class Barcode {

    public static final int QR_CODE = 256;

    /**
     * The decoded text.
     */
    public String displayValue;

    public Barcode() {
    }
}
