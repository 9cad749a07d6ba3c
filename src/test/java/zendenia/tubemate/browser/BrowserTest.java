/*
 * Runs the TubeMate activity's browser against a local HTTP server and checks what comes of pages,
 * video links, script callbacks, full-screen video and pop-up windows. The outcomes checked are
 * the current video, the player and the pager's pages. setUp starts the server on a free port and
 * builds the activity. render fires the WebViewClient callbacks in page-load order, runs the main
 * looper, and answers the injected scan script through the "tubemate" JavaScript bridge. The tests
 * read the activity's private currentVideo and videoPlayer fields by reflection, so renaming those
 * fields breaks them.
 */
package zendenia.tubemate.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.beta.DownloadsTest;
import zendenia.tubemate.beta.PlayerTest;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.beta.TubeMate;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.player.VideoPlayerView;
import zendenia.tubemate.web.JsCallbackBridge;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private HttpServer server;
    private String base;
    private TubeMate tubeMate;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; base is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any .html path gets a page titled Cats. Its video source is relative (media/cat.mp4)
            // when the path contains "inline", and root-relative (/media/cat.3gp) otherwise. Every
            // other path answers with the plain body "video".
            byte[] body = (path.endsWith(".html") ? "<html><head><title>Cats</title></head><body>"
                    + (path.contains("inline") ? "<video src=\"media/cat.mp4\"></video>" : "<video src=\"/media/cat.3gp\"></video>")
                    + "</body></html>" : "video").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        tubeMate = Robolectric.buildActivity(TubeMate.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Stands in for the WebView's renderer: loads a page, reports its start, the sources its
     * resource attribute set names as loaded, its finish, and runs the app's video scan script
     * against the page's first video.
     */
    private void render(WebView view, String url, String resourceAttribute) throws Exception {
        String html = "";
        // Only pages on the local server are fetched. Other URLs, such as the youtube ones, render
        // with empty HTML, so no video source and no title are found in them.
        if (url.startsWith(base)) {
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        view.loadUrl(url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        Matcher src = Pattern.compile("<video src=\"([^\"]*)\"").matcher(html);
        boolean hasVideo = src.find();
        if (hasVideo && resourceAttribute != null) client.onLoadResource(view, new URL(new URL(url), src.group(1)).toString());
        client.onPageFinished(view, url);
        // Two seconds of looper time lets the tasks the callbacks posted run, so the script they
        // load is the last loaded URL read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // javascript: loads leave the page's URL as it was
        String script = shadowOf(view).getLastLoadedUrl();
        // Points the shadow's originalUrl back at the page, so code reading the view's original
        // URL sees the page rather than the script.
        ReflectionHelpers.setField(shadowOf(view), "originalUrl", url);
        {
            // The bridge is answered only when the loaded script calls back with code 0. It gets
            // the first video source (null when there is none) and the page title ("" when there
            // is none).
            if (script.contains("window.tubemate.a(0,")) {
                Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
                ((JsCallbackBridge) shadowOf(view).getJavascriptInterface("tubemate"))
                        .a(0, new String[]{hasVideo ? src.group(1) : null, title.find() ? title.group(1) : ""});
            }
        }
        // Runs what the bridge call posted, so the video bar reflects the answer before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownVideo() {
        View bar = tubeMate.findViewById(R.id.main_video_bar);
        // Returns the title text only while the video bar is visible and null otherwise; tests use
        // this to tell a spotted video from none.
        return bar.getVisibility() == View.VISIBLE ? ((TextView) tubeMate.findViewById(R.id.main_video_title)).getText().toString() : null;
    }

    @Test
    public void pagesVideosAreSpottedWithTheirMediaUrlAndVisitsRecorded() throws Exception {
        WebView view = tubeMate.getCurrentWebView();
        // A freshly built activity has already loaded the app's index page.
        assertEquals(AppConfig.indexUrl, shadowOf(view).getLastLoadedUrl());

        render(view, base + "/scan.html", null);
        assertEquals("Cats", shownVideo());
        // The root-relative source was resolved to an absolute URL and stored as the first URL of
        // format code 36.
        assertEquals(base + "/media/cat.3gp", currentFormatUrl(36));
        // played from the format dialog: the player opens the format's media URL
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/media/cat.3gp"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        tubeMate.findViewById(R.id.main_video_download).performClick();
        AlertDialog formats = DownloadsTest.dialog();
        assertEquals("Cats", ((TextView) formats.findViewById(R.id.alertTitle)).getText().toString());
        // Picks the first format, then presses the neutral button, which is expected to open the
        // player on that format's URL.
        DownloadsTest.pick(formats.getListView(), 0);
        DownloadsTest.click(formats, DialogInterface.BUTTON_NEUTRAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        VideoPlayerView videoPlayer = ReflectionHelpers.getField(tubeMate, "videoPlayer");
        // Reports the player surface as created before the player's MediaPlayer is read by
        // reflection.
        PlayerTest.surfaceCreated(tubeMate);
        MediaPlayer player = ReflectionHelpers.getField(videoPlayer.player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(base + "/media/cat.3gp"), shadowOf(player).getDataSource());
        assertTrue(videoPlayer.isPlayerVisible());

        // With an attribute name passed, the resource load is reported, and the relative source
        // ends up as base/media/cat.mp4 under format 18.
        render(view, base + "/inline.html", "src");
        assertEquals(base + "/media/cat.mp4", currentFormatUrl(18));

        // The first history row is expected to be the inline page, the last page rendered.
        Cursor history = TubeDatabase.getInstance(tubeMate.getApplicationContext()).getHistory();
        assertTrue(history.moveToFirst());
        assertEquals(base + "/inline.html", history.getString(history.getColumnIndexOrThrow("url")));
        history.close();
    }

    private VideoInfo currentVideo() {
        return ReflectionHelpers.getField(tubeMate, "currentVideo");
    }

    private String currentFormatUrl(int code) {
        // Throws if the current video lacks the given format code; get(0) takes that format's
        // first URL.
        return currentVideo().getFormat(code).getUrls().get(0);
    }

    @Test
    public void youtubeWatchPagesAndLinksOfOtherSchemes() throws Exception {
        WebView view = tubeMate.getCurrentWebView();
        // An 11-character v parameter is taken as the video id, shown as the title, with site id
        // 1; the t parameter after it does not end up in the id.
        render(view, "https://m.youtube.com/watch?v=abcdefghijk&t=1", null);
        assertEquals("abcdefghijk", shownVideo());
        assertEquals(1, currentVideo().siteId);

        // An 8-character id is not spotted, so the video bar stays hidden.
        render(view, "https://m.youtube.com/watch?v=abcdefgh", null);
        assertNull(shownVideo());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each non-web scheme is consumed (returns true). vnd.youtube ids become a youtu.be link
        // loaded in the view, market links start an external activity, and tubemate: commands
        // switch the activity to its content screen.
        assertTrue(client.shouldOverrideUrlLoading(view, "vnd.youtube:abcdefghijk"));
        assertEquals("http://youtu.be/abcdefghijk", shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", shadowOf(tubeMate).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "tubemate:downloads"));
        assertEquals(View.VISIBLE, tubeMate.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void scriptDownloadButtonsQueueTheirVideoWithSizeAndSubtitles() {
        WebView view = tubeMate.getCurrentWebView();
        // Loaded before the bridge call; the test expects this page to yield site id 5.
        view.loadUrl("https://m.facebook.com/story.php");
        ((JsCallbackBridge) shadowOf(view).getJavascriptInterface("tubemate"))
                .a(6, new String[]{"12345", base + "/v/clip.mp4?x=1", "640x360", base + "/subs"});
        VideoInfo video = currentVideo();
        assertEquals(5, video.siteId);
        assertEquals("12345", video.videoId);
        assertEquals("640x360", video.getFormat(18).annotation);
        assertEquals(base + "/v/clip.mp4?x=1", currentFormatUrl(18));
        // The fourth element of the call becomes the video's page URL.
        assertEquals(base + "/subs", video.getPageUrl());
    }

    @Test
    public void aFullScreenPageVideoIsTakenOverAndQueued() {
        WebView view = tubeMate.getCurrentWebView();
        // Only loadUrl runs here, with no page callbacks, so only the full-screen path can set the
        // current video.
        view.loadUrl(base + "/scan.html");
        android.widget.FrameLayout custom = new android.widget.FrameLayout(tubeMate);
        android.widget.VideoView video = new android.widget.VideoView(tubeMate);
        // VideoView keeps its URI in the private mUri field; setting it by reflection gives the
        // chrome client a source to find inside the custom view.
        ReflectionHelpers.setField(video, "mUri", android.net.Uri.parse(base + "/media/full.mp4"));
        custom.addView(video);
        final boolean[] hidden = {false};
        // The callback sets hidden[0], so the test can see that the client dismissed the custom
        // view after taking the video.
        shadowOf(view).getWebChromeClient().onShowCustomView(custom, () -> hidden[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(base + "/media/full.mp4", currentFormatUrl(18));
        // sourceUrl records the page the view was showing when the video went full screen.
        assertEquals(base + "/scan.html", currentVideo().sourceUrl);
        assertTrue(hidden[0]);
    }

    @Test
    public void pagesOpenAndCloseWindowsAsPages() {
        WebView view = tubeMate.getCurrentWebView();
        ViewPager pager = tubeMate.findViewById(R.id.main_pager);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow must hand the new WebView back through the WebViewTransport in
        // message.obj, which is where the test reads it from.
        message.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        WebView opened = ((WebView.WebViewTransport) message.obj).getWebView();
        // The new window becomes the current WebView and a second pager page.
        assertSame(opened, tubeMate.getCurrentWebView());
        assertEquals(2, pager.getAdapter().getCount());

        // Closing through the new view's own chrome client removes its page and makes the opener
        // current again.
        shadowOf(opened).getWebChromeClient().onCloseWindow(opened);
        assertEquals(1, pager.getAdapter().getCount());
        assertSame(view, tubeMate.getCurrentWebView());
    }
}
