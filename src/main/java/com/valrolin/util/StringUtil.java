/*
 * Tests one text against several candidate substrings.
 */
package com.valrolin.util;

public class StringUtil {

    /** True when text holds one of the parts; a null list holds none. */
    public static boolean containsAny(String[] parts, String text) {
        if (parts == null || text == null) return false;
        for (String part : parts) {
            // Stops at the first part found.
            if (text.contains(part)) return true;
        }
        return false;
    }
}
