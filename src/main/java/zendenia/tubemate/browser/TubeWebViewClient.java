/*
 * Watches a WebView's navigation and resource loads to find videos and report them to a
 * DownloadQueue. On each page start and finish, the client takes the site id that SiteRegistry
 * returns for the URL, stores it in handlerIndex, and sends onStart, onResource and onFinish
 * events to the PageHandler in that slot. Handlers pull ids from URLs or paths, or inject
 * JavaScript after a delay, then report through callback.onVideoFound or clear the current video
 * with resetVideo. Matching rules come from Preferences, with built-in defaults, and are parsed
 * once into static arrays that every instance shares.
 */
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
 * lastUrl and handlerIndex carry state between callbacks, so call order matters: onLoadResource
 * uses whichever handler the most recent onPageStarted or onPageFinished selected.
 */
public class TubeWebViewClient extends WebViewClient {
    // Resources with these extensions are not inspected for video URLs
    public static final String[] SKIP_EXTENSIONS = {".jpg", ".png", ".ttf", ".css", ".gif", ".js", ".ico", ".jpeg"};
    /**
     * Each row is {hostPart, pathPart}, and a null slot matches any URL. The array stays null
     * until loadRules runs.
     */
    private static String[][] videoRules = null;
    /**
     * Indexed by site id. Each entry lists substrings that, when found in a resource URL of that
     * site, schedule a DOM scan. The constructor uses null here as its load-once guard.
     */
    private static String[][] videoRequestRules;
    /**
     * GenericHandler.onFinish skips URLs that contain any of these substrings.
     */
    private static String[] ignoreRules;
    /**
     * Read by isAdUrl, so it must be loaded before that static method is called.
     */
    public static String[] adRules;
    /**
     * A resource URL containing any of these clears GenericHandler's last reported URL and the
     * current video.
     */
    private static String[] newPageRules;

    /**
     * Index into handlers for the current page. It starts at 1 until the first page start replaces
     * it.
     */
    int handlerIndex = 1;
    private boolean enabled;
    Activity activity;
    private DownloadQueue callback;
    private PageHandler[] handlers;
    /**
     * Last page URL announced through onUrlChanged with true, so that each change is announced
     * once.
     */
    private String lastUrl;
    private long lastEventTime;
    private boolean kitKatOrNewer;
    private YoutubeHandler videoPageHandler;

    /**
     * Builds the handler table indexed by site id, so slot i must match what
     * SiteRegistry.siteIdForUrl returns for that site. The rule tables are static and load only on
     * the first construction.
     */
    public TubeWebViewClient(Activity activity, DownloadQueue callback) {
        this.enabled = false;
        this.callback = callback;
        this.activity = activity;
        final Preferences preferences = Preferences.getInstance();
        this.lastEventTime = preferences.getLong("l.e_my_ts", 0L);
        this.videoPageHandler = new YoutubeHandler();
        // siteIdForUrl results index this array directly, so every returned site id must stay
        // below 12.
        this.handlers = new PageHandler[12];
        this.handlers[0] = new GenericHandler();
        this.handlers[1] = this.videoPageHandler;
        this.handlers[2] = new VideoPathHandler();
        this.handlers[3] = new YoukuHandler();
        this.handlers[4] = new VimeoHandler();
        this.handlers[5] = new ScriptHandler();
        this.handlers[6] = new WatchPathHandler();
        this.handlers[9] = new ImpressHandler();
        this.handlers[10] = new PlayJsonHandler();
        this.handlers[11] = new WatchQueryHandler();
        this.kitKatOrNewer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        // videoRequestRules is the first table loadRules assigns, so checking it is enough to
        // detect an earlier load.
        if (TubeWebViewClient.videoRequestRules == null) {
            loadRules(preferences);
        }
    }

    /**
     * True when url contains any adRules entry. It depends on a constructor having already run
     * loadRules.
     */
    public static boolean isAdUrl(final String url) {
        return StringUtil.containsAny(TubeWebViewClient.adRules, url);
    }

