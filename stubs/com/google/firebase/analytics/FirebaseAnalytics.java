package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: logs user properties, keeps and logs events; nothing is sent.
 */
public class FirebaseAnalytics {
    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;
    /** Each logged event as {name, params}. */
    public final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * This stub ignores the context, which Firebase uses to set up its single instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * The value is only logged here. Firebase also keeps it for later events.
     */
    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Object[]{name, params});
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
