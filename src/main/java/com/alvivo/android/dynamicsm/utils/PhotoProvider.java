package com.alvivo.android.dynamicsm.utils;

import android.net.Uri;

import java.io.File;

/**
 * Uri para que la camara escriba la foto. It is a file:// Uri, so the caller must allow file Uri
 * exposure through StrictMode on Android N and later.
 */
public class PhotoProvider {

    public static Uri getPhotoUri(File file) {
        // Uri.fromFile gives the plain file path. No content provider or permission grant is
        // involved.
        return Uri.fromFile(file);
    }
}
