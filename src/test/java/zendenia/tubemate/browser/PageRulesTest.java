/*
 * Checks TubeWebViewClient's per-site rules directly, feeding it page and resource events without
 * any activity screen. An anonymous DownloadQueue records what reaches it in the shared found
 * list: found videos as "siteId:videoId", resets as "reset" and commands as "command:name".
 * handlerIndex shows which site handler the last page selected.
 */
package zendenia.tubemate.browser;

import static org.junit.Assert.*;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zendenia.tubemate.DownloadQueue;
import zendenia.tubemate.core.VideoInfo;

/** The site handlers' rules, with a queue that records what reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {
    private final List<String> found = new ArrayList<String>();
    private TubeWebViewClient client;
    private WebView view;

    @Before
    public void setUp() {
        DownloadQueue queue = new DownloadQueue() {
            public void addVideo(VideoInfo video, boolean playing) { }
            public void onVideoFound(VideoInfo video, boolean playing) { found.add(video.siteId + ":" + video.videoId); }
            public void resetVideo() { found.add("reset"); }
            public WebView createWindow(WebView opener, boolean dialog) { return null; }
            public void closeWindow(WebView window) { }
            public void showError(String url, String description) { }
            public void handleCommand(String command) { found.add("command:" + command); }
            public void openExternal(String url) { }
            public void onUrlChanged(WebView view, String url, boolean finished) { }
            public void onWatchTime() { }
        };
        client = new TubeWebViewClient(Robolectric.buildActivity(android.app.Activity.class).get(), queue);
        view = new WebView(RuntimeEnvironment.getApplication());
    }

    /**
     * Mimics one page load. found is cleared after onPageStarted, so anything reported at the
     * start is dropped and only what the resources and the finish produce is kept.
     */
    private void page(String url, String... resources) {
        view.loadUrl(url);
        client.onPageStarted(view, url, null);
        found.clear();
        for (String r : resources) client.onLoadResource(view, r);
        client.onPageFinished(view, url);
    }

    @Test
    public void eachSiteHasItsHandler() {
        page("https://vimeo.com/12345");
        // A vimeo page selects handler 4 and reports its numeric path segment as the id. A
        // resource URL ending in a number adds that number as another id.
        assertEquals(4, client.handlerIndex);
        assertEquals("4:12345", found.get(0));
        page("https://vimeo.com/12345", "https://vimeo.com/p.html", "https://v.vimeo.akamaized.net/exp=1~hmac=ab/777");
        assertTrue(found.contains("4:777"));

        // A metacafe watch URL with no id reports nothing; with /watch/55/a/ it reports 55.
        page("http://www.metacafe.com/watch");
        assertEquals(6, client.handlerIndex);
        assertTrue(found.isEmpty());
        page("http://www.metacafe.com/watch/55/a/");
        assertEquals("6:55", found.get(0));

        // The fragment after # is left out of the dailymotion id.
        page("http://www.dailymotion.com/video/x7abc#t");
        assertEquals(2, client.handlerIndex);
        assertEquals("2:x7abc", found.get(0));

        page("https://m.youtube.com/playlist?list=PLabcdefghij");
        assertEquals(1, client.handlerIndex);
        assertEquals("1:PLabcdefghij", found.get(0));

        // A page on no known site falls to handler 0.
        page("http://www.google.com/search?q=a");
        assertEquals(0, client.handlerIndex);

        client.shouldOverrideUrlLoading(view, "tubemate:history");
        assertEquals("command:history", found.get(found.size() - 1));
    }

    @Test
    public void adAndIgnoredMediaIsNotReported() {
        // Handler 0 reports media resources under their full URL as the id, but one containing
        // fbcdn is skipped.
        page("http://127.0.0.1/a.html", "http://127.0.0.1/fbcdn/ad.mp4", "http://127.0.0.1/movie.mp4");
        assertEquals("0:http://127.0.0.1/movie.mp4", found.get(0));
        assertFalse(found.contains("0:http://127.0.0.1/fbcdn/ad.mp4"));

        page("http://m.pandora.tv/clip.mp4");
        assertFalse(found.contains("0:http://m.pandora.tv/clip.mp4"));
        page("http://127.0.0.1/clip.mp4");
        assertTrue(found.contains("0:http://127.0.0.1/clip.mp4"));
    }

    @Test
    public void youtubeIdsOfEightCharactersOrFewerAreIgnored() {
        // Nine characters is the shortest id kept and eight is dropped. A vnd.youtube link with an
        // eight-character id loads the mobile home page instead.
        page("https://m.youtube.com/watch?v=123456789");
        assertEquals("1:123456789", found.get(0));
        page("https://m.youtube.com/watch?v=12345678");
        assertTrue(found.isEmpty());
        client.shouldOverrideUrlLoading(view, "vnd.youtube:12345678");
        assertEquals("http://m.youtube.com/", view.getUrl());
    }
}