    /**
     * Each rule table comes from one comma-separated preference string. A stored preference
     * replaces the whole built-in default string, not single entries.
     */
    private static void loadRules(final Preferences preferences) {
        TubeWebViewClient.videoRequestRules = new String[SiteRegistry.getSiteCount()][];
        // Entries have the form "siteId:pattern:pattern..."
        final String[] requestRuleSpecs = preferences.getString("parser.video_req_rule", "8:playlog/startPlay:,10:letv.com/pl/?ac=play").split(",");
        // Example: "3:x:y" puts {"x", "y"} in slot 3, and "3:x:" gives {"x"} because String.split
        // drops trailing empty strings. A later entry for the same id overwrites an earlier one.
        for (int i = 0; i < requestRuleSpecs.length; ++i) {
            // An entry with no colon makes substring(0, -1) throw, and a non-numeric or negative
            // id throws too; the empty catch drops all of these. Ids above the last slot are
            // skipped by the bound check.
            try {
                final int colon = requestRuleSpecs[i].indexOf(':');
                final int siteId = Integer.parseInt(requestRuleSpecs[i].substring(0, colon));
                if (siteId <= SiteRegistry.getSiteCount() - 1) {
                    TubeWebViewClient.videoRequestRules[siteId] = requestRuleSpecs[i].substring(colon + 1).split(":");
                }
            } catch (Exception ex) {
            }
        }
        TubeWebViewClient.ignoreRules = preferences.getString("parser.ignore_rule", "m.pandora.tv").split(",");
        // Entries have the form "host:path"; an empty part matches anything
        final String[] videoRuleSpecs = preferences.getString("parser.video_rule", "video.m.rmcnmv.naver.com:,videofarm.daum:MobileVideo.action,mgoon:/play/video,:play.gom").split(",");
        TubeWebViewClient.videoRules = new String[videoRuleSpecs.length][2];
        // Example: "a:b" gives {"a", "b"}, "a:" gives {"a", null} and ":b" gives {null, "b"}. An
        // entry with no colon has colon -1, so its host is null and the whole entry becomes the
        // path.
        for (int j = 0; j < videoRuleSpecs.length; ++j) {
            final int colon = videoRuleSpecs[j].indexOf(':');
            if (colon > 0) {
                TubeWebViewClient.videoRules[j][0] = videoRuleSpecs[j].substring(0, colon);
            } else {
                TubeWebViewClient.videoRules[j][0] = null;
            }
            if (colon + 1 < videoRuleSpecs[j].length()) {
                TubeWebViewClient.videoRules[j][1] = videoRuleSpecs[j].substring(colon + 1);
            } else {
                TubeWebViewClient.videoRules[j][1] = null;
            }
        }
        TubeWebViewClient.adRules = preferences.getString("parser.ignore_ad_rule", "letv-gug,naver.com/ad,daum_player_ad,smr.smartmediarep,fbcdn").split(",");
        TubeWebViewClient.newPageRules = preferences.getString("parser.new_page_rule", "letv.com/api/pageInfo").split(",");
    }

