package com.alvivo.android.dynamicsm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Guarda imagenes pendientes de enviar como JPEG en files/cache, para leerlas de nuevo por nombre
 * cuando se reenvian (las activaciones offline guardan ese nombre).
 */
public class ImageCache {

    private File dir;

    public ImageCache(Context context) {
        dir = new File(context.getFilesDir(), "cache");
        // The result of mkdirs is ignored, and it is false when the directory already exists. A
        // directory that could not be made shows up later as a null from saveImage.
        dir.mkdirs();
    }

    /**
     * Returns the file name of the stored image, or null when it cannot be written.
     */
    public String saveImage(Bitmap image) {
        try {
            // createTempFile picks a name that no file in the directory has yet, so a save never
            // overwrites an earlier pending image.
            File file = File.createTempFile("img", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Only the bare name is returned; getSavedBitmap resolves it against the same cache
            // directory.
            return file.getName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when no image with that name is stored.
     */
    public Bitmap getSavedBitmap(String name) {
        return BitmapFactory.decodeFile(new File(dir, name).getAbsolutePath());
    }
}
