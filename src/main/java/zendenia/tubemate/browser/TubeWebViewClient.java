package zendenia.tubemate.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrolin.util.AppInit;
import com.valrolin.util.Preferences;
import com.valrolin.util.StringUtil;

import zendenia.tubemate.DownloadQueue;
import zendenia.tubemate.browser.util.UrlFormatter;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.core.VideoInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Routes WebView callbacks to one PageHandler per site. The slot is chosen by
 * SiteRegistry.siteIdForUrl, and video hits are reported to the DownloadQueue callback.
 */
public class TubeWebViewClient extends WebViewClient {
    // Resources with these extensions are not inspected for video URLs
    public static final String[] SKIP_EXTENSIONS = {".jpg", ".png", ".ttf", ".css", ".gif", ".js", ".ico", ".jpeg"};
    /**
     * The rule tables are static. They are filled once per process by the first instance, and
     * later instances reuse them even if the preferences change.
     */
    private static String[][] videoRules = null;
    private static String[][] videoRequestRules;
    private static String[] ignoreRules;
    public static String[] adRules;
    private static String[] newPageRules;

    /**
     * Until the first onPageStarted, resource and finish events go to slot 1, the same object as
     * videoPageHandler.
     */
    int handlerIndex = 1;
    private boolean enabled;
    Activity activity;
    private DownloadQueue callback;
    private PageHandler[] handlers;
    private String lastUrl;
    private long lastEventTime;
    private boolean kitKatOrNewer;
    private YoutubeHandler videoPageHandler;

    public TubeWebViewClient(Activity activity, DownloadQueue videoFragment) {
        this.enabled = false;
        this.callback = videoFragment;
        this.activity = activity;
        final Preferences preferences = Preferences.getInstance();
        this.lastEventTime = preferences.getLong("l.e_my_ts", 0L);
        this.videoPageHandler = new YoutubeHandler();
        (this.handlers = new PageHandler[12])[0] = new GenericHandler();
        this.handlers[1] = this.videoPageHandler;
        this.handlers[2] = new VideoPathHandler();
        this.handlers[3] = new YoukuHandler();
        this.handlers[4] = new VimeoHandler();
        this.handlers[5] = new ScriptHandler();
        this.handlers[6] = new WatchPathHandler();
        this.handlers[9] = new ImpressHandler();
        this.handlers[10] = new PlayJsonHandler();
        this.handlers[11] = new WatchQueryHandler();
        this.kitKatOrNewer = (Build.VERSION.SDK_INT >= 19);
        // videoRequestRules is the "already loaded" flag because loadRules assigns it first.
        if (TubeWebViewClient.videoRequestRules == null) {
            loadRules(preferences);
        }
    }

    public static boolean isAdUrl(final String s) {
        return StringUtil.containsAny(TubeWebViewClient.adRules, s);
    }

    private static void loadRules(final Preferences preferences) {
        // This is indexed by site id. Ids from 0 to getSiteCount()-1 are kept and larger ids are
        // dropped. A negative id, or an entry without ':', throws inside the try and is skipped
        // silently.
        TubeWebViewClient.videoRequestRules = new String[SiteRegistry.getSiteCount()][];
        // Entries have the form "siteId:pattern:pattern..."
        final String[] requestRuleSpecs = preferences.getString("parser.video_req_rule", "8:playlog/startPlay:,10:letv.com/pl/?ac=play").split(",");
        for (int i = 0; i < requestRuleSpecs.length; ++i) {
            try {
                final int index = requestRuleSpecs[i].indexOf(':');
                final int siteId = Integer.parseInt(requestRuleSpecs[i].substring(0, index));
                if (siteId <= -1 + SiteRegistry.getSiteCount()) {
                    // String.split drops trailing empty strings, so "8:playlog/startPlay:" gives
                    // site 8 the single pattern "playlog/startPlay".
                    TubeWebViewClient.videoRequestRules[siteId] = requestRuleSpecs[i].substring(1 + index).split(":");
                }
            } catch (Exception ex) {
            }
        }
        TubeWebViewClient.ignoreRules = preferences.getString("parser.ignore_rule", "m.pandora.tv").split(",");
        // Entries have the form "host:path"; an empty part matches anything
        final String[] videoRuleSpecs = preferences.getString("parser.video_rule", "video.m.rmcnmv.naver.com:,videofarm.daum:MobileVideo.action,mgoon:/play/video,:play.gom").split(",");
        // Each row is {host, path}, and null means "any". ":play.gom" becomes {null, "play.gom"}.
        // "mgoon:/play/video" becomes {"mgoon", "/play/video"}. An entry with no ':' becomes a
        // path-only rule. An empty entry, as from "a,,b", becomes {null, null} and matches every
        // resource.
        TubeWebViewClient.videoRules = new String[videoRuleSpecs.length][2];
        for (int j = 0; j < videoRuleSpecs.length; ++j) {
            final int index2 = videoRuleSpecs[j].indexOf(':');
            final String[] array = TubeWebViewClient.videoRules[j];
            String substring;
            if (index2 > 0) {
                substring = videoRuleSpecs[j].substring(0, index2);
            } else {
                substring = null;
            }
            array[0] = substring;
            final String[] array2 = TubeWebViewClient.videoRules[j];
            String substring2;
            if (index2 + 1 < videoRuleSpecs[j].length()) {
                substring2 = videoRuleSpecs[j].substring(1 + index2);
            } else {
                substring2 = null;
            }
            array2[1] = substring2;
        }
        TubeWebViewClient.adRules = preferences.getString("parser.ignore_ad_rule", "letv-gug,naver.com/ad,daum_player_ad,smr.smartmediarep,fbcdn").split(",");
        TubeWebViewClient.newPageRules = preferences.getString("parser.new_page_rule", "letv.com/api/pageInfo").split(",");
    }

