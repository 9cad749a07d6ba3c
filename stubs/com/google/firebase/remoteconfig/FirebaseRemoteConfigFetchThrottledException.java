package com.google.firebase.remoteconfig;

/**
 * Stand-in for Remote Config's "fetch throttled" exception.
 */
public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    public FirebaseRemoteConfigFetchThrottledException(String message) {
        super(message);
    }
}
