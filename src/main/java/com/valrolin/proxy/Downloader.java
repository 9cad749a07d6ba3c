/*
 * Performs HTTP requests through HttpURLConnection, with a proxy, user agent and speed limit held
 * in static fields for the whole process. Every request goes through open, which applies those
 * settings, and then connect, which turns a status of 400 or more into an HttpStatusException.
 * download wraps transfer in a retry loop. transfer resumes a partial file when an ETag was
 * applied, streams the body to disk, reports to each listener and throttles between chunks.
 */
package com.valrolin.proxy;

import android.content.Context;
import android.os.Bundle;

import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP client for text and file transfers. Proxy and speed limit are shared by every instance;
 * listeners and the ETag to resume against belong to one instance. getInstance gives the shared
 * client, obtain a client of its own.
 */
public class Downloader {
    private static Downloader instance;
    private static Proxy proxy = Proxy.NO_PROXY;
    /** Megabits per second for each transfer; 0 or less means no limit. */
    private static int speedLimit;
    /**
     * Set only by init; while it is null, open sends no User-Agent header.
     */
    private static String userAgent;

    private final List<DownloadObserver> listeners = new ArrayList<DownloadObserver>();
    private String etag;

    /**
     * The instance is created lazily under the class lock, so listeners added to this shared
     * instance stay for every later caller.
     */
    public static synchronized Downloader getInstance() {
        if (instance == null) instance = new Downloader();
        return instance;
    }

    public static Downloader obtain() {
        return new Downloader();
    }

    public static void init(Context context) {
        userAgent = System.getProperty("http.agent");
    }

    public static void setSpeedLimit(int megabits) {
        speedLimit = megabits;
    }

    public static void setProxy(String host, int port) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        Logger.log("proxy %s:%d", host, port);
    }

    /** "host:port", or null for a direct connection. */
    public static void setProxyAddress(String hostAndPort) {
        if (hostAndPort == null) {
            proxy = Proxy.NO_PROXY;
        } else {
            // Splitting at the last colon makes the port the text after it. A value with no colon,
            // or with a port that is not a number, throws.
            int idx = hostAndPort.lastIndexOf(':');
            setProxy(hostAndPort.substring(0, idx), Integer.parseInt(hostAndPort.substring(idx + 1)));
        }
    }

    public void addListener(DownloadObserver listener) {
        listeners.add(listener);
    }

    /** A partial file is continued only while the server still gives this ETag. */
    public void applyEtag(String etag) {
        this.etag = etag;
    }

    /** The ETag a HEAD request gives, or null. */
    public static String getEtag(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestMethod("HEAD");
            // Any status under 400 counts, so a redirect response's ETag header is returned too.
            return conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getHeaderField("ETag") : null;
        } finally {
            conn.disconnect();
        }
    }

    /** The body as text. */
    public String fetch(String url) throws IOException, HttpStatusException {
        HttpURLConnection conn = connect(open(url));
        try (InputStream in = conn.getInputStream()) {
            String type = conn.getContentType();
            // The charset is the rest of the Content-Type after "charset=", so "text/html;
            // charset=ISO-8859-1" decodes as ISO-8859-1. With no charset, the body is read as
            // UTF-8.
            String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
            return new String(FileUtils.readAll(in), charset);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes the body into file, retried as often as the listeners ask. With an ETag applied and
     * part of the file there, only the rest is asked for.
     */
    public void download(String url, File file) throws IOException, HttpStatusException {
        int retries = 0;
        // The largest retry count among the listeners wins; with no listeners this stays 0 and
        // there is a single attempt.
        for (DownloadObserver l : listeners) retries = Math.max(retries, l.getRetryCount());
        for (int attempt = 0; ; attempt++) {
            try {
                transfer(url, file);
                return;
            } catch (HttpStatusException e) {
                // Client errors (4xx) are thrown at once. With a retry count of 2, attempts 0, 1
                // and 2 run, and the failure from attempt 2 is thrown.
                if (!e.retryable || attempt >= retries) throw e;
            } catch (IOException e) {
                if (attempt >= retries) throw e;
            }
            // Each retry calls transfer again, which takes the resume offset from the file's
            // current length.
            Logger.log("retry %d %s", attempt + 1, url);
        }
    }

    private void transfer(String url, File file) throws IOException, HttpStatusException {
        // A resume needs both an applied ETag and an existing file; otherwise the whole body is
        // requested.
        long offset = etag != null && file.exists() ? file.length() : 0;
        HttpURLConnection conn = open(url);
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
            // With If-Range the server sends only the rest (206) while the ETag still matches;
            // otherwise it sends the full body with 200.
            conn.setRequestProperty("If-Range", etag);
        }
        connect(conn);
        try {
            boolean partial = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            // A full body resets the offset, and the stream below opens without append, so the old
            // partial file is overwritten.
            if (!partial) offset = 0;
            long length = conn.getContentLengthLong();
            // A 6000-byte remainder after 4000 resumed bytes gives a total of 10000; an unknown
            // length stays -1.
            long total = length < 0 ? -1 : offset + length;
            Bundle data = new Bundle();
            data.putString("url", url);
            data.putLong("length", total);
            data.putString("etag", conn.getHeaderField("ETag"));
            // The status is reported before any body byte, and every listener gets the same
            // Bundle.
            for (DownloadObserver l : listeners) l.onStatusChanged(conn.getResponseCode(), data);

            long done = offset;
            long started = System.currentTimeMillis();
            byte[] buf = new byte[16384];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(FileUtils.fileFor(file.getPath()), partial)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    for (DownloadObserver l : listeners) {
                        l.setDownloadedBytes(done);
                        // The range starts at 0 because the resumed bytes already in the file
                        // count as written.
                        l.onProgress(total, new long[][]{{0, done}});
                    }
                    // Only this attempt's bytes are throttled, timed from when the body started.
                    throttle(done - offset, started);
                }
            }
            // A short body becomes an IOException, so download retries it and can resume from the
            // bytes already written.
            if (total >= 0 && done < total) throw new IOException("connection closed at " + done + " of " + total);
        } finally {
            conn.disconnect();
        }
    }

    private static void throttle(long bytes, long started) {
        if (speedLimit <= 0) return;
        // 1 Mbit/s is 1000 bits per millisecond, so at a limit of 8, 1,000,000 bytes are due
        // 8,000,000 / 8000 = 1000 ms after start.
        long due = started + bytes * 8 / (speedLimit * 1000L);
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the transfer goes on without the pause.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // The proxy is read when a connection opens, so setProxy changes only later requests.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    private static HttpURLConnection connect(HttpURLConnection conn) throws IOException, HttpStatusException {
        // Reading the response code is what sends the request.
        int status = conn.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // The caller never receives this connection, so it is closed here.
            conn.disconnect();
            HttpStatusException e = new HttpStatusException(status);
            // Only server errors (500 and above) are marked retryable.
            e.retryable = status >= HttpURLConnection.HTTP_INTERNAL_ERROR;
            throw e;
        }
        return conn;
    }
}
