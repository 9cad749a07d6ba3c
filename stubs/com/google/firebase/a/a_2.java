package com.google.firebase.a;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Firebase Remote Config under the names the app calls: a() the instance, a(long)
 * fetch, b() activate, b(prefix) the keys, a(key) a value. No config service is reachable, so a
 * fetch fails and nothing is ever fetched.
 */
public class a_2 {
    private static a_2 instance;

    public static synchronized a_2 a() {
        if (instance == null) instance = new a_2();
        return instance;
    }

    public Task<Void> a(long cacheExpirationSeconds) {
        Log.i("RemoteConfig", "fetch, cache " + cacheExpirationSeconds + " s: no config service");
        return Task.failed(new Exception("no remote config service"));
    }

    public boolean b() {
        return false;
    }

    public Set<String> b(String prefix) {
        return Collections.emptySet();
    }

    public String a(String key) {
        return "";
    }
}
