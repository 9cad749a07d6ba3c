package com.valrolin.ads;

/**
 * Stand-in for the ad SDK's event names: the name reported for each kind of ad.
 */
public class AdEvents {
    private static final String[] NAMES = {"banner", "interstitial", "native", "house"};

    public static String getEventName(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "unknown";
    }
}
