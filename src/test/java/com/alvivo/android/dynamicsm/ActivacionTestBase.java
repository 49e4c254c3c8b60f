package com.alvivo.android.dynamicsm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.mlkit.vision.text.Text;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the activation, top-up and scanner job tests share: the camera app's photo of a document, and camera preview frames showing codes.
 */
public abstract class ActivacionTestBase extends AppTestBase {

    /**
     * Lets the scanner's surface appear (which starts its camera), then hands the camera one NV21 preview
     * frame with the codes drawn side by side, black on white.
     */
    protected static void showToCamera(Activity scanner, BarcodeFormat format, String... codes) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The callback list is copied before the loop, because surfaceCreated may add or remove
        // callbacks while it runs.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        // This reads the scanner's private cameraSource and its camera field by name. Renaming
        // either field breaks every scanner test.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Each code gets an equal slice of the width; for example, a 640-pixel preview with two
        // codes gives 320-pixel cells.
        int w = size.width, h = size.height, cell = w / codes.length;
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter size, so w*h*3/2
        // bytes. For example, 640x480 needs 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Y 255 is white. Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int k = 0; k < codes.length; k++) {
            // Each code is requested 40 pixels narrower than its cell and half the frame high,
            // leaving a 20-pixel margin on each side.
            BitMatrix m = new MultiFormatWriter().encode(codes[k], format, cell - 40, h / 2);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) nv21[(y + h / 4) * w + k * cell + 20 + x] = 0;
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * A photo of a document: its lines in large black type on a white card; shot with the phone upright
     * (portrait), the card lies a quarter turn clockwise.
     */
    protected static Bitmap documento(boolean vertical, String... lineas) {
        // Height is 100 pixels plus 110 per line; for example, five lines give a 1400x650 card.
        Bitmap card = Bitmap.createBitmap(1400, 100 + 110 * lineas.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        // Baselines start at y=120 and are 110 pixels apart, so the 64-pixel lines never overlap.
        for (int i = 0; i < lineas.length; i++) canvas.drawText(lineas[i], 60, 120 + 110 * i, paint);
        if (!vertical) return card;
        Matrix quarter = new Matrix();
        // postRotate(90) turns the card clockwise, as a landscape card looks in a portrait shot.
        quarter.postRotate(90);
        return Bitmap.createBitmap(card, 0, 0, card.getWidth(), card.getHeight(), quarter, true);
    }

    /** Text as the recognizer hands it over: here one block per read line. */
    protected static Text texto(String... lineas) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (String linea : lineas) blocks.add(new Text.TextBlock(linea));
        return new Text(blocks);
    }

    /** Plays the camera app: writes the photo as a JPEG to the Uri the screen handed over, returns RESULT_OK. */
    protected void fotografiar(Activity screen, Bitmap photo) throws Exception {
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        try (OutputStream out = context.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The registrations the server recorded. */
    protected JsonArray registros() {
        return db().getAsJsonArray("REGISTROS");
    }

    protected JsonObject ultimoRegistro() {
        JsonArray r = registros();
        // This throws when nothing was recorded, so callers wait for a registration first.
        return r.get(r.size() - 1).getAsJsonObject();
    }
}
