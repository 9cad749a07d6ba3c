/*
 * Builds a picture from a device media file and also writes it to the cache path, so the next
 * request finds the file. Audio and video take separate paths.
 */
package com.valrolin.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The picture of a media file on the device: an audio file's embedded art, or a frame of a video,
 * stored as JPEG in the cache file.
 */
public class LocalFileSource implements ImageRequest.Source {
    private final String mediaPath;
    private final boolean isAudio;

    public LocalFileSource(String mediaPath, boolean isAudio) {
        this.mediaPath = mediaPath;
        this.isAudio = isAudio;
    }

    @Override
    public Bitmap load(String path) throws Exception {
        Bitmap bitmap;
        if (isAudio) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mediaPath);
                byte[] art = retriever.getEmbeddedPicture();
                // An audio file without embedded art gives null, and then nothing is written.
                bitmap = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
            } finally {
                // The retriever is released even if setDataSource or the decode throws.
                retriever.release();
            }
        } else {
            // A mini-kind video thumbnail is created; null when no frame can be read.
            bitmap = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (bitmap != null) {
            // Parent folders are created so the first image in a new cache folder can be written.
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                // Saved as JPEG at quality 90, so a later decode of the file is a recompressed
                // copy.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The bitmap is returned whether or not it was saved; an exception from writing reaches
        // ImageDownloader as FAILED.
        return bitmap;
    }
}
