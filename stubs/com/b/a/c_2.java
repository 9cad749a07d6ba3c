package com.b.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the native-library loader (a relinker), under the names the app calls: a() loads
 * the library by handing on to System.loadLibrary and tells the callback c_3 how it went.
 */
public class c_2 {
    public interface c_3 {
        void a();

        void a(Throwable error);
    }

    public static void a(Context context, String library, c_3 callback) {
        try {
            System.loadLibrary(library);
        } catch (Throwable e) {
            Log.i("NativeLoader", "loadLibrary " + library + ": " + e);
            callback.a(e);
            return;
        }
        Log.i("NativeLoader", "loaded " + library);
        callback.a();
    }
}
