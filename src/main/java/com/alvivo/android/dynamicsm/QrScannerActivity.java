/*
 * Runs the camera through the Vision barcode detector and stores the first usable QR value in
 * UserPreferences, then closes itself. onResume builds the detector, camera source and surface
 * callback through initialiseDetectorsAndSources. The callback starts the camera once the surface
 * exists and camera permission is granted. The detector's processor picks a code from each batch
 * of detections, saves it with saveBarcodeResult and calls goBack. onPause releases the camera and
 * removes the callback, so the next resume starts from fresh objects.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.io.IOException;

public class QrScannerActivity extends AppCompatActivity {
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    SurfaceView surfaceView;
    Context context;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private SurfaceHolder.Callback surfaceCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_scanner);
        getSupportActionBar().hide();

        context = this;

        initViews();
    }

    public void goBack(View view) {
        this.finish();
    }

    private void initViews() {
        surfaceView = findViewById(R.id.surfaceView);
    }

    /**
     * The detector only reads the formats from barcodeFormats(), and the camera feeds its frames
     * to that detector. 1920×1080 is a requested preview size, not a guaranteed one.
     */
    private void initialiseDetectorsAndSources() {
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(barcodeFormats())
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without permission the camera is not started here. A permission request goes
                    // out with code 201 instead.
                    if (ActivityCompat.checkSelfPermission(QrScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(QrScannerActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });


        // Every detection batch reaches receiveDetections, so saving and goBack may run again if
        // another batch arrives before the screen closes.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

                if (qrCodes.size() != 0) {

                    // Prefer a 19-character code among the detected ones
                    String code = "";
                    // If no value has 19 characters, the loop ends on the last detected item and
                    // that one is used. For example, detections of lengths 12 and 19 save the
                    // 19-character one, while lengths 12 and 7 save the 7-character one. Each
                    // skipped value is logged.
                    for (int i = 0; i < qrCodes.size(); ++i) {
                        code = qrCodes.valueAt(i).rawValue;
                        if (code.length() == 19)
                            break;
                        else
                            Log.i("CODIGO", code);
                    }

                    // Empty raw values are not saved, so the scanner stays open and waits for the
                    // next batch.
                    if (code != null && !code.isEmpty()) {
                        new UserPreferences(context).saveBarcodeResult(code);
                        goBack(null);
                    }
                }
            }
        });
    }

    /**
     * The camera is released and its surface callback removed on pause; both are rebuilt in
     * onResume, so each resume creates a new detector, camera source and callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.release();
        surfaceView.getHolder().removeCallback(surfaceCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }

    /** The code formats this screen reads: a point of sale's QR code. */
    protected int barcodeFormats() {
        return Barcode.QR_CODE;
    }
}
