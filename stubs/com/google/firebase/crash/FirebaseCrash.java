package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Crash Reporting: keeps and logs each reported throwable; nothing is sent.
 */
public class FirebaseCrash {
    public static final List<Throwable> reported = new ArrayList<Throwable>();

    public static void report(Throwable t) {
        reported.add(t);
        Log.i("FirebaseCrash", "report " + t);
    }
}
