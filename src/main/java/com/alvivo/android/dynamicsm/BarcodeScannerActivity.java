package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

/**
 * Scans the SIM card's ICC barcode with the camera and stores the first value read in
 * UserPreferences before closing; the activation screens read it back in onResume.
 */
public class BarcodeScannerActivity extends AppCompatActivity {
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    SurfaceView surfaceView;
    Context context;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_scanner);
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

    private void initialiseDetectorsAndSources() {
        // The ICC is printed as a 1D barcode, usually Code 128 (some cards use Code 39 or ITF).
        barcodeDetector = new BarcodeDetector.Builder(BarcodeScannerActivity.this)
                .setBarcodeFormats(Barcode.CODE_128 | Barcode.CODE_39 | Barcode.ITF)
                .build();

        cameraSource = new CameraSource.Builder(BarcodeScannerActivity.this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without permission the camera is not started now; it starts when the
                    // surface is created again.
                    if (ActivityCompat.checkSelfPermission(BarcodeScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(BarcodeScannerActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                // The preview keeps running at the size chosen when the camera started.
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });


        // Detections arrive off the main thread; the first code with content is saved and the
        // screen closes.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // Nothing is held by this processor.
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {
                    String code = barcodes.valueAt(0).rawValue;

                    if (code != null && !code.isEmpty()) {
                        new UserPreferences(context).saveBarcodeResult(code);
                        goBack(null);
                    }
                }
            }
        });
    }

    /**
     * The camera is released on pause and rebuilt in onResume, so each resume creates a new
     * detector and camera source.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }
}
