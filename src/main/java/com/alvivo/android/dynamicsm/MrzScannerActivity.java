/*
 * Shows a camera preview on a SurfaceView and feeds its frames to an MrzDetector. Every resume
 * builds a new detector and camera source, and every pause releases the camera and removes the
 * surface callback. The camera starts only from surfaceCreated, and only when the camera
 * permission is already granted; otherwise the permission is requested. Detected String items
 * reach the processor set on the detector, and validateDetection writes a given id to the log.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.google.firebase.FirebaseApp;
import com.alvivo.android.dynamicsm.utils.MrzDetector;

import java.io.IOException;

public class MrzScannerActivity extends AppCompatActivity {

    /**
     * Request code sent with the camera permission request so the result can be matched to it.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    SurfaceView surfaceView;
    private CameraSource cameraSource;
    private MrzDetector detector;
    private SurfaceHolder.Callback surfaceCallback;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrz_scanner);
        getSupportActionBar().hide();
        // Firebase is initialised here, before onResume builds any detector.
        FirebaseApp.initializeApp(this);
        context = this;

        initViews();
    }

    //Metodo para el Boton Atras
    public void goBack(View view){
        finish();
    }

    private void initViews() {
        surfaceView = findViewById(R.id.surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and rebuilt in onResume, so each resume creates a
        // new detector, camera source and surface callback; the old callback is removed here.
        cameraSource.release();
        surfaceView.getHolder().removeCallback(surfaceCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }

    private void initialiseDetectorsAndSources() {

        // setActivity hands this screen to the detector. A fresh detector is built on each resume
        // because onPause released the camera source that used the previous one.
        detector = new MrzDetector.Builder(this)
                .setActivity(this)
                .build();

        // 1920x1080 is a requested preview size; CameraSource uses the closest size the camera
        // supports.
        cameraSource = new CameraSource.Builder(this, detector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // The callback is kept in a field so onPause can remove exactly this one before the next
        // resume adds another.
        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @SuppressLint("MissingPermission")
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                try {
                    // Starting the camera needs both a live surface and the permission; without
                    // the permission only the request is made here.
                    if (ActivityCompat.checkSelfPermission(MrzScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(MrzScannerActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops frames when the surface goes away; onPause releases the camera separately.
                cameraSource.stop();
            }
        });


        detector.setProcessor(new Detector.Processor<String>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<String> detections) {
                final SparseArray<String> items = detections.getDetectedItems();
                // Frames with no detected items are skipped.
                if (items != null && items.size() != 0) {
                    for (int i = 0; i < items.size(); i++) {
                        String res = items.valueAt(0);
                    }
                }
            }
        });

    }
        /**
         * Writes the given id to the log under the RESULTADO tag and has no other effect.
         */
        public void validateDetection(String id) {
            Log.i("RESULTADO", id);
        }
}
