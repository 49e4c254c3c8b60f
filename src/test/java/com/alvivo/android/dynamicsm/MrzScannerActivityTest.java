/*
 * Drives the MRZ scanner screen from camera to log under Robolectric. It grants the camera
 * permission, builds the activity and fires surfaceCreated on the fake surface holder, then reads
 * the camera out of private fields. Synthetic NV21 frames from frame() go in through the camera's
 * preview callback. The test waits for the RESULTADO log tag and expects exactly one entry equal
 * to the two zone lines.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Job 26: a camera frame holding a passport's machine-readable zone is read and logged. */
public class MrzScannerActivityTest extends AppTestBase {

    /**
     * The two zone lines joined by a newline: frame() splits on it to draw each line, and the
     * logged message must equal this whole string.
     */
    private static final String MRZ = "P<PANVARGAS<QUESADA<<LAURA<<<<<<<<<<<<<<<<<<\nPA12345673PAN8503150F3001101<<<<<<<<<<<<<<00";

    /** A 640x480 NV21 preview frame: the lines in black monospace on white, in its luminance. */
    private static byte[] frame(String text) {
        // The bitmap is 640x480 because the NV21 buffer below is laid out for that size, and the
        // copy loop reads every pixel, so the two sizes must agree.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(28);
        // Narrows each glyph to 85% of its width so a full zone line fits across the frame from
        // x=12.
        paint.setTextScaleX(0.85f);
        String[] lines = text.split("\n");
        // Baselines start at y=360 and step by 56, so the two lines sit at 360 and 416, low in the
        // 480-pixel frame.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 12, 360 + 56 * i, paint);
        // NV21 holds a full luminance plane of 640*480 = 307200 bytes followed by interleaved
        // chroma half that size: 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Only the chroma part, from offset 307200 to the end, gets the middle value 128; the loop
        // below fills the luminance plane.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 480; y++) {
            // Green is taken as the luminance byte; on a black-on-white image red, green and blue
            // are equal, so it gives the grey level directly.
            for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) Color.green(bitmap.getPixel(x, y));
        }
        return nv21;
    }

    @Test
    public void readsThePassportZoneFromTheCameraAndLogsIt() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        MrzScannerActivity activity = Robolectric.buildActivity(MrzScannerActivity.class, new Intent(context, MrzScannerActivity.class)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Calls surfaceCreated on each registered callback, as if the surface had appeared, before
        // the camera is read from the activity.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Reads the activity's private cameraSource field, then its private camera field; shadowOf
        // on that Camera lets the test feed preview frames directly.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");

        // A frame with ordinary text holds no zone and logs nothing; the passport's frame is read next.
        shadowOf(camera).invokePreviewCallback(frame("REPUBLICA DE COSTA RICA\nPASAPORTE"));
        shadowOf(camera).invokePreviewCallback(frame(MRZ));
        // The result may arrive after the callback returns, so the test polls for the tag; the
        // count check below shows the earlier plain-text frame logged nothing.
        waitFor(() -> !ShadowLog.getLogsForTag("RESULTADO").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RESULTADO");
        assertEquals(1, logs.size());
        assertEquals(MRZ, logs.get(0).msg);
    }
}
