// Stand-in for ML Kit's InputImage: keeps the bitmap and the clockwise rotation that makes it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** Image from a bitmap that must be turned rotationDegrees (0, 90, 180, 270) clockwise to read. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // The rotation is not checked, unlike ML Kit, which throws IllegalArgumentException for
        // anything but 0, 90, 180 or 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
