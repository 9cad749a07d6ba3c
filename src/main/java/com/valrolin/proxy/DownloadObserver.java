/*
 * Downloader calls these on the thread running the download: one status call per attempt, then
 * byte and progress calls for every chunk written.
 */
package com.valrolin.proxy;

import android.os.Bundle;

/**
 * Told of a Downloader's work: the HTTP status when a transfer starts, then bytes and progress.
 */
public interface DownloadObserver {
    /**
     * The count includes any bytes resumed from an earlier attempt.
     */
    void setDownloadedBytes(long downloadedBytes);

    /** statusCode is the HTTP status; data carries "url", "length" and "etag". */
    void onStatusChanged(int statusCode, Bundle data);

    boolean getInstallAfterDownload();

    /** transferedBytes holds the byte ranges written so far, each {first, last + 1}. */
    void onProgress(long totalBytes, long[][] transferedBytes);

    /** How many times a failed transfer is tried again for this observer. */
    int getRetryCount();
}
