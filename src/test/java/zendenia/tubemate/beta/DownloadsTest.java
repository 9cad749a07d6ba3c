/*
 * Drives the download flow of TubeMate under Robolectric against a local HttpServer, then checks
 * the files written to a temporary folder, the database rows, DownloadService's items and the
 * analytics events. Each test gets fresh singletons and a new server from setUp, and startMain
 * must run before anything reads the service field. The helpers idle the main looper after every
 * click, because the dialogs and the results from background downloads are posted to it. Later
 * tests call ConverterLauncher, TubeDatabase and DownloadController directly. PlayerTest reuses
 * the static dialog helpers.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrolin.util.Preferences;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.web.JsCallbackBridge;
import zendenia.tubemate.v2.download.DownloadController;
import zendenia.tubemate.v2.download.DownloadJob;
import zendenia.tubemate.v2.download.MediaLibrary;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Only the length of MEDIA and byte-for-byte equality are checked, never its content; 70000
     * bytes is what the list later shows as "70 kB".
     */
    static final byte[] MEDIA = new byte[70000];
    HttpServer server;
    String host;
    File folder;
    /**
     * Set only by startMain, so a test that reads it must start the activity first.
     */
    DownloadService service;

    /** A fresh database and library, and a media server on 127.0.0.1. */
    @Before
    public void setUp() throws Exception {
        // TubeDatabase and MediaLibrary keep static instances, which would otherwise carry over
        // the database of an earlier test.
        resetSingletons();
        // Port 0 lets the system choose a free port; host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The transcript's second entry, at 1.5 s with "Hello", is what the mp3 test later
            // expects as Start=1500 in the .smi file; every other path gets MEDIA.
            byte[] body = path.equals("/tt.xml") ? "<transcript><text start=\"0.5\" dur=\"1\"/><text start=\"1.5\" dur=\"2\">Hello</text></transcript>".getBytes() : MEDIA;
            // Only /missing.mp4 answers 404, which is the failing download; the declared length
            // matches the body exactly.
            exchange.sendResponseHeaders(path.equals("/missing.mp4") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        folder = Files.createTempDirectory("video").toFile();
        // Downloads land in the temporary folder, so tests can read the files back from there.
        Preferences.getInstance().put("pref_folder", folder.getPath()).commit();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, before the next test binds a new one.
        server.stop(0);
    }

    public static void resetSingletons() throws Exception {
        // The instance field is private, hence reflection; setting it to null makes the next
        // getInstance open the database afresh.
        Field db = TubeDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        MediaLibrary.instance = null;
    }

    /** The main activity, with the system's part of binding DownloadService done. */
    TubeMate startMain() {
        // The service is built first and its binder registered with the shadow application, so
        // TubeMate's bindService during setup connects to this very instance; doing it after
        // buildActivity would leave the binding unanswered.
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        return Robolectric.buildActivity(TubeMate.class).setup().get();
    }

    /**
     * Polls at most 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round so
     * results posted by download threads run; the final assert fails the test if the condition
     * never held.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    public static AlertDialog dialog() {
        // Idling first shows any dialog that was only posted, so the latest one is the dialog just
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pick(ListView list, int position) {
        // No view and id 0 are passed; only the position picks the entry.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of a row of the list shown, laid out first. */
    public static View row(TubeMate main, int row, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // A RecyclerView has no child views until it is measured and laid out, so rows are
        // reachable only after this, and only those that fit 480 by 800.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row).findViewById(id);
    }

    public static CharSequence text(TubeMate main, int row, int id) {
        return ((TextView) row(main, row, id)).getText();
    }

    /**
     * Only site 5 gets a pageUrl, carrying a language pair and the transcript URL; the video has
     * the single format 18 with one URL, and format is the index picked in the format dialog
     * before the choice is confirmed.
     */
    void download(TubeMate main, int siteId, String path, int format) {
        VideoInfo video = new VideoInfo(siteId, "v1");
        video.title = "Clip";
        video.pageUrl = siteId == 5 ? "en|English|" + host + "/tt.xml" : null;
        video.addFormat(18, "360p", null).setUrls(new ArrayList<String>(Arrays.asList(host + path)));
        main.downloadVideo(video);
        pick(dialog().getListView(), format);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** A video that a page's scan script reports as [src, title], downloaded from the video bar. */
    void downloadFound(TubeMate main, String src, String title) {
        // The page's scan is not run; instead the "tubemate" JavaScript interface is called
        // directly with index 0 and [src, title], as the script would.
        main.getCurrentWebView().loadUrl(host + "/page.html");
        ((JsCallbackBridge) shadowOf(main.getCurrentWebView()).getJavascriptInterface("tubemate")).a(0, new String[]{src, title});
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_video_download).performClick();
        pick(dialog().getListView(), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void spottedVideoIsDownloadedRecordedAndListedAndAFailureShowsAsFailed() throws Exception {
        TubeMate main = startMain();
        downloadFound(main, "v.mp4", "Clip");
        // The first dialog shown was the format list; the dialog that is now latest is the title
        // prompt.
        ListView formats = ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getListView();
        assertEquals("MP4 (MP4)", ((TextView) formats.getAdapter().getView(0, null, null)).getText());
        assertEquals("MP3 128k (MP4)", ((TextView) formats.getAdapter().getView(1, null, null)).getText());
        AlertDialog title = dialog();
        EditText input = (EditText) ((ViewGroup) title.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Clip", input.getText().toString());
        input.setText("My Clip");
        click(title, DialogInterface.BUTTON_POSITIVE);
        // The newest item is at index 0; a flags value of 0 is taken as finished before the file
        // is read.
        waitFor(() -> service.getItems().get(0).flags == 0);

        // The file name comes from the edited title plus the format's extension.
        File file = new File(folder, "My Clip.mp4");
        assertArrayEquals(MEDIA, Files.readAllBytes(file.toPath()));
        DownloadItem row = TubeDatabase.getInstance(main).queryItems(null).get(0);
        assertEquals(file.getPath(), row.getFullPath());
        assertEquals(MEDIA.length, row.totalSize);
        main.showScreen(R.id.screen_downloads);
        assertEquals("My Clip", text(main, 0, R.id.dw_list_title));
        // 70000 bytes shows as "70 kB", that is 70000 / 1000, not 1024-based.
        assertEquals("70 kB", text(main, 0, R.id.dw_list_info));

        // the next found video asks again, offering its page's title
        downloadFound(main, "missing.mp4", "Cats");
        title = dialog();
        assertEquals("Cats", ((EditText) ((ViewGroup) title.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getText().toString());
        click(title, DialogInterface.BUTTON_POSITIVE);
        // The 404 from /missing.mp4 leaves the item flagged FLAG_FAILED, with the file name still
        // taken from the offered title.
        waitFor(() -> service.getItems().get(0).flags == DownloadService.FLAG_FAILED);
        assertEquals("Cats.mp4", service.getItems().get(0).fileName);
        assertEquals("Failed", text(main, 0, R.id.dw_list_info));

        List<Object[]> events = FirebaseAnalytics.getInstance(main).events;
        // The two newest events are the finished and the failed download, each with its Bundle at
        // index 1; value is 1 for success and 0 for failure.
        Bundle done = (Bundle) events.get(events.size() - 2)[1], failed = (Bundle) events.get(events.size() - 1)[1];
        assertEquals("Download_mp4_Normal", done.getString("Type"));
        assertEquals(1, done.getLong("value"));
        assertEquals(0, failed.getLong("value"));
        assertTrue(failed.getString("Message").contains("404"));
    }

    @Test
    public void mp3FormatIsHandedToTheConverterAndSubtitlesAreWritten() throws Exception {
        // Version 70 meets the minimum of 70 set by installConverter, so the converter is started.
        installConverter(70);
        TubeMate main = startMain();
        download(main, 5, "/v.mp4", 1);
        // Confirms one further dialog that follows the format choice.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent convert = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(-7, convert.getIntExtra("CMD", 0));
        assertEquals(new File(folder, "Clip.mp4").getPath(), convert.getStringExtra("INPUT"));
        // The 0.5 s entry has no text and is left out; the 1.5 s entry becomes Start=1500, in
        // milliseconds, with the language as its class.
        String sami = new String(Files.readAllBytes(new File(folder, "Clip.smi").toPath()));
        assertTrue(sami, sami.contains("<SYNC Start=1500><P class='en'>Hello"));
    }

    @Test
    public void itemIsMovedThenDeletedFromTheItemMenu() throws Exception {
        File file = new File(folder, "a.mp4");
        Files.write(file.toPath(), MEDIA);
        new File(folder, "moved").mkdir();
        // The row is inserted before the activity starts, so the downloads screen lists it as row
        // 0.
        TubeDatabase.getInstance(RuntimeEnvironment.getApplication()).insertItem(new DownloadItem(135001, file.getPath(), 1, 0, null, 18, null, null));
        TubeMate main = startMain();
        main.showScreen(R.id.screen_downloads);

        row(main, 0, R.id.dw_list_btn_more).performClick();
        pick(dialog().getListView(), 3);
        // The folder chooser is a framework AlertDialog, so the support-library dialog() helper
        // can't fetch it.
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = (ListView) shadowOf(chooser).getView();
        assertEquals("moved", folders.getAdapter().getItem(1));
        pick(folders, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File moved = new File(folder, "moved/a.mp4");
        assertTrue(moved.exists() && !file.exists());
        // Moving also updates the stored path, not only the file.
        assertEquals(moved.getPath(), TubeDatabase.getInstance(main).queryItems(null).get(0).getFullPath());

        row(main, 0, R.id.dw_list_btn_more).performClick();
        pick(dialog().getListView(), 4);
        // Deleting removes the file, the database row and the service's item together.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(moved.exists());
        assertTrue(TubeDatabase.getInstance(main).queryItems(null).isEmpty());
        assertTrue(service.getItems().isEmpty());
    }

    /** The converter app at versionCode (installed again over an older one). */
    public static void installConverter(int versionCode) {
        // The package and minimum version go into Preferences and only take effect once
        // AppConfig.loadSettings rereads them; installing again under the same package name
        // replaces the older PackageInfo.
        Preferences.getInstance().put("mc.pkg", "com.example.converter").put("mc.min_ver", 70).commit();
        AppConfig.loadSettings();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.converter";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void audioAndMergeIntentsReachTheConverterOnlyWhenItIsThereAndNewEnough() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.getInstance().put("pref_folder_audio", "/sd/mp3").commit();
        // Clears the package cached for the current variant, so the next lookup starts from
        // nothing.
        AppConfig.mcPackages[AppConfig.mcVariant] = null;
        DownloadItem item = new DownloadItem(135002, "/sd/Video/Song.mp4", 0, 2, "abc", 100018, "http://img.example/x.jpg", null);
        // Traced results: -1 with no converter installed, 0 when the installed version 69 is below
        // 70 and no activity starts, 1 once version 70 is installed and the intent is sent.
        assertEquals(-1, ConverterLauncher.startConversion(app, -7, item));
        installConverter(69);
        assertEquals(0, ConverterLauncher.startConversion(app, -7, item));
        assertNull(shadowOf(app).getNextStartedActivity());

        installConverter(70);
        assertEquals(1, ConverterLauncher.startConversion(app, -7, item));
        Intent audio = shadowOf(app).getNextStartedActivity();
        assertEquals("EXTERN_CONVERT com.example.converter.BaseActivity", audio.getAction() + " " + audio.getComponent().getClassName());
        // The output drops the extension and goes to pref_folder_audio: /sd/Video/Song.mp4 gives
        // /sd/mp3/Song.
        assertEquals("/sd/Video/Song.mp4 /sd/mp3/Song", audio.getStringExtra("INPUT") + " " + audio.getStringExtra("OUTPUT"));
        assertEquals("|-metadata|art_uri=http://img.example/x.jpg", audio.getStringExtra("META"));
        assertFalse(audio.getBooleanExtra("DEL_INPUT", true));

        assertEquals(1, ConverterLauncher.startConversion(app, 140, item));
        Intent merge = shadowOf(app).getNextStartedActivity();
        assertEquals(-2, merge.getIntExtra("CMD", 0));
        // For format 140 the inputs are the .m4v and .m4a of the same base name, joined by ':',
        // and the output is the .mp4.
        assertEquals("/sd/Video/Song.m4v:/sd/Video/Song.m4a /sd/Video/Song.mp4", merge.getStringExtra("INPUT") + " " + merge.getStringExtra("OUTPUT"));
    }

    @Test
    public void historyKeepsOneRowOverItsLimitAndSkipsARepeatedPage() throws Exception {
        Preferences.getInstance().put("w.hmax", 3).commit();
        TubeDatabase db = TubeDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 6; i++) {
            assertTrue(db.addHistory("http://a.example/" + i, "page " + i) > 0);
            Thread.sleep(2);
        }
        // Adding the URL of the newest row again returns -1 and adds no row.
        assertEquals(-1, db.addHistory("http://a.example/6", "again"));
        try (Cursor c = db.getHistory()) {
            // With w.hmax at 3, six inserts leave 4 rows, newest first: pages 6 down to 3, with 1
            // and 2 dropped.
            assertEquals(4, c.getCount());
            c.moveToFirst();
            assertEquals("http://a.example/6", c.getString(1));
            c.moveToLast();
            assertEquals("http://a.example/3", c.getString(1));
        }
    }

    @Test
    public void versionOneDatabaseIsMigrated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes a version-1 schema at the app's database path before TubeDatabase opens it, so
        // getInstance has to upgrade it.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tubemate.db"), null)) {
            old.execSQL("CREATE TABLE TB_FILE_INFO (id INTEGER PRIMARY KEY, filename TEXT NOT NULL, path TEXT NOT NULL, total_size INTEGER, vid TEXT, fmt INTEGER, c_date DATETIME)");
            old.execSQL("INSERT INTO TB_FILE_INFO VALUES (1, '', '/s/a.mp3', 10, 'mp3', 0, NULL), (2, '', '/s/b.mp4', 20, 'xyz', 18, NULL)");
            old.setVersion(1);
        }
        TubeDatabase db = TubeDatabase.getInstance(app);
        List<DownloadItem> items = db.queryItems("id");
        // A vid of 'mp3' becomes site 0 with a null videoId, while 'xyz' becomes site 1 with
        // videoId xyz.
        assertEquals("0 null 1 xyz", items.get(0).site + " " + items.get(0).videoId + " " + items.get(1).site + " " + items.get(1).videoId);
        // A history insert working after the upgrade shows the history table exists.
        assertTrue(db.addHistory("http://a.example/", "a") > 0);
    }

    static DownloadJob job(int code, String annotation, long size) {
        VideoInfo video = new VideoInfo(1, "v");
        // The format gets code % 100000 while the job keeps the full code: 100140 gives format
        // 140, and 18 stays 18.
        video.addFormat(code % 100000, "360p", annotation, false, size);
        return new DownloadJob(new ArrayList<VideoInfo>(Arrays.asList(video)), code);
    }

    /** Answers the dialog shown, giving its title. */
    static String answer(int which) {
        AlertDialog dialog = dialog();
        // The title is read before the click, which dismisses the dialog.
        String title = ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
        click(dialog, which);
        return title;
    }

    @Test
    public void controllerChecksAskInTurnThenHandTheJobOn() {
        List<DownloadJob> ready = new ArrayList<DownloadJob>();
        DownloadController controller = new DownloadController(Robolectric.buildActivity(TubeMate.class).setup().get());
        assertTrue(controller.start(job(100140, null, 0), ready::add));
        // A second job started while the first one's dialogs are open is refused and never reaches
        // ready.
        assertFalse(controller.start(job(18, null, 0), ready::add));
        // Answering the first dialog with No still leads on to WARNING; answering that with Yes
        // stores pref_mc_mp3_shine and hands the first job on.
        assertEquals("Notice", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("WARNING", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Preferences.getInstance().getBoolean("pref_mc_mp3_shine", false));
        // A format annotated "* 720p" asks its own WARNING before being handed on.
        assertTrue(controller.start(job(134, "* 720p", 0), ready::add));
        assertEquals("WARNING", answer(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100140, ready.get(0).formatCode);
        assertEquals(134, ready.get(1).formatCode);
    }

    @Test
    public void noSpaceOrNoToTheCapacityWarningDropsTheJob() {
        List<DownloadJob> ready = new ArrayList<DownloadJob>();
        DownloadController controller = new DownloadController(Robolectric.buildActivity(TubeMate.class).setup().get());
        // 1 << 40 bytes, 1099511627776, exceeds the free space, so the job is dropped with a
        // notice.
        assertTrue(controller.start(job(18, null, 1L << 40), ready::add));
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Not enough free space."));
        assertTrue(controller.start(job(100018, null, 0), ready::add));
        // Both a No and a cancel on the capacity warning drop the 100018 job; only the plain 18
        // job reaches ready.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.start(job(100018, null, 0), ready::add));
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.start(job(18, null, 0), ready::add));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.size());
        assertEquals(18, ready.get(0).formatCode);
    }
}
