/*
 * Tests the main activity's start-up effects: remote config, settings export and import, proxy
 * parsing, the config-named ad, APK download, path rules, analytics filtering, the overlay, the
 * tutorial and the native-library report. The tests share static state, namely AppConfig fields,
 * Preferences, the Downloader proxy, Tracker.hits and two settings files, and clean() resets it
 * before and after every test. serve() starts a local HTTP server that records every requested URI
 * in asked. Pointing the app's proxy at that server makes the app's outgoing requests land there,
 * so the tests can check what the app asked for.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.valrolin.proxy.Downloader;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.core.VideoInfo;

/** The main activity's start (settings and remote config, analytics, ad, overlays, native library) and update download. */
@RunWith(RobolectricTestRunner.class)
public class TubeMateStartTest {
    /**
     * The ini file that the import tests write and clean() deletes.
     */
    private static final String INI = AppConfig.storageRoot + "/.tubemate/pref.ini";
    /**
     * The server's handler threads add to this list while the test thread reads it, so it uses a
     * thread-safe copy-on-write list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    @Before
    @After
    public void clean() {
        if (server != null) server.stop(0);
        Downloader.setProxyAddress(null);
        AppConfig.maxDownloads = 2;
        new File(AppConfig.getPrefJsonPath()).delete();
        new File(INI).delete();
        Tracker.hits.clear();
    }

    /** Starts the main activity and waits for the native library's load, which ReLinker reports from its own thread. */
    static ActivityController<TubeMate> start() {
        ActivityController<TubeMate> c = Robolectric.buildActivity(TubeMate.class).setup();
        try {
            // Waits until the flag reads false. An absent flag counts as true, meaning the load
            // has not been reported yet. Checked exceptions are wrapped in AssertionError so
            // callers need no throws clause.
            DownloadsTest.waitFor(() -> !Preferences.getInstance().getBoolean("l.dbg_relink_s", true));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return c;
    }

    private String serve(String body) throws Exception {
        return serve(body, null);
    }

    /** A local server answering a .zip or .apk with file, anything else with body; gives its "host:port". */
    private String serve(final String body, final byte[] file) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            // Requests are absolute through the proxy, so the path of a URI ending in "/7.zip" is
            // "/7.zip" and matches.
            byte[] b = ex.getRequestURI().getPath().matches(".*\\.(zip|apk)") ? file : body.getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body, which is what HEAD needs.
            ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : b.length);
            if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void remoteConfigIsFetchedThroughTheProxyStoredAndApplied() throws Exception {
        // The proxy points at a server that answers the config request with pref_max_down 4.
        Preferences.getInstance().put("pref_conn_proxy", serve("{\"pref_max_down\":\"4\"}"))
                .put("from", "firebase").put("from2", "cfg.json").commit();
        start();
        // The config is fetched off the test thread, so the test polls up to 200 × 25 ms for the
        // new value.
        for (int i = 0; i < 200 && AppConfig.maxDownloads != 4; i++) Thread.sleep(25);

        assertEquals(4, AppConfig.maxDownloads);
        assertEquals("4", Preferences.getInstance().getString("pref_max_down", null));
        // After the fetch, l.cfx holds a time later than now.
        assertTrue(Preferences.getInstance().getLong("l.cfx", 0) > System.currentTimeMillis());
        // The first request through the proxy is the config request, with its query parameters.
        assertTrue(asked.get(0), asked.get(0).startsWith("http://m.tubemate.net/cfg.json?t=json&ver=3.0.0&pkg=zendenia.tubemate.beta&"));
    }

