/*
 * Implemented by whatever shows the image; ImageDownloader checks isActive just before handing
 * over the bitmap, so a holder that no longer wants it can decline.
 */
package com.valrolin.ui.image;

import android.graphics.Bitmap;

/**
 * Told when a requested image has been loaded. onImageLoaded runs only while isActive, onResult
 * always, both on the main thread.
 */
public interface ImageCallback {
    boolean isActive();

    void onImageLoaded(Bitmap bitmap);

    void onResult(ImageRequest request, ImageResult result);
}
