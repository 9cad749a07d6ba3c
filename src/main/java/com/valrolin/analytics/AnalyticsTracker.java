/*
 * Sends analytics to two back ends: Firebase user properties and events, and Google Analytics
 * event hits. The constructor builds a version string and locale properties, pushes them to
 * Firebase as user properties, then creates the Google tracker and sets the event filter mask.
 * Each Google hit goes through sendEvent, which sends only when the event type's bit is set in
 * eventMask. Firebase events go through logFirebaseEvent and are never filtered. Send failures are
 * swallowed, so tracking calls do not throw during sending.
 */
package com.valrolin.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrolin.util.Logger;
import com.valrolin.util.PackageChecker;
import com.valrolin.util.Preferences;

import java.util.HashMap;
import java.util.Locale;

public class AnalyticsTracker {
    protected static AnalyticsTracker instance = null;
    protected Tracker googleTracker;
    protected String appVersion;
    /**
     * Bit set built by setEventFilter and tested by sendEvent; it stays 0, blocking every Google
     * hit, until setEventFilter runs.
     */
    public byte eventMask;
    protected FirebaseAnalytics firebaseAnalytics;

    public AnalyticsTracker(Context context, int configResId, String eventFilter, HashMap<String, String> firebaseProps) {
        // The caller's map is written to, so it gains the "vercode", "country" and "language"
        // entries.
        if (firebaseProps == null) {
            firebaseProps = new HashMap<String, String>();
        }

        // Build App Version String
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firebaseProps.put("vercode", String.valueOf(pinfo.versionCode));

            // For example, versionName "1.2" and versionCode 34 give "1.2.34".
            appVersion = pinfo.versionName + "." + pinfo.versionCode;
        } catch (Exception e) {
            appVersion = "0.0.0";
        }

        // Predefined properties
        if (!firebaseProps.containsKey("country")) {
            firebaseProps.put("country", Locale.getDefault().getCountry());
        }
        if (!firebaseProps.containsKey("language")) {
            firebaseProps.put("language", Locale.getDefault().getLanguage());
        }

        // Firebase
        try {
            // Only Errors are caught here and below, so an Exception thrown by either SDK would
            // leave the constructor.
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            for (String key : firebaseProps.keySet()) {
                firebaseAnalytics.setUserProperty(key, firebaseProps.get(key));
            }
        } catch (Error e) {
            Logger.error(e);
        }