    @Test
    public void localSettingsAreExportedOnExitAndRestoredOnAFreshInstall() throws Exception {
        Preferences.getInstance().put("l.bm_urls", "http://a.example/|").put("other", "x").commit();
        // Taking the activity through to destroy is what triggers the export.
        start().pause().stop().destroy();
        Preferences.getInstance().edit().clear().commit();
        // The ini is overwritten after the export, yet only l.bm_urls comes back and neither
        // "other" nor pref_speed_limit does, so the restore did not take values from this ini.
        FileUtils.write(INI, "pref_speed_limit=9\n");
        start();

        Preferences prefs = Preferences.getInstance();
        assertEquals("http://a.example/|", prefs.getString("l.bm_urls", null));
        assertNull(prefs.getString("other", null));
        assertNull(prefs.getString("pref_speed_limit", null));
    }

    @Test
    public void prefIniIsImportedOnAFreshInstall() throws Exception {
        // Covers each kind of line: two _fixed folder keys, booleans, an unknown key, a line
        // without '=', and a speed limit.
        FileUtils.write(INI, "pref_folder_fixed=/sd/V\npref_storage_mp3__fixed=/sd/A\npref_https=false\n"
                + "pref_scrollbutton=true\npref_play_on_page=false\nother=1\nbroken\npref_speed_limit=9\n");
        start();

        Preferences prefs = Preferences.getInstance();
        // The _fixed keys are stored under pref_folder and pref_folder_audio.
        assertEquals("/sd/V", prefs.getString("pref_folder", null));
        assertEquals("/sd/A", prefs.getString("pref_folder_audio", null));
        // Booleans are stored as Boolean, while the speed limit stays the string "9".
        assertEquals(Boolean.FALSE, prefs.all().get("pref_play_on_page"));
        assertEquals("9", prefs.all().get("pref_speed_limit"));
        // pref_https, pref_scrollbutton and the unknown key are not imported, and the malformed
        // line does not stop the import.
        assertNull(prefs.getString("pref_https", null));
        assertNull(prefs.getString("pref_scrollbutton", null));
        assertNull(prefs.getString("other", null));
    }

    @Test
    public void proxyIsTakenFromHostAndPortAndClearedWhenInvalid() throws Exception {
        String proxy = serve("ok");
        AppConfig.setProxy(RuntimeEnvironment.getApplication(), " " + proxy.replace(":", " : ") + ":x ");
        assertEquals("ok", Downloader.getInstance().fetch("http://config.invalid/a"));
        // The proxy receives the full absolute URI.
        assertEquals("http://config.invalid/a", asked.get(0));

        Preferences.getInstance().put("pref_conn_proxy", "127.0.0.1").commit();
        // A host without a port is not accepted, so the next fetch goes direct (the server sees
        // only the path) and the stored preference is removed.
        AppConfig.setProxy(RuntimeEnvironment.getApplication(), "127.0.0.1");
        assertEquals("ok", Downloader.getInstance().fetch("http://" + proxy + "/direct"));
        assertEquals("/direct", asked.get(1));
        assertNull(Preferences.getInstance().getString("pref_conn_proxy", null));
    }

