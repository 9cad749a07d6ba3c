/*
 * Bundles a cache path and callback with an optional source. The builder methods return the same
 * request, so calls can be chained.
 */
package com.valrolin.ui.image;

import android.graphics.Bitmap;

/**
 * An image kept in the file path, and where to get it while that file is missing: a URL or a
 * local media file.
 */
public class ImageRequest {
    /** Writes the image into the cache file and gives it back, or null. */
    interface Source {
        Bitmap load(String path) throws Exception;
    }

    final String path;
    final ImageCallback callback;
    /**
     * Only the last fromUrl or fromFile counts. While this is null, only memory and the cache file
     * are tried.
     */
    Source source;

    public ImageRequest(String path, ImageCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    public ImageRequest fromUrl(UrlSource url) {
        source = url;
        return this;
    }

    public ImageRequest fromFile(LocalFileSource file) {
        source = file;
        return this;
    }
}
