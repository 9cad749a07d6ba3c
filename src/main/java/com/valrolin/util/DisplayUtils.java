/*
 * Turns the keep-screen-on window flag of one activity on or off; the flag belongs to that
 * activity's window, so other activities keep their own setting.
 */
package com.valrolin.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Display settings of an activity's window.
 */
public class DisplayUtils {
    /** Keeps the screen on while the activity's window shows, or lets it turn off again. */
    public static void setKeepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
