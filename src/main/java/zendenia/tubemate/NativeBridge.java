/*
 * Loads the native library through ReLinker and forwards messages to one static NativeListener. On
 * success it sends a one-time analytics event and calls the native method c with the context. On
 * failure it reports once; the first failure on an install that never loaded successfully posts
 * the retry runnable, and any other failure finishes the activity. onNativeMessage and getStatus
 * are static entry points that forward to the registered listener.
 */
package zendenia.tubemate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.getkeepsafe.relinker.ReLinker;
import com.valrolin.util.Preferences;

public class NativeBridge {

    public static final int RET_SUCCESS = 0;
    public static final int RET_ERR = -1;
    public static final int RET_CANCELED = -255;

    public static final int STATUS_RUN = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_CANCELED = 2;

    public static final int MSG_LOG = 0;
    public static final int MSG_INFO = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_EXIT = 3;
    public static final int MSG_ERR = 4;
    public static final int MSG_STATUS = 5;

    private Context context;
    private final Handler handler;

    public static interface NativeListener {
        public int onMessage(int type, String json);

        public int getStatus();
    }

    /**
     * Single shared listener that setListener replaces; onNativeMessage returns 0 while it is
     * null.
     */
    public static NativeListener listener = null;

    public static native void a();

    public static native void b();

    public native int c(Object wrapper);

    public native void d(Object wrapper, Object https);

    public static int onNativeMessage(int type, String json) {
        if (listener != null) {
            return listener.onMessage(type, json);
        }
        return 0;
    }

    public static void setListener(NativeListener newListener) {
        listener = newListener;
    }

    public static int getStatus() {
        return listener.getStatus();
    }

    public NativeBridge(Context context, final Runnable retryProc) {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's Looper, so the retry runnable
        // runs on that thread, which must have a Looper.
        this.handler = new Handler();

        ReLinker.loadLibrary(context, "tubemate", new ReLinker.LoadListener() {
            @Override
            public void success() {
                try {
                    Preferences zPref = Preferences.getInstance();
                    // Turned false after the first success, so the event is sent once while the
                    // preference persists. failure() also reads it to learn whether the library
                    // has ever loaded.
                    if (zPref.getBoolean("l.dbg_relink_s", true)) {
                        AnalyticsTracker.getCurrent().trackRelink(null);
                        zPref.edit().putBoolean("l.dbg_relink_s", false).commit();
                    }
                } catch (Throwable e) {
                }
                NativeBridge.this.c(NativeBridge.this.context);
            }

            @Override
            public void failure(Throwable error) {
                try {
                    Preferences zPref = Preferences.getInstance();
                    if (zPref.getBoolean("l.dbg_relink_f", true)) {
                        AnalyticsTracker.getCurrent().trackRelink(error);
                        zPref.edit().putBoolean("l.dbg_relink_f", false).commit();

                        // Retry happens only when this is the first recorded failure and no
                        // success was ever stored. Every other path casts context to Activity and
                        // finishes it.
                        if (zPref.getBoolean("l.dbg_relink_s", true)) {
                            postRunnable();
                            return;
                        }
                    }
                } catch (Throwable e) {
                }
                ((Activity) NativeBridge.this.context).finish();
            }

            public void postRunnable() {
                handler.post(retryProc);
            }
        });
    }
}
