// Stand-in for the image-cropping library's CropImageActivity (the library is not served): shows
// the image with its crop rectangle (the whole image) and saves the cropped part as a JPEG.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private Bitmap bitmap;
    private Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IllegalArgumentException("No se pudo leer la imagen: " + getIntent().getData()));
            return;
        }
        // The crop rectangle stays the whole bitmap, and nothing here lets the user move or resize
        // it, unlike the library's screen, where the crop window can be dragged. Recortar
        // therefore always returns the full image, re-encoded as a JPEG.
        cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        // Draws the crop rectangle over the image, mapped from bitmap to view coordinates.
        ImageView imageView = new ImageView(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                RectF r = new RectF(cropRect);
                getImageMatrix().mapRect(r);
                r.offset(getPaddingLeft(), getPaddingTop());
                canvas.drawRect(r, paint);
            }
        };
        imageView.setImageBitmap(bitmap);

        Button recortar = new Button(this);
        recortar.setText("Recortar");
        recortar.setOnClickListener(v -> crop());
        Button cancelar = new Button(this);
        cancelar.setText("Cancelar");
        cancelar.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        int match = LinearLayout.LayoutParams.MATCH_PARENT, wrap = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancelar, new LinearLayout.LayoutParams(0, wrap, 1));
        buttons.addView(recortar, new LinearLayout.LayoutParams(0, wrap, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(imageView, new LinearLayout.LayoutParams(match, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(match, wrap));
        setContentView(root);
    }

    /** Writes the rectangle's part of the image to a JPEG in the cache dir and returns its uri. */
    private void crop() {
        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
