/*
 * Finds a country code for the device from telephony, with the default locale as the last resort.
 */
package com.valrolin.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceIds {

    /** Upper-case country of the network, else of the SIM, else of the locale. */
    public static String getCountryCode(Context context) {
        String cc = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            cc = tm.getNetworkCountryIso();
            if (cc == null || cc.length() == 0) cc = tm.getSimCountryIso();
        } catch (Exception e) {
            Logger.log(e);
        }
        if (cc == null || cc.length() == 0) cc = Locale.getDefault().getCountry();
        // Upper-cased with Locale.US so the result does not depend on the device language, e.g.
        // "us" gives "US".
        return cc.toUpperCase(Locale.US);
    }
}
