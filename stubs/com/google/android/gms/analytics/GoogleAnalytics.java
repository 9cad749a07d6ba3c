package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: hands out trackers that keep what they are sent.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId is the tracker's XML configuration. */
    public Tracker newTracker(int configResId) {
        // The configuration resource is ignored here, unlike the real library, which applies it to
        // the tracker.
        return new Tracker();
    }
}
