// Stand-in for Google Play services' vision CameraSource: opens android.hardware.Camera, shows the
// preview and hands each preview frame (NV21, turned into a Bitmap) to the detector on a
// background thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CameraSource {

    private final Detector<?> detector;
    private int requestedWidth, requestedHeight;
    private boolean autoFocus;
    private Camera camera;
    private ThreadPoolExecutor executor;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Opens the back camera with the supported preview size closest to the requested one and starts
     * the preview on the holder.
     */
    public void start(SurfaceHolder holder) throws IOException {
        // This start returns nothing, unlike the library's, which returns the CameraSource for
        // chaining calls.
        if (camera != null) return;
        Camera cam = Camera.open();
        if (cam == null) throw new IOException("No hay camara disponible");
        Camera.Parameters params = cam.getParameters();
        Camera.Size best = null;
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight)
                    < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight))
                best = s;
        }
        if (best != null) params.setPreviewSize(best.width, best.height);
        params.setPreviewFormat(ImageFormat.NV21);
        if (autoFocus && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        cam.setParameters(params);
        final Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            cam.setPreviewDisplay(holder);
        } catch (IOException e) {
            cam.release();
            throw e;
        }
        // One frame is processed at a time; while busy only the newest waiting frame is kept.
        final ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
        cam.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera c) {
                ex.execute(new Runnable() {
                    @Override
                    public void run() {
                        detector.receiveFrame(new Frame.Builder()
                                .setBitmap(nv21ToBitmap(data, size.width, size.height)).build());
                    }
                });
            }
        });
        cam.startPreview();
        camera = cam;
        executor = ex;
    }

    /** Stops the preview and closes the camera; frames still waiting are dropped. */
    public void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        executor.shutdown();
        executor = null;
    }

    public void release() {
        stop();
        detector.release();
    }

    /** YUV 4:2:0 (NV21: Y plane, then interleaved V/U) to ARGB, BT.601. */
    static Bitmap nv21ToBitmap(byte[] data, int w, int h) {
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int y = data[j * w + i] & 0xff;
                int uv = w * h + (j >> 1) * w + (i & ~1);
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                int r = clamp(y + 1.402f * v), g = clamp(y - 0.344f * u - 0.714f * v), b = clamp(y + 1.772f * u);
                argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
