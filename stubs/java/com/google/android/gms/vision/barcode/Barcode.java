// Stand-in for Google Play services' vision Barcode: one decoded code and the format flags.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;

    /** The decoded content, as read. */
    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