    /**
     * This is a suffix test only, so "app.js?v=2" is still treated as a page resource and
     * inspected.
     */
    private boolean isPageResource(final String s) {
        boolean b = true;
        String[] skipExtensions;
        for (int length = (skipExtensions = SKIP_EXTENSIONS).length, i = 0; i < length; ++i) {
            if (s.endsWith(skipExtensions[i])) {
                b = false;
                break;
            }
        }
        return b;
    }

    @Override
    public void onReceivedError(final WebView webView, final int n, final String s, final String s2) {
        this.callback.showError(s2, s);
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        // Every certificate error aborts the load. No SSL error is ever proceeded past.
        sslErrorHandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // The request overload delegates to the string overload so both API levels share one
        // routing path.
        return this.shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        if (s.startsWith("http")) {
            webView.loadUrl(s);
        } else if (s.startsWith("tubemate:")) {
            // 9 is the length of "tubemate:", so only the command text is passed on.
            this.callback.handleCommand(s.substring(9));
        } else if (s.startsWith("vnd.youtube:")) {
            // 12 is the length of "vnd.youtube:". Ids of 8 characters or fewer load getSiteUrl(1,
            // 1) instead of the id-specific URL.
            final String videoId = s.substring(12);
            if (videoId.length() > 8) {
                webView.loadUrl(SiteRegistry.getSiteUrl(1, 3, videoId));
            } else {
                webView.loadUrl(SiteRegistry.getSiteUrl(1, 1));
            }
        } else if (s.startsWith("rtsp")) {
            // The rtsp link itself is not used; the id comes from the current page's "v"
            // parameter. Without "v=" in the page URL nothing is loaded, but the link is still
            // consumed.
            final String url = webView.getUrl();
            if (url != null && url.contains("v=")) {
                final String videoId = AppInit.getQueryParameter(url, "v");
                if (videoId != null && videoId.length() > 8) {
                    webView.loadUrl(SiteRegistry.getSiteUrl(1, 3, videoId));
                } else {
                    webView.loadUrl(SiteRegistry.getSiteUrl(1, 1));
                }
            }
        } else {
            this.callback.openExternal(s);
        }
        return true;
    }

    @Override
    public void onLoadResource(final WebView webView, final String s) {
        // A resource whose page URL differs from lastUrl is treated as a navigation. That resource
        // goes to onFinish and is never passed to onResource.
        if (this.isPageResource(s)) {
            final String url = webView.getUrl();
            if (url != null && !url.equals(this.lastUrl)) {
                this.lastUrl = url;
                this.callback.onUrlChanged(webView, this.lastUrl, true);
                // handlerIndex is not recomputed here. The handler chosen at the last page start
                // or finish receives the new URL.
                this.handlers[this.handlerIndex].onFinish(webView, this.lastUrl);
            } else {
                this.handlers[this.handlerIndex].onResource(webView, s);
            }
        }
        super.onLoadResource(webView, s);
    }

    @Override
    public void onPageStarted(final WebView webView, final String s, final Bitmap bitmap) {
        // lastUrl is not updated here. onPageFinished therefore sees the same URL as changed and
        // reports it again with true.
        this.callback.resetVideo();
        if (s != null && !s.equals(this.lastUrl)) {
            this.callback.onUrlChanged(webView, s, false);
        }
        this.handlerIndex = SiteRegistry.siteIdForUrl(s, false);
        this.handlers[this.handlerIndex].onStart(webView, s);
    }

