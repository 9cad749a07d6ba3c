/*
 * Hands one file path to the platform media scanner with no MIME type and no completion listener,
 * so the call returns before the scan ends.
 */
package com.valrolin.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to read a file again, so MediaStore shows its new tags.
 */
public class MediaScanHelper {
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
