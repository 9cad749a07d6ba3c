package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play Services' availability check: the stand-in services in stubs/ are always
 * there.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real check inspects the device's installed Play services.
        return ConnectionResult.SUCCESS;
    }
}
