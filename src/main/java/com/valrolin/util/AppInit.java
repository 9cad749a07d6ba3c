/*
 * Static helpers over URLs and views. They parse one query parameter by hand, tell media URLs by
 * file extension, and pull the playing URI out of a VideoView found anywhere under a view.
 */
package com.valrolin.util;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.net.URLDecoder;

/**
 * URL helpers of the browser.
 */
public class AppInit {
    /**
     * Compared against the lower-cased path, so entries must be lower case.
     */
    private static final String[] MEDIA_EXTENSIONS = {".mp4", ".m4v", ".3gp", ".webm", ".flv", ".mov", ".mkv", ".m4a", ".mp3", ".aac", ".ogg"};

    /** A parameter of a URL or of a bare query string, decoded; null when absent. */
    public static String getQueryParameter(String url, String name) {
        if (url == null) return null;
        int q = url.indexOf('?');
        // A URL with "://" but no '?' has an empty query and gives null; text without "://" is
        // taken as a bare query.
        String query = q >= 0 ? url.substring(q + 1) : url.contains("://") ? "" : url;
        int hash = query.indexOf('#');
        // Anything after '#' is dropped.
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and the first match wins.
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    // "a=1&b=x%20y" with name b gives "x y"; '+' also decodes to a space.
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    // A value that cannot be decoded is returned raw.
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /** True when the URL's path names a media file, e.g. ".../clip.mp4?sig=1". */
    public static boolean isMediaUrl(String url) {
        // Only http and https URLs can match.
        if (url == null || !url.startsWith("http")) return false;
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        path = path.toLowerCase();
        for (String ext : MEDIA_EXTENSIONS) {
            if (path.endsWith(ext)) return true;
        }
        return false;
    }

    /** The URI a page's full-screen video view plays, or null when the view holds no VideoView. */
    public static Uri getVideoUri(View view) {
        VideoView video = findVideoView(view);
        if (video == null) return null;
        try {
            // The URI is read from VideoView's private mUri field by reflection.
            Field field = VideoView.class.getDeclaredField("mUri");
            field.setAccessible(true);
            return (Uri) field.get(video);
        } catch (Exception e) {
            // If the field is missing or unreadable, the error is logged and null returned.
            Logger.log(e);
            return null;
        }
    }

    private static VideoView findVideoView(View view) {
        // The search is depth-first in child order and returns the first VideoView found.
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView found = findVideoView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
