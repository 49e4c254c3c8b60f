package com.alvivo.android.dynamicsm;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of MediaStore.Images.Media.getBitmap answers a blank bitmap without reading the
 * Uri; this one implements nothing, so the real method reads the photo (robolectric.properties shadows=).
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreImagesShadow {
}
