/*
 * Turns a second count into a clock-style duration string.
 */
package com.valrolin.util;

/**
 * Formats a length of time given in seconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {
    public static String format(int seconds) {
        // E.g. 3725 gives h 1, m 2, s 5 and so "1:02:05"; 125 gives "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