    /**
     * The test is case-sensitive and looks at the whole URL, so "a.png?x=1" still counts as a page
     * resource.
     */
    private boolean isPageResource(final String url) {
        boolean pageResource = true;
        for (final String extension : SKIP_EXTENSIONS) {
            if (url.endsWith(extension)) {
                pageResource = false;
                break;
            }
        }
        return pageResource;
    }

    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        this.callback.showError(failingUrl, description);
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        // Cancels the load on any SSL error without telling the callback, so such pages stay
        // blank.
        sslErrorHandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // Passes the request's URL string to the String overload, so both overloads share one
        // routing path.
        return this.shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }

    /**
     * Always returns true, so the WebView never navigates by itself. http(s) URLs are loaded
     * explicitly, custom schemes become commands or site URLs, an rtsp URL with no usable page
     * does nothing, and anything else goes to openExternal.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        if (url.startsWith("http")) {
            webView.loadUrl(url);
        } else if (url.startsWith("tubemate:")) {
            // Drops the 9-character "tubemate:" prefix, so "tubemate:foo" sends "foo".
            this.callback.handleCommand(url.substring(9));
        } else if (url.startsWith("vnd.youtube:")) {
            // 12 is the length of "vnd.youtube:". Ids longer than eight characters open the video
            // page; shorter ones open the site's default URL.
            final String videoId = url.substring(12);
            if (videoId.length() > 8) {
                webView.loadUrl(SiteRegistry.getSiteUrl(1, 3, videoId));
            } else {
                webView.loadUrl(SiteRegistry.getSiteUrl(1, 1));
            }
        } else if (url.startsWith("rtsp")) {
            // The id comes from the current page's v parameter, not from the rtsp URL. With no
            // page URL or no "v=", nothing loads.
            final String pageUrl = webView.getUrl();
            if (pageUrl != null && pageUrl.contains("v=")) {
                final String videoId = AppInit.getQueryParameter(pageUrl, "v");
                if (videoId != null && videoId.length() > 8) {
                    webView.loadUrl(SiteRegistry.getSiteUrl(1, 3, videoId));
                } else {
                    webView.loadUrl(SiteRegistry.getSiteUrl(1, 1));
                }
            }
        } else {
            this.callback.openExternal(url);
        }
        return true;
    }

    @Override
    public void onLoadResource(final WebView webView, final String url) {
        if (this.isPageResource(url)) {
            final String pageUrl = webView.getUrl();
            if (pageUrl != null && !pageUrl.equals(this.lastUrl)) {
                this.lastUrl = pageUrl;
                this.callback.onUrlChanged(webView, this.lastUrl, true);
                // The handler is still the one chosen at the last page start or finish; it is not
                // chosen again for the new URL.
                this.handlers[this.handlerIndex].onFinish(webView, this.lastUrl);
            } else {
                this.handlers[this.handlerIndex].onResource(webView, url);
            }
        }
        super.onLoadResource(webView, url);
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
        // Clears the current video on every navigation, before the new site's handler runs.
        this.callback.resetVideo();
        // Announced with false, and lastUrl is left unchanged, so the later finish or resource
        // event still announces the same URL with true.
        if (url != null && !url.equals(this.lastUrl)) {
            this.callback.onUrlChanged(webView, url, false);
        }
        this.handlerIndex = SiteRegistry.siteIdForUrl(url, false);
        this.handlers[this.handlerIndex].onStart(webView, url);
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        final String pageUrl = webView.getUrl();
        if (pageUrl != null && !pageUrl.equals(this.lastUrl)) {
            this.lastUrl = pageUrl;
            this.callback.onUrlChanged(webView, this.lastUrl, true);
        }
        // The site is taken from the finish argument url, not from webView.getUrl().
        this.handlerIndex = SiteRegistry.siteIdForUrl(url, false);
        // When SiteRegistry.getSiteUrl(handlerIndex, 5) gives a value, it replaces the default
        // title script. Either way, the script is loaded as a javascript: URL 500 ms later.
        final String siteUrl = SiteRegistry.getSiteUrl(this.handlerIndex, 5);
        String script;
        if (siteUrl == null) {
            // Defines tgetT(), which returns the page title from meta tags or document.title
            script = "javascript:{function tgetT(){var x=document.getElementsByTagName('meta');for (var i=0;i<x.length;i++){if(x[i].name=='title' || x[i].getAttribute('property')=='og:title')return x[i].content;};return document.title;}}";
        } else {
            script = siteUrl;
        }
        this.loadJsDelayed(webView, script);
        // The handler's onFinish runs at once. A scan it schedules waits 1000 ms, longer than the
        // 500 ms script delay, so the scan runs after tgetT is defined.
        this.handlers[this.handlerIndex].onFinish(webView, url);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Any exception from loadUrl is swallowed.
     */
    private void loadJsDelayed(final WebView webView, final String script) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(script);
                } catch (Exception ex) {}
            }
        }, 500L);
    }

    /**
     * After one second, reads the src of the page's first video element (null if there is none)
     * and passes it with tgetT()'s title to window.tubemate.a. This relies on that JavaScript
     * interface and on the title script loaded at page finish.
     */
    public void scheduleVideoScan(final WebView webView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:{var a=document.getElementsByTagName('video'); window.tubemate.a(0, [(a.length>0)?a[0].getAttribute('src'):null, tgetT()]);}");
                } catch (Exception ex) {}
            }
        }, 1000L);
    }

    /**
     * Handler in slot 0. It reports direct media URLs and resources matched by videoRules, and
     * otherwise triggers DOM scans. lastUrl stops the same URL from being reported twice in a row
     * and is cleared at each page start.
     */
    public class GenericHandler implements PageHandler {
        private String lastUrl;

        @Override
        public void onStart(final WebView webView, final String url) {
            this.lastUrl = null;
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            // Ignored URLs get neither a report nor a scan. A media page URL is reported once; a
            // repeat or a non-media URL schedules a scan instead.
            if (!StringUtil.containsAny(TubeWebViewClient.ignoreRules, url)) {
                if (AppInit.isMediaUrl(url) && !url.equals(this.lastUrl)) {
                    this.lastUrl = url;
                    callback.onVideoFound(new VideoInfo(0, url, null, webView.getUrl()), true);
                } else {
                    scheduleVideoScan(webView);
                }
            }
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            try {
                // URL sniffing runs only on KitKat or newer. Older versions go straight to the
                // get_video_info and request-rule checks below.
                if (kitKatOrNewer) {
                    if (AppInit.isMediaUrl(url)) {
                        // Ad URLs and repeats are not reported. Since they do not return, they
                        // continue to the checks below.
                        if (!TubeWebViewClient.isAdUrl(url) && !url.equals(this.lastUrl)) {
                            this.lastUrl = url;
                            callback.onVideoFound(new VideoInfo(0, url, webView.getTitle(), webView.getUrl()), true);
                            return;
                        }
                    } else if (TubeWebViewClient.videoRules != null) {
                        // new URL throws MalformedURLException for an unknown protocol. The outer
                        // catch drops it, so all later checks are skipped for that resource.
                        final URL resource = new URL(url);
                        final String host = resource.getHost();
                        final String path = resource.getPath();
                        for (final String[] rule : TubeWebViewClient.videoRules) {
                            // A rule matches when each non-null part is a substring of the host or
                            // path. The first match is reported and returns, so newPageRules are
                            // not checked for that URL.
                            if ((rule[0] == null || host.contains(rule[0])) && (rule[1] == null || path.contains(rule[1]))
                                    && !url.equals(this.lastUrl)) {
                                this.lastUrl = url;
                                callback.onVideoFound(new VideoInfo(0, url, webView.getTitle(), webView.getUrl()), true);
                                return;
                            }
                        }
                    }
                }
                if (url.contains("youtube.com/get_video_info")) {
                    final String videoId = AppInit.getQueryParameter(url, "video_id");
                    if (videoId == null) {
                        return;
                    }
                    // A get_video_info request with no video_id returns above without checking
                    // newPageRules.
                    callback.onVideoFound(new VideoInfo(1, videoId), true);
                }
                else {
                    final int siteId = SiteRegistry.siteIdForUrl(url, true);
                    // siteIdForUrl(url, true) must return an index below getSiteCount() to fit this
                    // table.
                    if (TubeWebViewClient.videoRequestRules[siteId] != null) {
                        for (final String pattern : TubeWebViewClient.videoRequestRules[siteId]) {
                            if (url.contains(pattern)) {
                                // break stops a URL that matches several patterns from scheduling
                                // several scans.
                                scheduleVideoScan(webView);
                                break;
                            }
                        }
                    }
                }
                // This runs after the checks above unless a video was reported above, which
                // returns early.
                if (StringUtil.containsAny(TubeWebViewClient.newPageRules, url)) {
                    // Clearing lastUrl lets the same media URL be reported again on the new page.
                    this.lastUrl = null;
                    callback.resetVideo();
                }
            }
            catch (MalformedURLException ex) {}
        }
    }

    /**
     * Reports the id query parameter of any resource whose path contains "playJson", using the
     * resource URL as the page URL. There is no repeat check, so each matching resource reports
     * again. Exceptions are swallowed.
     */
    public class PlayJsonHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            try {
                if (new URL(url).getPath().contains("playJson")) {
                    final String id = AppInit.getQueryParameter(url, "id");
                    final VideoInfo videoInfo = new VideoInfo(10, id);
                    videoInfo.setPageUrl(url);
                    callback.onVideoFound(videoInfo, false);
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Reports ids from resources whose path contains "impress", with no repeat check.
     */
    public class ImpressHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            try {
                if (new URL(url).getPath().contains("impress")) {
                    // The id is the second-to-last path segment, so ".../abc/impress?x=1" yields
                    // "abc". With no '?', substring throws and nothing is reported.
                    final int index = url.indexOf('?');
                    final String[] split = url.substring(0, index).split("/");
                    final String videoId = split[split.length - 2];
                    final VideoInfo videoInfo = new VideoInfo(9, videoId);
                    callback.onVideoFound(videoInfo, false);
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Calls a page-defined tm_x() 500 ms after page finish and after each resource whose URL
     * contains "video". It reports nothing through callback itself.
     */
    public class ScriptHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            scheduleTmX(webView);
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            if (url.contains("video")) {
                scheduleTmX(webView);
            }
        }

        /**
         * Each call posts its own delayed load, so several matching resources cause several tm_x()
         * calls.
         */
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
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            if (url.contains("/video/") || url.contains("/#video/")) {
                // startIndex points just past the last "video/". Example: "h/#video/abc/def" gives
                // "abc", because the '#' before startIndex is not searched; "h/video/abc#x" also
                // gives "abc".
                final int startIndex = url.lastIndexOf("video/") + 6;
                if (startIndex != 5) {
                    // The id ends at '#' or, failing that, at '/'
                    int index = url.indexOf('#', startIndex);
                    if (index == -1) {
                        index = url.indexOf('/', startIndex);
                    }
                    final String videoId = url.substring(startIndex, index == -1 ? url.length() : index);
                    callback.onVideoFound(new VideoInfo(2, videoId), false);
                    return;
                }
            }
            // Any other page clears the current video.
            callback.resetVideo();
        }

        @Override
        public void onResource(final WebView webView, final String url) {
        }
    }

    public class VimeoHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            this.parseVimeoPath(url, true);
            // This is posted after onPageFinished's title script with the same 500 ms delay, so it
            // runs last. Its tgetT, which returns only document.title, replaces the earlier one.
            loadJsDelayed(webView, "javascript:{function tgetT(){return document.title;}}");
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            if (url.contains("vimeo.akamaized.net")) {
                final int index = url.indexOf("hmac");
                if (index != -1) {
                    // The id is the path segment right after the one containing "hmac", which may be the last.
                    final int startIndex = url.indexOf('/', index) + 1;
                    // If no '/' follows "hmac", startIndex is 0 and nothing is reported. Example:
                    // "h/x_hmac_y/123/f.mp4" reports "123".
                    if (startIndex != 0) {
                        final int endIndex = url.indexOf('/', startIndex);
                        final String videoId = (endIndex == -1) ? url.substring(startIndex) : url.substring(startIndex, endIndex);
                        callback.onVideoFound(new VideoInfo(4, videoId), false);
                    }
                }
            }
        }

        /**
         * resetIfNotVideo selects whether non-video paths reset the current video. "/12345"
         * reports 12345, and "/12345/_outro" reports it with true. Non-numeric paths, or numbers
         * outside int range, fail parseInt and count as non-video.
         */
        private void parseVimeoPath(final String url, final boolean resetIfNotVideo) {
            try {
                // URL.getPath excludes the query and fragment, so "/12345?x=1" yields "12345".
                // "/12345/" keeps the slash and fails parseInt.
                final String path = new URL(url).getPath();
                if (path.endsWith("/_outro")) {
                    final String videoId = path.substring(1, path.indexOf("/_outro"));
                    callback.onVideoFound(new VideoInfo(4, videoId), true);
                } else {
                    final String videoId = path.substring(1);
                    // Only numeric paths are video ids
                    Integer.parseInt(videoId);
                    callback.onVideoFound(new VideoInfo(4, videoId), false);
                }
            }
            catch (Exception ex) {
                if (resetIfNotVideo) {
                    callback.resetVideo();
                }
            }
        }
    }

    public class WatchPathHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            if (url.contains("watch") && url.split("/").length > 4) {
                final String videoId = url.split("/")[4];
                final VideoInfo videoInfo = new VideoInfo(6, videoId);
                videoInfo.setPageUrl(url);
                callback.onVideoFound(videoInfo, false);
            }
        }

        @Override
        public void onResource(final WebView webView, final String url) {
        }
    }

    public class WatchQueryHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            if (url.contains("watch")) {
                // The id runs from after the last '/' up to the first '?', or to the end. Example:
                // "h/watch/abc?t=1" gives "abc".
                final int endIndex = url.contains("?") ? url.indexOf('?') : url.length();
                final String videoId = url.substring(url.lastIndexOf('/') + 1, endIndex);
                final VideoInfo videoInfo = new VideoInfo(11, videoId);
                videoInfo.setPageUrl(url);
                callback.onVideoFound(videoInfo, false);
            }
        }

        @Override
        public void onResource(final WebView webView, final String url) {
        }
    }

    /**
     * Keeps the starting page URL and reports at most one get.json video between finishes.
     * onFinish clears videoId, and so does the finish that onLoadResource fires on a URL change.
     */
    public class YoukuHandler implements PageHandler {
        private String pageUrl;
        private String videoId;

        @Override
        public void onStart(final WebView webView, final String pageUrl) {
            this.pageUrl = pageUrl;
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            this.videoId = null;
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            try {
                final URL resource = new URL(url);
                final String host = resource.getHost();
                final String path = resource.getPath();
                // Resources from hosts starting with "css" or "static" are ignored.
                if (host.startsWith("css") || host.startsWith("static")) {
                    return;
                }
                if (host.endsWith("youku.com")) {
                    // vid is read from the query string alone. Once videoId is set, here or by a
                    // tslog request, later get.json requests report nothing until the next finish.
                    if (path.contains("get.json") && this.videoId == null) {
                        this.videoId = AppInit.getQueryParameter(resource.getQuery(), "vid");
                        final VideoInfo videoInfo = new VideoInfo(3, this.videoId);
                        videoInfo.sourceUrl = this.pageUrl;
                        videoInfo.setPageUrl(url);
                        callback.onVideoFound(videoInfo, false);
                    }
                    else if (url.contains("tslog")) {
                        // A tslog request with a vid different from the stored one records it and
                        // schedules a scan. Repeats of the same vid do nothing.
                        final String vid = AppInit.getQueryParameter(url, "vid");
                        if (vid != null && !vid.equals(this.videoId)) {
                            this.videoId = vid;
                            scheduleVideoScan(webView);
                        }
                    }
                }
            }
            catch (MalformedURLException ex) {}
        }
    }

    public class YoutubeHandler implements PageHandler {
        @Override
        public void onStart(final WebView webView, final String url) {
        }

        @Override
        public void onFinish(final WebView webView, final String url) {
            this.handleYoutubeUrl(webView, url, url.indexOf("/", 10) + 1);
        }

        @Override
        public void onResource(final WebView webView, final String url) {
            final int index = url.indexOf("tube.com/");
            // index < 20 keeps the match inside the host part; pathStart points just past "tube.com/".
            if (index != -1 && index < 20) {
                final int pathStart = index + 9;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && url.startsWith("gen_204", pathStart)) {
                    webView.reload();
                }
                else if (url.contains("watchtime")) {
                    callback.onWatchTime();
                }
            }
        }

        private void handleYoutubeUrl(final WebView webView, final String url, final int pathStart) {
            final String pageUrl = webView.getUrl();
            if (pageUrl != null) {
                if (pageUrl.contains("v=") || url.contains("v=")) {
                    // The page URL's v parameter wins over the finish URL's. Ids of eight
                    // characters or fewer are ignored without a reset.
                    String videoId = AppInit.getQueryParameter(pageUrl, "v");
                    if (videoId == null) {
                        videoId = AppInit.getQueryParameter(url, "v");
                    }
                    if (videoId != null && videoId.length() > 8) {
                        callback.onVideoFound(new VideoInfo(1, videoId), false);
                    }
                }
                else if (pageUrl.startsWith("playlist", pathStart) || url.startsWith("playlist", pathStart) || pageUrl.startsWith("course", pathStart) || url.startsWith("course", pathStart)) {
                    final String listId = AppInit.getQueryParameter(pageUrl, "list");
                    if (listId != null && listId.length() > 8) {
                        final VideoInfo videoInfo = new VideoInfo(1, listId);
                        videoInfo.videoId = listId;
                        videoInfo.initRelated();
                        videoInfo.thumbnailUrl = String.format(UrlFormatter.buildThumbnailUrl(videoInfo.videoId, true));
                        callback.onVideoFound(videoInfo, false);
                    }
                }
                else {
                    // Any other page clears the current video. If the WebView has no URL, nothing
                    // happens.
                    callback.resetVideo();
                }
            }
        }
    }
}
