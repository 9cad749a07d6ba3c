/*
 * Serves images from a 64-entry memory cache, then from the request's cache file, then from its
 * source on a pool of two threads. A source result is cached in memory and delivered on the main
 * thread through the request's callback.
 */
package com.valrolin.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.valrolin.util.Logger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for lists: from memory, from their cache file, or else from their source on a
 * background thread, then kept in memory.
 */
public class ImageDownloader {
    private static ImageDownloader instance;

    /**
     * The default entry size is 1, so this holds 64 bitmaps whatever their size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most two sources load at once; further requests queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    /**
     * The image at once when it is in memory or in its cache file. Otherwise null, and the request
     * is loaded from its source (if it has one) and handed to its callback.
     */
    public Bitmap load(final ImageRequest request) {
        Bitmap bitmap = cache.get(request.path);
        // The file is decoded on the caller's thread. If decoding fails, the source is still
        // tried.
        if (bitmap == null && new File(request.path).exists()) {
            bitmap = BitmapFactory.decodeFile(request.path);
            if (bitmap != null) {
                cache.put(request.path, bitmap);
            }
        }
        // With no source, a miss returns null and the callback never hears of it. Two requests for
        // the same uncached path each start a load.
        if (bitmap == null && request.source != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap loaded = null;
                    try {
                        loaded = request.source.load(request.path);
                    } catch (Exception e) {
                        // A throwing source is logged and reported as FAILED.
                        Logger.error(e);
                    }
                    final Bitmap result = loaded;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                // The bitmap is cached even when the callback is inactive, so the
                                // next load finds it in memory.
                                cache.put(request.path, result);
                                if (request.callback.isActive()) {
                                    request.callback.onImageLoaded(result);
                                }
                            }
                            request.callback.onResult(request, result != null ? ImageResult.LOADED : ImageResult.FAILED);
                        }
                    });
                }
            });
        }
        return bitmap;
    }
}