    @Override
    public void onPageFinished(final WebView webView, final String s) {
        final String url = webView.getUrl();
        if (url != null && !url.equals(this.lastUrl)) {
            this.lastUrl = url;
            this.callback.onUrlChanged(webView, this.lastUrl, true);
        }
        // The site is taken from the finish argument s, not from webView.getUrl().
        this.handlerIndex = SiteRegistry.siteIdForUrl(s, false);
        final String siteUrl = SiteRegistry.getSiteUrl(this.handlerIndex, 5);
        String loadJsDelayed;
        if (siteUrl == null) {
            // Defines tgetT(), which returns the page title from meta tags or document.title
            loadJsDelayed = "javascript:{function tgetT(){var x=document.getElementsByTagName('meta');for (var i=0;i<x.length;i++){if(x[i].name=='title' || x[i].getAttribute('property')=='og:title')return x[i].content;};return document.title;}}";
        } else {
            loadJsDelayed = siteUrl;
        }
        // The page script runs 500 ms later, while the handler's onFinish runs now. The 1000 ms
        // scan and the 500 ms tm_x calls are posted after this one, so tgetT and site scripts are
        // already defined when they run.
        this.loadJsDelayed(webView, loadJsDelayed);
        this.handlers[this.handlerIndex].onFinish(webView, s);
    }

