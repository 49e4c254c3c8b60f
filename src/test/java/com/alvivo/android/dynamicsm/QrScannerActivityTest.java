/*
 * Shows barcodes to the scanner's camera and checks which value it keeps. A single QR code is
 * saved to UserPreferences as the barcode result and the screen finishes. When several codes are
 * in view, the 19-character one is kept.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: a point of sale's QR code read from camera frames is saved for Mis visitas and Crear punto. */
public class QrScannerActivityTest extends ActivacionTestBase {

    private QrScannerActivity scanner;

    @Before
    public void open() {
        // The permission is granted before the activity is built, so the camera can open during
        // setup.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
    }

    @Test
    public void savesThePointOfSaleCodeAndCloses() throws Exception {
        showToCamera(scanner, BarcodeFormat.QR_CODE, "PDV-0002");
        waitFor(scanner::isFinishing);
        assertEquals("PDV-0002", new UserPreferences(context).getBarcodeResult());
    }

    @Test
    public void takesThe19CharacterCodeAmongSeveral() throws Exception {
        // Only the middle code has 19 characters, so its place in the list does not decide the
        // pick.
        showToCamera(scanner, BarcodeFormat.QR_CODE, "PDV-0003", "PDV-0004-CR-SJ-0019", "PDV-0001");
        waitFor(scanner::isFinishing);
        assertEquals("PDV-0004-CR-SJ-0019", new UserPreferences(context).getBarcodeResult());
    }
}
