/*
 * Asks PackageManager about installed apps, starts the system uninstall screen, and answers small
 * device and locale questions. Every method is static; the only shared state is the features bits.
 */
package com.valrolin.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Installed-package queries and small device facts.
 */
public class PackageChecker {
    /** Feature bits this build carries; hasFeature tests them. */
    public static byte features = 0x03;

    /**
     * True only when every bit of mask is set in features, e.g. mask 0x05 needs both 0x01 and
     * 0x04.
     */
    public static boolean hasFeature(byte mask) {
        return (features & mask) == mask;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra info; the call matters only for whether it throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed version code, or 0 when the package is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        // A null name counts as not installed instead of being passed to PackageManager.
        if (packageName == null) return 0;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void uninstall(Context context, String packageName) {
        // Only asks the system to show its uninstall dialog; the user confirms, and this returns
        // before anything is removed.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        // NEW_TASK is required when the context is not an activity, e.g. an application or service
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A context with the device's default dialog theme, for dialogs over any activity. */
    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    /** The device's ABIs, e.g. "arm64-v8a,armeabi-v7a". */
    public static String getSupportedAbis() {
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    /** "pt_BR" or "pt-rBR" gives pt/BR, "fil" the language alone; null or empty gives the default. */
    public static Locale toLocale(String lang, Locale defaultLocale) {
        if (lang == null || lang.length() == 0) return defaultLocale;
        // The separator is "_" or "-", optionally followed by "r" as in resource folder names; the
        // limit of 2 keeps any remainder in the country part, e.g. "pt-rBR" gives ["pt", "BR"].
        String[] parts = lang.split("[_-]r?", 2);
        // A single part, as for "fil", yields a language-only locale.
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
