package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Firebase Remote Config, with the members the app calls. No config service is
 * reachable, so a fetch fails and nothing is ever fetched.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i("RemoteConfig", "fetch, cache " + cacheExpirationSeconds + " s: no config service");
        // The cache expiration only goes to the log; the real fetch uses it to decide whether
        // cached values are fresh enough.
        return Task.failed(new Exception("no remote config service"));
    }

    public boolean activateFetched() {
        return false;
    }

    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }

    public String getString(String key) {
        return "";
    }
}
