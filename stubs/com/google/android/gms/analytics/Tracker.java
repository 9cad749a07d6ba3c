package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: keeps and logs each hit; nothing is sent. Hits may come
 * from any thread.
 */
public class Tracker {
    public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> hit) {
        hits.add(hit);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
