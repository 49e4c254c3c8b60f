// Stand-in for Google Play services' vision BarcodeDetector: decodes every code of the requested
// formats in a frame with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> list = new ArrayList<>();
        // Only these four format bits are mapped, and any other format bit is dropped. A mask
        // holding only such bits leaves the list empty, so ZXing tries every format, whereas Play
        // services reads just the formats in the mask.
        if ((formats & Barcode.CODE_128) != 0) list.add(BarcodeFormat.CODE_128);
        if ((formats & Barcode.CODE_39) != 0) list.add(BarcodeFormat.CODE_39);
        if ((formats & Barcode.ITF) != 0) list.add(BarcodeFormat.ITF);
        if ((formats & Barcode.QR_CODE) != 0) list.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** All codes found in the frame, keyed by index; empty when there is none. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> items = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
            for (int i = 0; i < results.length; i++) items.put(i, new Barcode(results[i].getText()));
        } catch (NotFoundException e) {
            // Ningun codigo en este cuadro.
        }
        return items;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
            // ZXing needs no context; formats default to none, which ZXing reads as all.
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
