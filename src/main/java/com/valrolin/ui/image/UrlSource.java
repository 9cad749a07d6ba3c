/*
 * Fetches an image URL into the cache path and decodes the file.
 */
package com.valrolin.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrolin.proxy.Downloader;

import java.io.File;

/**
 * An image on the web, downloaded into the cache file.
 */
public class UrlSource implements ImageRequest.Source {
    private final String url;

    public UrlSource(String url) {
        this.url = url;
    }

    @Override
    public Bitmap load(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // A fresh Downloader has no listeners and no ETag, so this is one full download with no
        // retry and no resume.
        Downloader.obtain().download(url, file);
        return BitmapFactory.decodeFile(path);
    }
}
