package com.google.firebase.a;

/**
 * Stand-in for Remote Config's "fetch throttled" exception, under the name the app checks.
 */
public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
