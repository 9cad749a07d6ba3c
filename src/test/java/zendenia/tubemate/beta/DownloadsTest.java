package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valrolin.util.Preferences;

import zendenia.tubemate.ConverterLauncherTest;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.download.MediaLibrary;

import java.io.File;
import java.io.OutputStream;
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
    static final byte[] MEDIA = new byte[70000];
    HttpServer server;
    File folder;
    DownloadService service;

    /** A fresh database and library, a media server on 127.0.0.1, and the service the main activity binds. */
    @Before
    public void setUp() throws Exception {
        resetSingletons();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/tt.xml") ? "<transcript><text start=\"1.5\" dur=\"2\">Hello</text></transcript>".getBytes() : MEDIA;
            exchange.sendResponseHeaders(path.equals("/missing.mp4") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        folder = Files.createTempDirectory("video").toFile();
        Preferences.getInstance().put("pref_folder", folder.getPath()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    public static void resetSingletons() throws Exception {
        Field db = TubeDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        MediaLibrary.instance = null;
    }

    TubeMate startMain() throws Exception {
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        TubeMate main = Robolectric.buildActivity(TubeMate.class).setup().get();
        waitFor(() -> service.ready);
        return main;
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pick(ListView list, int position) {
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    VideoInfo video(String path) {
        VideoInfo video = new VideoInfo(0, "v1");
        video.title = "Clip";
        StreamFormat format = video.addFormat(18, "360p", null);
        format.setUrls(new ArrayList<String>(Arrays.asList("http://127.0.0.1:" + server.getAddress().getPort() + path)));
        return video;
    }

    /** The row views of the downloads screen, once shown. */
    static RecyclerView showDownloads(TubeMate main) {
        main.showScreen(R.id.screen_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void spottedVideoIsDownloadedRecordedAndListed() throws Exception {
        TubeMate main = startMain();
        main.downloadVideo(video("/v.mp4"));
        AlertDialog formats = dialog();
        assertEquals("MP4 (360p)", ((TextView) formats.getListView().getAdapter().getView(0, null, null)).getText());
        assertEquals("MP3 128k (360p)", ((TextView) formats.getListView().getAdapter().getView(1, null, null)).getText());
        pick(formats.getListView(), 0);
        click(formats, DialogInterface.BUTTON_POSITIVE);

        AlertDialog title = dialog();
        find(title.getWindow().getDecorView(), EditText.class).setText("My Clip");
        click(title, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !service.getItems().isEmpty() && service.getItems().get(0).flags == 0);

        File file = new File(folder, "My Clip.mp4");
        assertArrayEquals(MEDIA, Files.readAllBytes(file.toPath()));
        List<DownloadItem> rows = TubeDatabase.getInstance(main).queryItems(null);
        assertEquals(file.getPath(), rows.get(0).getFullPath());
        assertEquals(MEDIA.length, rows.get(0).totalSize);
        assertEquals(18, rows.get(0).format);

        RecyclerView list = showDownloads(main);
        assertEquals("My Clip", ((TextView) list.getChildAt(0).findViewById(R.id.dw_list_title)).getText());
        assertEquals("70 kB", ((TextView) list.getChildAt(0).findViewById(R.id.dw_list_info)).getText());
    }

    @Test
    public void mp3FormatIsHandedToTheConverterAndSubtitlesAreWritten() throws Exception {
        ConverterLauncherTest.installConverter(70);
        TubeMate main = startMain();
        VideoInfo video = video("/v.mp4");
        video.siteId = 5;
        video.pageUrl = "en|English|http://127.0.0.1:" + server.getAddress().getPort() + "/tt.xml";
        main.downloadVideo(video);
        pick(dialog().getListView(), 1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent convert = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(-7, convert.getIntExtra("CMD", 0));
        assertEquals(new File(folder, "Clip.mp4").getPath(), convert.getStringExtra("INPUT"));
        assertEquals(100018, service.getItems().get(0).format);
        String sami = new String(Files.readAllBytes(new File(folder, "Clip.smi").toPath()));
        assertTrue(sami, sami.contains("<SYNC Start=1500><P class='en'>Hello"));
    }

    @Test
    public void failedDownloadShowsAsFailed() throws Exception {
        TubeMate main = startMain();
        VideoInfo video = video("/missing.mp4");
        video.siteId = 1;
        main.downloadVideo(video);
        pick(dialog().getListView(), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !service.getItems().isEmpty() && service.getItems().get(0).flags == DownloadService.FLAG_FAILED);
        RecyclerView list = showDownloads(main);
        assertEquals("Failed", ((TextView) list.getChildAt(0).findViewById(R.id.dw_list_info)).getText());
    }

    @Test
    public void itemIsMovedThenDeletedFromTheItemMenu() throws Exception {
        File file = new File(folder, "a.mp4");
        Files.write(file.toPath(), MEDIA);
        File target = new File(folder, "moved");
        target.mkdir();
        DownloadItem item = new DownloadItem(135001, file.getPath(), MEDIA.length, 0, null, 18, null, "2026-01-01 10:00");
        TubeDatabase.getInstance(RuntimeEnvironment.getApplication()).insertItem(item);
        TubeMate main = startMain();
        RecyclerView list = showDownloads(main);

        list.getChildAt(0).findViewById(R.id.dw_list_btn_more).performClick();
        pick(dialog().getListView(), 3);
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = (ListView) shadowOf(chooser).getView();
        assertEquals("moved", folders.getAdapter().getItem(1));
        pick(folders, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File moved = new File(target, "a.mp4");
        assertTrue(moved.exists() && !file.exists());
        assertEquals(moved.getPath(), TubeDatabase.getInstance(main).queryItems(null).get(0).getFullPath());

        list.getChildAt(0).findViewById(R.id.dw_list_btn_more).performClick();
        pick(dialog().getListView(), 4);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(moved.exists());
        assertTrue(TubeDatabase.getInstance(main).queryItems(null).isEmpty());
        assertTrue(service.getItems().isEmpty());
    }
}