    private void loadJsDelayed(final WebView webView, final String s) {
        // Handler() binds to the calling thread's Looper, which is the UI thread for WebViewClient
        // callbacks. Any exception from a late loadUrl is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(s);
                } catch (Exception ex) {}
            }
        }, 500L);
    }

    public void scheduleVideoScan(final WebView webView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // This needs a JavaScript interface registered as "tubemate" and a prior tgetT
                    // definition. It sends only the first <video> element's src, or null.
                    webView.loadUrl("javascript:{var a=document.getElementsByTagName('video'); window.tubemate.a(0, [(a.length>0)?a[0].getAttribute('src'):null, tgetT()]);}");
                } catch (Exception ex) {}
            }
        }, 1000L);
    }

    /**
     * lastUrl suppresses repeat reports of the same media URL. It is cleared on page start and
     * when a new-page rule matches.
     */
    public class GenericHandler implements PageHandler {
        private String lastUrl;

        @Override
        public void onStart(final WebView webView, final String s) {
            this.lastUrl = null;
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            if (!StringUtil.containsAny(TubeWebViewClient.ignoreRules, s)) {
                if (AppInit.isMediaUrl(s) && !s.equals(this.lastUrl)) {
                    this.lastUrl = s;
                    callback.onVideoFound(new VideoInfo(0, s, null, webView.getUrl()), true);
                } else {
                    scheduleVideoScan(webView);
                }
            }
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            try {
                // Rule and media matching run only on API 19+. A duplicate or ad media URL falls
                // through to the checks below instead of returning.
                if (kitKatOrNewer) {
                    if (AppInit.isMediaUrl(s)) {
                        if (!TubeWebViewClient.isAdUrl(s) && !s.equals(this.lastUrl)) {
                            this.lastUrl = s;
                            callback.onVideoFound(new VideoInfo(0, s, webView.getTitle(), webView.getUrl()), true);
                            return;
                        }
                    } else if (TubeWebViewClient.videoRules != null) {
                        // Only MalformedURLException is caught. A malformed resource URL skips
                        // every later check, including the new-page reset.
                        final URL url = new URL(s);
                        final String host = url.getHost();
                        final String path = url.getPath();
                        for (final String[] rule : TubeWebViewClient.videoRules) {
                            if ((rule[0] == null || host.contains(rule[0])) && (rule[1] == null || path.contains(rule[1]))
                                    && !s.equals(this.lastUrl)) {
                                this.lastUrl = s;
                                callback.onVideoFound(new VideoInfo(0, s, webView.getTitle(), webView.getUrl()), true);
                                return;
                            }
                        }
                    }
                }
                if (s.contains("youtube.com/get_video_info")) {
                    final String videoId = AppInit.getQueryParameter(s, "video_id");
                    if (videoId == null) {
                        return;
                    }
                    callback.onVideoFound(new VideoInfo(1, videoId), true);
                }
                else {
                    final int siteIdForUrl = SiteRegistry.siteIdForUrl(s, true);
                    // siteIdForUrl(s, true) must return an index below getSiteCount() to fit this
                    // table.
                    if (TubeWebViewClient.videoRequestRules[siteIdForUrl] != null) {
                        final String[] array2 = TubeWebViewClient.videoRequestRules[siteIdForUrl];
                        for (int length2 = array2.length, j = 0; j < length2; ++j) {
                            if (s.contains(array2[j])) {
                                scheduleVideoScan(webView);
                                break;
                            }
                        }
                    }
                }
                // This runs after the checks above unless a video was reported at 266 or 277,
                // which return early.
                if (StringUtil.containsAny(TubeWebViewClient.newPageRules, s)) {
                    this.lastUrl = null;
                    callback.resetVideo();
                }
            }
            catch (MalformedURLException ex) {}
        }
    }

    public class PlayJsonHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            try {
                if (new URL(s).getPath().contains("playJson")) {
                    final String id = AppInit.getQueryParameter(s, "id");
                    final VideoInfo videoInfo = new VideoInfo(10, id);
                    videoInfo.setPageUrl(s);
                    callback.onVideoFound(videoInfo, false);
                }
            }
            catch (Exception ex) {
            }
        }
    }

    public class ImpressHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            try {
                if (new URL(s).getPath().contains("impress")) {
                    // 63 is '?'. The id is the second-to-last path segment, so
                    // ".../abc/impress?x=1" yields "abc". With no '?', substring throws and
                    // nothing is reported.
                    final int index = s.indexOf(63);
                    final String[] split = s.substring(0, index).split("/");
                    final String s2 = split[-2 + split.length];
                    final VideoInfo videoInfo = new VideoInfo(9, s2);
                    callback.onVideoFound(videoInfo, false);
                }
            }
            catch (Exception ex) {}
        }
    }

    public class ScriptHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            // tm_x is expected to come from the page script. This post is queued after
            // onPageFinished's 500 ms script, so it runs later.
            scheduleTmX(webView);
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            // Every resource containing "video" queues another call, so one page can run tm_x many
            // times.
            if (s.contains("video")) {
                scheduleTmX(webView);
            }
        }

        private void scheduleTmX(final WebView webView) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.loadUrl("javascript:tm_x();");
                    } catch (Exception ex) {}
                }
            }, 500L);
        }
    }

    public class VideoPathHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            if (s.contains("/video/") || s.contains("/#video/")) {
                // 5 means "video/" was not found. Pages without a match reset the video.
                final int startIndex = s.lastIndexOf("video/") + 6;
                if (startIndex != 5) {
                    // The id ends at '#' or, failing that, at '/'
                    int index = s.indexOf(35, startIndex);
                    if (index == -1) {
                        index = s.indexOf(47, startIndex);
                    }
                    // "/video/abc#t" and "/video/abc/def" both yield "abc".
                    final String substring = s.substring(startIndex, index == -1 ? s.length() : index);
                    callback.onVideoFound(new VideoInfo(2, substring), false);
                    return;
                }
            }
            callback.resetVideo();
        }

        @Override
        public void onResource(final WebView webView, final String s) {
        }
    }

    public class VimeoHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            this.parseVimeoPath(s, true);
            // This is posted after onPageFinished's own tgetT definition with the same delay. It
            // runs second, so this document.title version wins.
            loadJsDelayed(webView, "javascript:{function tgetT(){return document.title;}}");
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            if (s.contains("vimeo.akamaized.net")) {
                final int index = s.indexOf("hmac");
                if (index != -1) {
                    // The id is the path segment right after the one containing "hmac", which may be the last.
                    final int startIndex = s.indexOf(47, index) + 1;
                    if (startIndex != 0) {
                        final int endIndex = s.indexOf(47, startIndex);
                        final String substring = (endIndex == -1) ? s.substring(startIndex) : s.substring(startIndex, endIndex);
                        callback.onVideoFound(new VideoInfo(4, substring), false);
                    }
                }
            }
        }

        /**
         * b selects whether non-video paths reset the current video. "/12345" reports 12345, and
         * "/12345/_outro" reports it with true. Non-numeric paths, or numbers outside int range,
         * fail parseInt and count as non-video.
         */
        private void parseVimeoPath(final String s, final boolean b) {
            try {
                final String s2 = new URL(s).getPath();
                if (s2.endsWith("/_outro")) {
                    final String substring = s2.substring(1, s2.indexOf("/_outro"));
                    callback.onVideoFound(new VideoInfo(4, substring), true);
                } else {
                    final String substring2 = s2.substring(1);
                    // Only numeric paths are video ids
                    Integer.parseInt(substring2);
                    callback.onVideoFound(new VideoInfo(4, substring2), false);
                }
            }
            catch (Exception ex) {
                if (b) {
                    callback.resetVideo();
                }
            }
        }
    }

    public class WatchPathHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            if (s.contains("watch") && s.split("/").length > 4) {
                final String substring = s.split("/")[4];
                final VideoInfo videoInfo = new VideoInfo(6, substring);
                videoInfo.setPageUrl(s);
                callback.onVideoFound(videoInfo, false);
            }
        }

        @Override
        public void onResource(final WebView webView, final String s) {
        }
    }

    public class WatchQueryHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            if (s.contains("watch")) {
                final int endIndex = s.contains("?") ? s.indexOf(63) : s.length();
                final String substring = s.substring(1 + s.lastIndexOf(47), endIndex);
                final VideoInfo videoInfo = new VideoInfo(11, substring);
                videoInfo.setPageUrl(s);
                callback.onVideoFound(videoInfo, false);
            }
        }

        @Override
        public void onResource(final WebView webView, final String s) {
        }
    }

    /**
     * videoId limits reports to the first get.json per page. It is cleared on finish.
     */
    public class YoukuHandler implements PageHandler {
        private String pageUrl;
        private String videoId;

        @Override
        public void onStart(final WebView webView, final String pageUrl) {
            this.pageUrl = pageUrl;
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            this.videoId = null;
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            try {
                final URL url = new URL(s);
                final String host = url.getHost();
                final String path = url.getPath();
                if (host.startsWith("css") || host.startsWith("static")) {
                    return;
                }
                if (host.endsWith("youku.com")) {
                    if (path.contains("get.json") && this.videoId == null) {
                        // Here only the query string is searched, whereas tslog below searches the
                        // whole URL.
                        this.videoId = AppInit.getQueryParameter(url.getQuery(), "vid");
                        final VideoInfo videoInfo = new VideoInfo(3, this.videoId);
                        videoInfo.sourceUrl = this.pageUrl;
                        videoInfo.setPageUrl(s);
                        callback.onVideoFound(videoInfo, false);
                    }
                    else if (s.contains("tslog")) {
                        final String vid = AppInit.getQueryParameter(s, "vid");
                        if (vid != null && !vid.equals(this.videoId)) {
                            // Remembering this id also blocks the get.json report until the page
                            // finishes.
                            this.videoId = vid;
                            scheduleVideoScan(webView);
                        }
                    }
                }
            }
            catch (MalformedURLException ex) {}
            if (s.contains("get.json")) {}
        }
    }

    public class YoutubeHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String s) {
        }

        @Override
        public void onFinish(final WebView webView, final String s) {
            this.handleYoutubeUrl(webView, s, s.indexOf("/", 10) + 1);
        }

        @Override
        public void onResource(final WebView webView, final String s) {
            final int index = s.indexOf("tube.com/");
            // index < 20 keeps the match inside the host part; n points just past "tube.com/".
            if (index != -1 && index < 20) {
                final int n = index + 9;
                if (Build.VERSION.SDK_INT > 19 && s.startsWith("gen_204", n)) {
                    webView.reload();
                }
                else if (s.contains("watchtime")) {
                    callback.onWatchTime();
                }
            }
        }

        private void handleYoutubeUrl(final WebView webView, final String s, final int n) {
            final String url = webView.getUrl();
            if (url != null) {
                if (url.contains("v=") || s.contains("v=")) {
                    String s2 = AppInit.getQueryParameter(url, "v");
                    if (s2 == null) {
                        s2 = AppInit.getQueryParameter(s, "v");
                    }
                    // Ids of 8 characters or fewer are ignored, the same threshold as in
                    // shouldOverrideUrlLoading.
                    if (s2 != null && s2.length() > 8) {
                        callback.onVideoFound(new VideoInfo(1, s2), false);
                    }
                }
                else if (url.startsWith("playlist", n) || s.startsWith("playlist", n) || url.startsWith("course", n) || s.startsWith("course", n)) {
                    final String listId = AppInit.getQueryParameter(url, "list");
                    if (listId != null && listId.length() > 8) {
                        final VideoInfo videoInfo = new VideoInfo(1, listId);
                        // For lists, the list id also serves as the video id and thumbnail key.
                        videoInfo.videoId = listId;
                        videoInfo.initRelated();
                        videoInfo.thumbnailUrl = String.format(UrlFormatter.buildThumbnailUrl(videoInfo.videoId, true));
                        callback.onVideoFound(videoInfo, false);
                    }
                }
                else {
                    callback.resetVideo();
                }
            }
        }
    }
}
