/*
 * Checks the application's uncaught exception handler without ending the test run. crash installs
 * a security manager that turns System.exit into an exception carrying the exit status, then puts
 * the old manager back. The first test expects a crash naming the Host header to clear the saved
 * last URL, store a time about six hours ahead, report a fixed crash message and send a crash hit.
 * The second expects any other crash to leave both preferences alone.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;
import com.valrolin.util.Preferences;

import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Runs the crash handler with System.exit turned into an exception carrying the status. */
    static int crash(Throwable t) {
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException(String.valueOf(status));
            }
        });
        try {
            ((App) RuntimeEnvironment.getApplication()).uncaughtException(Thread.currentThread(), t);
            // -1 means the handler returned without calling exit.
            return -1;
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void hostHeaderCrashIsRecordedReportedAndExitsWithTwo() {
        Preferences.getInstance().put("l.last_url", "http://m.youtube.com/").commit();
        Tracker.hits.clear();
        long before = System.currentTimeMillis();

        assertEquals(2, crash(new IllegalArgumentException("Null or empty value for header \"Host\"")));

        Preferences prefs = Preferences.getInstance();
        assertNull(prefs.getString("l.last_url", null));
        long ts = prefs.getLong("l.e_my_ts", 0);
        // The stored time must lie six hours (6 * 3600 * 1000 ms) past some moment between just
        // before the crash and the check.
        assertTrue(ts >= before + 6 * 3600 * 1000L && ts <= System.currentTimeMillis() + 6 * 3600 * 1000L);
        assertEquals("Mobile YouTube Crash", FirebaseCrash.reported.get(FirebaseCrash.reported.size() - 1).getMessage());
        Map<String, String> hit = Tracker.hits.get(Tracker.hits.size() - 1);
        assertEquals("crash", hit.get("action"));
        // Only the prefix is checked: the fixed start, then the reported exception's type and
        // message; whatever follows is not compared.
        assertTrue(hit.get("label"), hit.get("label").startsWith("X/35/java.lang.RuntimeException: Mobile YouTube Crash/"));
    }

    @Test
    public void otherCrashKeepsTheLastUrl() {
        Preferences.getInstance().put("l.last_url", "http://a.example/").commit();
        assertEquals(2, crash(new IllegalStateException("boom")));
        assertEquals("http://a.example/", Preferences.getInstance().getString("l.last_url", null));
        // 0 is the default, so this shows that no timestamp was stored.
        assertEquals(0, Preferences.getInstance().getLong("l.e_my_ts", 0));
        assertTrue(Tracker.hits.get(Tracker.hits.size() - 1).get("label").startsWith("X/35/java.lang.IllegalStateException: boom/"));
    }
}
