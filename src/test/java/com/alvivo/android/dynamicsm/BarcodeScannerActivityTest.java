/*
 * Follows a user from the postpaid activation screen into the barcode scanner and back. The test
 * signs in, grants the camera, taps the scan button and builds the scanner from the very intent
 * the activation screen started. It then shows the scanner a CODE_128 code, resumes the activation
 * screen and expects the ICC field to hold exactly the scanned digits.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 15: the SIM's barcode read from camera frames lands in the activation screen's ICC field. */
public class BarcodeScannerActivityTest extends ActivacionTestBase {

    @Test
    public void scannedIccFillsTheActivationField() throws Exception {
        signIn("vendedor1", "clave123");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActivacionesPostpagoActivity> activacion = Robolectric.buildActivity(ActivacionesPostpagoActivity.class).setup();
        click(activacion.get(), "Escanear ICC");
        Intent open = shadowOf(activacion.get()).getNextStartedActivity();
        // The activation screen is paused while the scanner is on top and resumed only after the
        // scanner finishes, the same order a real return takes.
        activacion.pause();

        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, open).setup().get();
        showToCamera(scanner, BarcodeFormat.CODE_128, "8950601234567890123");
        // The scanner finishing is the sign that the code was handled; waitFor keeps idling the
        // main looper until then.
        waitFor(scanner::isFinishing);

        activacion.resume();
        assertEquals("8950601234567890123", ((EditText) activacion.get().findViewById(R.id.fieldIcc)).getText().toString());
    }
}
