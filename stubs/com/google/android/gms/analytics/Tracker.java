package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: keeps and logs each hit; nothing is sent.
 */
public class Tracker {
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        hits.add(hit);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
