package com.alvivo.android.dynamicsm;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Scans the SIM card's ICC barcode: QrScannerActivity's screen, reading the 1D formats an ICC is
 * printed in; the activation screens read the saved code back in onResume.
 */
public class BarcodeScannerActivity extends QrScannerActivity {

    @Override
    protected int barcodeFormats() {
        // The flags are OR-ed into one mask of the formats this screen reads. QR is not among
        // them.
        return Barcode.CODE_128 | Barcode.CODE_39 | Barcode.ITF;
    }
}