        // Google
        try {
            googleTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(configResId);
            // The filter is applied only if the tracker was created; eventFilter must not be null,
            // because length() on null throws a NullPointerException that the Error catch does not
            // handle.
            setEventFilter(eventFilter);
        } catch (Error e) {
            Logger.error(e);
        }
    }

    /**
     * Each letter ORs one bit and unknown letters are ignored; for example "FE" gives 0x03. An 'O'
     * anywhere gives all bits, because later letters OR into 0xFF and change nothing.
     */
    public void setEventFilter(String options) {
        eventMask = 0x00;
        for (int i = 0; i < options.length(); i++) {
            switch(options.charAt(i)) {
                case 'F':
                    eventMask |= 0x01;
                    break;
                case 'E':
                    eventMask |= 0x02;
                    break;
                case 'D':
                    eventMask |= 0x04;
                    break;
                case 'I':
                    eventMask |= 0x08;
                    break;
                case 'C':
                    eventMask |= 0x10;
                    break;
                case 'A':
                    eventMask |= 0x20;
                    break;
                case 'O':
                    // The cast is needed because 0xFF is an int above the byte range; it becomes
                    // -1.
                    eventMask = (byte) 0xFF;
                    break;
            }
        }
    }

    public void onResume() {
        // nothing...
    }

    public void trackAppOpen(String referrer, Bundle params) {
        logFirebaseEvent("app_open", params);

        try {
            Preferences prefs = Preferences.getInstance();
            // The flag defaults to true, so the install hit is attempted only on the first open
            // per stored preferences. It is cleared before sending, so a failed send is not
            // retried.
            if (prefs.getBoolean("tracker.first", true)) {
                prefs.putBoolean("tracker.first", false).commit();
                // Type -1 has every bit set, so this passes any non-zero mask; the argument order
                // here puts "app_install" as category and the version as action, unlike the other
                // events.
                sendEvent((byte) -1, "app_install", appVersion, referrer);
            }
        } catch (Exception e) { }
    }

    public void trackCrash(String message) {
        // Type 1 matches the 'F' bit; the category is the version string.
        sendEvent((byte) 1, appVersion, "crash", message);
    }

    public void trackAction(String action, String category) {
        // Type 2 matches the 'E' bit.
        sendEvent((byte) 2, appVersion, action, category);
    }

    /**
     * Example: itemType "screen", contentType "menu", itemId "42", message "hi" gives content_type
     * "screen_menu", key "screen" = "m_42" and Message "sc_m_hi". contentType must be non-empty,
     * and itemType must have at least two characters when message is given.
     */
    public void trackContentSelection(String itemType, String contentType, String itemId, String message) {
        Bundle params = new Bundle();
        StringBuffer sBuf = new StringBuffer(itemType);
        sBuf.append('_').append(contentType);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, sBuf.toString());
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);

        sBuf.setLength(0);
        sBuf.append(contentType.charAt(0)).append('_').append(itemId);
        params.putString(itemType, sBuf.toString());

        if (message != null) {
            sBuf.setLength(0);
            sBuf.append(itemType.substring(0, 2)).append('_').append(contentType.charAt(0)).append('_').append(message);

            // The message value is capped at 100 characters.
            String text = sBuf.length() > 100 ? sBuf.substring(0, 100) : sBuf.toString();
            params.putString("Message", text);
        }

        logFirebaseEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    public void trackRelink(Throwable e) {
        Preferences prefs = Preferences.getInstance();
        if (e == null) {
            // Success and failure each have their own one-shot flag, so each is reported at most
            // once; type 16 matches the 'C' bit.
            if (prefs.getBoolean("l.relink_suc", true)) {
                String message = String.format("%s/%d/%s", Build.MODEL, Build.VERSION.SDK_INT, PackageChecker.getSupportedAbis());
                sendEvent((byte) 16, "relink", "success", message);
                prefs.putBoolean("l.relink_suc", false).commit();
            }
        } else if (prefs.getBoolean("l.relink_fail", true)) {
            String message = String.format("%s/%d/%s/%s", Build.MODEL, Build.VERSION.SDK_INT, PackageChecker.getSupportedAbis(), formatStackTrace(e, 1));
            sendEvent((byte) 16, "relink", "fail", message);
            prefs.putBoolean("l.relink_fail", false).commit();
        }
    }


    /**
     * Produces "exception/frame,frame,...[model/sdk]", where maxCount is clamped to the available
     * frames. For example, maxCount 1 gives one "class.method(file:line)," entry before the device
     * suffix.
     */
    public static String formatStackTrace(Throwable e, int maxCount) {
        StackTraceElement[] stackElements = e.getStackTrace();

        StringBuffer sBuf = new StringBuffer(e.toString());
        sBuf.append('/');
        if (stackElements != null) {
            if (maxCount > stackElements.length) {
                maxCount = stackElements.length;
            }
            for (int i = 0; i < maxCount; i++) {
                sBuf.append(String.format("%s.%s(%s:%d),", stackElements[i].getClassName(), stackElements[i].getMethodName(), stackElements[i].getFileName(), stackElements[i].getLineNumber()));
            }
        }
        sBuf.append(String.format("[%s/%d]", Build.MODEL, Build.VERSION.SDK_INT));

        return sBuf.toString();
    }

    public void sendEvent(byte eventType, String category, String action, String label) {
        // A hit is sent only if the type shares a bit with the mask; for example, type 2 with mask
        // 0x03 is sent, and with mask 0x01 it is dropped.
        if ((eventMask & eventType) != 0) {
            try {
                if (googleTracker != null) {
                    googleTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
                }
            } catch (Exception e) {
                // skip
            }
        }
    }

    public void logFirebaseEvent(String eventName, Bundle params) {
        try {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(eventName, params);
            }
        } catch (Exception e) {
            // skip
        }
    }
}