    @Test
    public void adNamedByTheConfigShowsItsPageAndDoNotShowAgainSticks() throws Exception {
        // Builds in memory the ad archive with one index.html page.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>ad</html>".getBytes());
        }
        // The config's "ha" value gives the ad id 7 and its archive URL, which the server answers
        // with the zip.
        Preferences.getInstance().put("pref_conn_proxy", serve("{\"ha\":\"7;http://ads.example/7.zip\"}", zip.toByteArray())).commit();
        start();
        Dialog ad = null;
        for (int i = 0; i < 200 && ad == null; i++, Thread.sleep(25)) {
            // Idles on each turn so the dialog, which is created after the background download,
            // gets shown.
            shadowOf(Looper.getMainLooper()).idle();
            ad = ShadowDialog.getLatestDialog();
        }
        assertTrue(asked.contains("http://ads.example/7.zip"));
        String dir = AppConfig.storageRoot + "/.tubemate/ad/7";
        WebView page = ad.findViewById(R.id.dlg_ad_webview);
        assertEquals("file://" + dir + "/index.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The last analytics event records the ad as shown, with content type z_HA7_house.
        Object[] shown = FirebaseAnalytics.getInstance(ad.getContext()).events.get(FirebaseAnalytics.getInstance(ad.getContext()).events.size() - 1);
        assertEquals("z_HA7_house", ((Bundle) shown[1]).getString("content_type"));
        assertEquals("shown", ((Bundle) shown[1]).getString("item_id"));
        // The "hoi" JavaScript interface is present on the local page and removed once the page
        // navigates to a remote URL.
        assertNotNull(shadowOf(page).getJavascriptInterface("hoi"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/more.html");
        assertEquals("http://ads.example/more.html", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(page).getJavascriptInterface("hoi"));

        // The don't-show-again box becomes visible only after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CheckBox noAgain = ad.findViewById(R.id.cb_no_again);
        assertEquals(View.VISIBLE, noAgain.getVisibility());
        noAgain.setChecked(true);
        ad.findViewById(R.id.dlg_ad_imgbtn).performClick();
        assertFalse(ad.isShowing());
        // Closing with the box checked stores l.nm_a7 and deletes the unpacked ad folder.
        assertTrue(Preferences.getInstance().getBoolean("l.nm_a7", false));
        assertFalse(new File(dir).exists());

        start();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog opened on the next start, so the ad for id 7 stays hidden.
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void apkLinkIsDownloadedWithProgressThenOfferedToTheInstaller() throws Exception {
        // The server answers any .apk path with 40 KiB of zeros.
        Downloader.setProxyAddress(serve("", new byte[40 * 1024]));
        TubeMate main = start().get();
        shadowOf(main.getCurrentWebView()).getDownloadListener()
                .onDownloadStart("http://apps.example/new.apk", "", null, "application/vnd.android.package-archive", 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent chooser = null;
        // The download runs in the background, so the test polls up to 200 × 25 ms for the started
        // chooser.
        for (int i = 0; i < 200 && chooser == null; i++, Thread.sleep(25)) chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idle();

        // The progress is in KiB: 40 × 1024 bytes gives a maximum and final progress of 40.
        assertEquals(40, progress.getMax());
        assertEquals(40, progress.getProgress());
        assertFalse(progress.isShowing());
        // The chooser wraps the install intent, whose data points at the downloaded file.
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(40 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void pathsAreAllowedOnTheMainStorageAndOnListedOrWritableSecondaryOnes() throws Exception {
        // These static fields are saved here and restored in finally, so other tests see their
        // original values.
        String[] dirs = AppConfig.externalDirs;
        boolean writable = AppConfig.secondaryWritable;
        try {
            assertFalse(AppConfig.isPathAllowed(null));
            assertTrue(AppConfig.isPathAllowed(AppConfig.storageRoot + "/Video"));
            AppConfig.externalDirs = null;
            // With no external dirs, any path outside storageRoot is refused, and null is always
            // refused.
            assertFalse(AppConfig.isPathAllowed("/sd/Video"));

            AppConfig.externalDirs = new String[]{AppConfig.storageRoot, "/sd"};
            AppConfig.secondaryWritable = false;
            assertTrue(AppConfig.isPathAllowed("/sd/Video"));
            assertFalse(AppConfig.isPathAllowed("/other"));

            AppConfig.secondaryWritable = true;
            // When secondary storage is writable, a listed secondary dir is refused, but the app's
            // cache dir is allowed.
            assertFalse(AppConfig.isPathAllowed("/sd/Video"));
            assertTrue(AppConfig.isPathAllowed(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        } finally {
            AppConfig.externalDirs = dirs;
            AppConfig.secondaryWritable = writable;
        }
    }

    @Test
    public void startIsReportedAndEventMasksFilter() {
        start();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The last Firebase event after a start is app_open.
        assertEquals("app_open", firebase.events.get(firebase.events.size() - 1)[0]);

        AnalyticsTracker tracker = AnalyticsTracker.getCurrent();
        try {
            tracker.setEventFilter("F");
            Tracker.hits.clear();
            int events = firebase.events.size();
            sendSome(tracker);
            // With filter "F", only the crash hit is sent and no Firebase event is logged.
            assertEquals(1, Tracker.hits.size());
            assertEquals("crash", Tracker.hits.get(0).get("action"));
            assertEquals(events, firebase.events.size());

            tracker.setEventFilter("EA");
            Tracker.hits.clear();
            sendSome(tracker);
            // With "EA", the hits are E_cat and then E_F007, and add_to_cart is the first Firebase
            // event after the count.
            assertEquals(2, Tracker.hits.size());
            assertEquals("E_cat", Tracker.hits.get(0).get("action"));
            assertEquals("E_F007", Tracker.hits.get(1).get("action"));
            assertEquals("add_to_cart", firebase.events.get(events)[0]);
        } finally {
            // The tracker is shared, so the filter is set to "C" even when an assert fails.
            tracker.setEventFilter("C");
        }
    }

    /**
     * The hit order the asserts expect follows the order of these calls.
     */
    private static void sendSome(AnalyticsTracker tracker) {
        tracker.trackCrash("c");
        tracker.trackAction("cat", "act");
        tracker.trackFileEvent(7, "boom", false);
        tracker.trackAddToCart("Bookmark", "x");
    }

    @Test
    public void overlayShowsOnceAndATouchOrBackDismissesIt() {
        TubeMate first = start().get();
        ViewGroup overlay = first.findViewById(R.id.main_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // An ACTION_UP anywhere on the overlay hides it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, overlay.getVisibility());

        ActivityController<TubeMate> second = start();
        overlay = second.get().findViewById(R.id.main_overlay);
        // On the second start the overlay has one child, and the back key hides it.
        assertEquals(1, overlay.getChildCount());
        second.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, overlay.getVisibility());
        second.pause().stop().destroy();

        // After the second start's full lifecycle, a third start leaves the overlay hidden.
        assertEquals(View.GONE, start().get().findViewById(R.id.main_overlay).getVisibility());
    }

    @Test
    public void firstFoundVideoShowsTheTutorialStepByStepOnce() {
        TubeMate main = start().get();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int views = decor.getChildCount();
        main.onVideoFound(new VideoInfo(0, "http://v.example/a.mp4", "A", "http://v.example/"), false);
        shadowOf(Looper.getMainLooper()).idle();
        // The tutorial step is added to the decor view after the children that were already there.
        ViewGroup step = (ViewGroup) decor.getChildAt(views);
        assertEquals("A video was found on this page.", ((TextView) step.getChildAt(0)).getText().toString());
        step.performClick();
        step = (ViewGroup) decor.getChildAt(views);
        assertEquals("Tap Download to choose its format and save it.", ((TextView) step.getChildAt(0)).getText().toString());
        step.performClick();
        // Clicking the second step removes it, so the decor view is back to its original child
        // count.
        assertEquals(views, decor.getChildCount());

        main.onVideoFound(new VideoInfo(0, "http://v.example/b.mp4", "B", "http://v.example/"), false);
        shadowOf(Looper.getMainLooper()).idle();
        // A later video found adds no tutorial.
        assertEquals(views, decor.getChildCount());
    }

    @Test
    public void nativeLibraryLoadsAndItsSuccessIsReportedOnce() {
        TubeMate first = start().get();
        assertFalse(first.isFinishing());
        assertFalse(Preferences.getInstance().getBoolean("l.dbg_relink_s", true));
        // Counts the relink hits as pieces minus one. For example, "a category=relink b" splits
        // into 2 pieces, giving 1.
        assertEquals(1, Tracker.hits.toString().split("category=relink").length - 1);
        assertTrue(Tracker.hits.toString(), Tracker.hits.toString().contains("action=success"));

        Tracker.hits.clear();
        assertFalse(start().get().isFinishing());
        // A later start sends no relink hit.
        assertTrue(Tracker.hits.toString(), !Tracker.hits.toString().contains("relink"));
    }
}
