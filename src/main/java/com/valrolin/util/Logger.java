/*
 * Sends the app's log lines to Android's logcat, all under the shared tag field. The entry points
 * differ only in log level, and logError, logException and logMessage just route to error and log.
 * Messages pass through format, and trace finds its caller by scanning the current thread's stack.
 */
package com.valrolin.util;

import android.util.Log;

/**
 * Writes to logcat under one tag. Messages are printf formats; trace names the calling method.
 */
public class Logger {
    /**
     * Public and mutable: changing it relabels every later message of the process.
     */
    public static String tag = "Valrolin";

    public static void init() {
        Log.d(tag, "logger ready");
    }

    public static void log(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void log(Throwable e) {
        Log.w(tag, getStackTrace(e));
    }

    public static void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void trace() {
        Log.v(tag, caller());
    }

    public static void trace(String format, Object... args) {
        Log.v(tag, caller() + " " + format(format, args));
    }

    public static void error(Throwable e) {
        Log.e(tag, getStackTrace(e));
    }

    /**
     * Same as error, logged at error level; logException below is the same, and logMessage logs at
     * info level.
     */
    public static void logError(Throwable e) {
        error(e);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void logMessage(String format, Object... args) {
        log(format, args);
    }

    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    private static String format(String format, Object... args) {
        // Without args the text is logged verbatim, so log("100%") prints "100%" instead of
        // failing to parse; a null format prints as "null".
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    private static String caller() {
        // the frames above Logger's own are getStackTrace's (one on a JVM, two on Android); the
        // first frame below caller() and trace() is the method that called trace
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // First scan past the frames of the thread and VM up to Logger's own, then scan past all
        // Logger frames; the frame reached belongs to the code that called into Logger.
        int i = 0;
        while (!stack[i].getClassName().equals(Logger.class.getName())) i++;
        while (stack[i].getClassName().equals(Logger.class.getName())) i++;
        StackTraceElement e = stack[i];
        // Class and method only, without a line number, e.g. "com.x.Foo.bar".
        return e.getClassName() + "." + e.getMethodName();
    }
}
