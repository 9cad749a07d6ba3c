/*
 * Runs the app's main screen: a pager of browser WebViews, fragment screens swapped over them, a
 * video player view, and dialogs for downloads and item actions. onCreate wires the player, the
 * bound DownloadService, connectivity tracking, the first window and startup config. Pages and
 * their scripts report videos through onVideoFound and onJavaScript, which fill a video bar whose
 * button opens downloadVideo's format picker. The chosen format goes through DownloadController
 * until onJobReady hands the job to the service. Screens send item actions back through
 * onItemAction and onItemsAction, which lead to playback, tag editing, moving and deleting.
 */
package zendenia.tubemate.beta;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.media.MediaTag;
import com.valrolin.overlay.TutorialBuilder;
import com.valrolin.ui.OverlayManager;
import com.valrolin.ui.ViewListPagerAdapter;
import com.valrolin.ui.webview.WebViewController;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.util.directorychooser.DirectoryChooser;
import com.valrolin.util.service.EventBus;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.DownloadQueue;
import zendenia.tubemate.LocaleHelper;
import zendenia.tubemate.NativeBridge;
import zendenia.tubemate.browser.BrowserChromeClient;
import zendenia.tubemate.browser.CaptionManager;
import zendenia.tubemate.browser.TubeWebViewClient;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.SelectableAdapter;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.AdDialogManager;
import zendenia.tubemate.v2.ApkDownloadThread;
import zendenia.tubemate.v2.DialogManager;
import zendenia.tubemate.v2.NetworkReceiver;
import zendenia.tubemate.v2.bookmarks.ActionListener;
import zendenia.tubemate.v2.bookmarks.AudioListFragment;
import zendenia.tubemate.v2.bookmarks.BaseFragment;
import zendenia.tubemate.v2.bookmarks.BookmarkFragment;
import zendenia.tubemate.v2.bookmarks.HistoryFragment;
import zendenia.tubemate.v2.bookmarks.ListenerProvider;
import zendenia.tubemate.v2.bookmarks.PlaylistFragment;
import zendenia.tubemate.v2.bookmarks.VideoListFragment;
import zendenia.tubemate.v2.download.DownloadController;
import zendenia.tubemate.v2.download.DownloadJob;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v2.player.MediaPlayerManager;
import zendenia.tubemate.v2.player.PlayerController;
import zendenia.tubemate.v2.player.VideoPlayerView;
import zendenia.tubemate.web.JsCallback;
import zendenia.tubemate.web.JsCallbackBridge;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main activity: the browser, and the screens the action bar's menu moves between. It is the
 * ActionListener of every screen.
 */
public class TubeMate extends AppCompatActivity implements ListenerProvider, ActionListener, View.OnTouchListener,
        DownloadQueue, JsCallback, NetworkReceiver.ConnectivityListener, AdDialogManager.UrlOpenListener, DownloadListener,
        DownloadController.JobCallback, VideoPlayerView.PlayerCallback {
    /**
     * Static, so isOnline needs no activity instance. It is seeded from the active network in
     * onCreate, set false on disconnect, and set true on any network change.
     */
    private static boolean online = true;

    /**
     * Set only while the bind made in onCreate is connected. It is null before the connection
     * arrives and after a disconnect.
     */
    public DownloadService downloadService;
    public DialogManager dialogs;
    private EventBus serviceBinder;
    private DownloadController downloadController;
    /**
     * Screens cached by menu id, so each fragment is made once and reused by every later
     * showScreen.
     */
    private final SparseArray<Fragment> screens = new SparseArray<Fragment>();
    /**
     * The fragment now shown over the browser, or null while the browser itself is visible. Both
     * showScreen and onBackPressed read it.
     */
    private Fragment currentScreen;
    private OverlayManager overlays;
    private AdDialogManager adManager;
    private ViewPager pager;
    /**
     * Holds every browser window; the pager's current index picks the WebView that
     * getCurrentWebView returns.
     */
    private final ViewListPagerAdapter windows = new ViewListPagerAdapter();
    /**
     * The last video reported by onVideoFound, cleared by resetVideo; the video bar's download
     * button acts on it.
     */
    private VideoInfo currentVideo;
    private NetworkReceiver networkReceiver;
    VideoPlayerView videoPlayer;
    /**
     * Kept so onDestroy can release it after the player view.
     */
    private MediaPlayerManager player;

    /** Plays a playlist from index (the first entry for -1) in a player mode: 0 sound only, 1 video. */
    public interface PlayerCallback {
        void playFromList(Playlist playlist, int index, int mode);
    }

    /**
     * The playlists screen's listener: an activity can't implement an interface declared inside
     * it, so this hands that screen's calls on to the activity.
     */
    private class PlaylistListener implements ActionListener, PlayerCallback {
        @Override
        public void onFragmentAttached(Fragment fragment) {
            TubeMate.this.onFragmentAttached(fragment);
        }

        @Override
        public void onFragmentAction(Fragment fragment, int action, Bundle params) {
            TubeMate.this.onFragmentAction(fragment, action, params);
        }

        @Override
        public void onItemAction(Fragment fragment, int action, DownloadItem item) {
            TubeMate.this.onItemAction(fragment, action, item);
        }

        @Override
        public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
            TubeMate.this.onItemsAction(fragment, action, items);
        }

        @Override
        public void playFromList(Playlist playlist, int index, int mode) {
            // Only playFromList is handled here, going straight to the player view; every other
            // call reaches the activity's own handler.
            videoPlayer.startPlayback(playlist, index, mode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The controller is created with this activity before anything else uses it. Later calls,
        // such as the playlist dialog in onItemsAction, use getInstance() without a context.
        PlayerController.getInstance(this);
        videoPlayer = new VideoPlayerView(this, this, (ViewGroup) findViewById(R.id.video_container),
                (ViewGroup) findViewById(R.id.player_container), (ViewGroup) findViewById(R.id.player_fallback));
        videoPlayer.attachPlayer(player = new MediaPlayerManager());
        dialogs = new DialogManager(this);
        downloadController = new DownloadController(this);
        // The listener swaps downloadService in and out. The connection callback arrives after
        // bind() returns, so downloadService is still null for the rest of onCreate.
        serviceBinder = new EventBus(this, new EventBus.ConnectionListener<DownloadService>() {
            @Override
            public void onServiceConnected(ComponentName name, DownloadService service) {
                downloadService = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                downloadService = null;
            }
        });
        serviceBinder.bind(DownloadService.class);

        // Seeds the static flag from the current network, so isOnline is meaningful before the
        // receiver's first report.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        online = network != null && network.isConnected();
        networkReceiver = new NetworkReceiver(this, this);
        networkReceiver.register(this);

        // The first window is added before the pager gets the adapter, which tells a pager of
        // changes only after its first page is made.
        pager = (ViewPager) findViewById(R.id.main_pager);
        WebView home = newWindow();
        pager.setAdapter(windows);
        findViewById(R.id.main_video_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentVideo != null) downloadVideo(currentVideo);
            }
        });
        // Reopens the last finished page that onUrlChanged saved, or the configured index page
        // when none is saved.
        home.loadUrl(Preferences.getInstance().getString("l.last_url", AppConfig.indexUrl));

        // settings and remote config (then the ad it names), analytics, first-run overlay, native library
        adManager = new AdDialogManager(this, new Handler(), this);
        AppConfig.applyPrefs(this);
        // The "ha" preference is read only in onFinished, after config init. tryShowAd then runs
        // on its own thread rather than inside the callback.
        AppConfig.initWithCallback(this, new AppConfig.InitCallback() {
            @Override
            public void onFinished() {
                final String ad = Preferences.getInstance().getString("ha", null);
                if (ad != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            adManager.tryShowAd(ad);
                        }
                    }.start();
                }
            }
        });
        AnalyticsTracker.getInstance(this).sendStart(this);
        overlays = new OverlayManager(this, (ViewGroup) findViewById(R.id.main_overlay), "l.overlays");
        overlays.show(R.layout.overlay_main);
        // The Runnable builds a new NativeBridge and passes itself as that bridge's callback. Each
        // time a bridge runs it, a fresh bridge replaces AppConfig.nativeBridge and carries the
        // same Runnable forward.
        AppConfig.nativeBridge = new NativeBridge(this, new Runnable() {
            @Override
            public void run() {
                AppConfig.nativeBridge = new NativeBridge(TubeMate.this, this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads and the player resume after super here, and pause before super in onPause, so the
        // two mirror each other.
        adManager.resume();
        videoPlayer.startPlayer();
    }

    @Override
    protected void onPause() {
        adManager.pause();
        videoPlayer.suspendPlayer();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoPlayer.applyConfiguration(newConfig);
    }

    @Override
    protected void onDestroy() {
        // The player view is released before the underlying player. Then the service is unbound,
        // the receiver unregistered, and overlay and config state saved, all before super.
        videoPlayer.release();
        player.release();
        serviceBinder.unbind();
        networkReceiver.unregister(this);
        adManager.detach();
        overlays.saveShownLayouts();
        AppConfig.savePrefs();
        super.onDestroy();
    }

    public static boolean isOnline() {
        return online;
    }

    @Override
    public void onDisconnected() {
        online = false;
    }

    @Override
    public void onNetworkChanged(int old, int curr) {
        // Any change report counts as online, whatever the old and new network values are.
        online = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screens, menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Ties the search box to this activity's searchable config, so submitted queries come back
        // as ACTION_SEARCH intents through onNewIntent.
        search.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest intent.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) search(intent);
    }

    /**
     * A search from the search box or one of its suggestions: the clear row clears the recent
     * queries, a download's row opens that download, a query searches the current page's site.
     */
    private void search(Intent intent) {
        // The query-plus-second-line mode flags have to match the ones the suggestions provider
        // was configured with.
        SearchRecentSuggestions recent = new SearchRecentSuggestions(this, getString(R.string.suggestion_authorities),
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
        Uri data = intent.getData();
        String path = data == null ? null : data.getPath();
        // The intent data's path picks the case. A typed query carries no data, so path is null
        // and it falls through to the query branch.
        if ("/search/clear".equals(path)) {
            recent.clearHistory();
        } else if (path != null && path.startsWith("/search/list/")) {
            // The last segment is the download's itemId. For example, "/search/list/42" runs
            // action 1001, the play action of onItemAction, on the item whose itemId is 42.
            int id = Integer.parseInt(data.getLastPathSegment());
            for (DownloadItem item : downloadService.getItems()) {
                if (item.itemId == id) onItemAction(null, 1001, item);
            }
        } else {
            String query = intent.getStringExtra(SearchManager.QUERY);
            recent.saveRecentQuery(query, null);
            // The query is URL-encoded and placed in a search URL for the site of the current
            // page, so a search stays on the site being browsed.
            int site = SiteRegistry.siteIdForUrl(getCurrentWebView().getUrl(), true);
            openUrl(SiteRegistry.getSiteUrl(site, 2, URLEncoder.encode(query)));
        }
    }

    /** A browser window: a WebView with the app's clients and the "tubemate" JS bridge, shown as a page. */
    private WebView newWindow() {
        final WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with automatic JS window opening, this lets a page's new windows reach the
        // chrome client; createWindow answers with another window from this method.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        view.setWebViewClient(new TubeWebViewClient(this, this));
        view.setWebChromeClient(new BrowserChromeClient(this, new WebViewController() {
            @Override
            public WebView getWebView() {
                return view;
            }

            @Override
            public String getTitle() {
                return getString(R.string.app_name);
            }

            @Override
            public boolean allowDialogs() {
                return true;
            }
        }, this));
        // The bridge is built with this activity, which receives the script calls in onJavaScript.
        view.addJavascriptInterface(new JsCallbackBridge(this), "tubemate");
        view.setDownloadListener(this);
        // Each new window is appended and made current, so a window opened by a page comes to the
        // front.
        windows.addView(view);
        pager.setCurrentItem(windows.getCount() - 1);
        return view;
    }

    public WebView getCurrentWebView() {
        // The pager's current page index selects the WebView at the same index in windows.
        return (WebView) windows.getView(pager.getCurrentItem());
    }

    /** Loads the URL in the browser and shows it. */
    public void openUrl(String url) {
        showScreen(R.id.screen_browser);
        // showScreen first hides any fragment screen, so the page loads in view.
        getCurrentWebView().loadUrl(url);
    }

    @Override
    public void addVideo(VideoInfo video, boolean playing) {
        // Shows the video in the bar and opens its format dialog at once.
        onVideoFound(video, playing);
        downloadVideo(video);
    }

    /**
     * Offers the found video for download. A video of a generic site is its media URL, which
     * gives its one format.
     */
    @Override
    public void onVideoFound(final VideoInfo video, boolean playing) {
        Logger.log("%d %s %s", video.siteId, video.videoId, playing);
        // onJavaScript gives a page's own video siteId 0, with its resolved media URL as videoId.
        // If it has no formats yet, that URL becomes its single format.
        if (video.siteId == 0 && video.formatCount() == 0) addMediaFormat(video, video.videoId, null);
        currentVideo = video;
        // Callers may be off the UI thread, so the bar is updated through runOnUiThread.
        // currentVideo is already set before that runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the page title, then to the videoId.
                String title = video.title != null ? video.title : video.pageTitle != null ? video.pageTitle : video.videoId;
                ((TextView) findViewById(R.id.main_video_title)).setText(title);
                findViewById(R.id.main_video_bar).setVisibility(View.VISIBLE);
                showTutorial();
            }
        });
    }

    /** The format a media URL gives, by its file type: 3GP, M4A, else MP4. */
    private void addMediaFormat(VideoInfo video, String url, String annotation) {
        String path = Uri.parse(url).getPath();
        // A path without a dot gives an empty extension and so the default code. For example,
        // "/v/clip.M4A" gives "m4a" and code 140.
        String ext = path == null || path.lastIndexOf('.') < 0 ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        int code = "3gp".equals(ext) ? 36 : "m4a".equals(ext) ? 140 : 18;
        // The format's label is the upper-cased name string from the format info for that code.
        // Its only URL is the media URL itself.
        video.addFormat(code, getString(CaptionManager.getFormatInfo(code)[1]).toUpperCase(), annotation)
                .setUrls(new ArrayList<String>(Arrays.asList(url)));
    }

    @Override
    public void resetVideo() {
        currentVideo = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.main_video_bar).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public WebView createWindow(WebView opener, boolean dialog) {
        return newWindow();
    }

    @Override
    public void closeWindow(WebView window) {
        for (int i = 0; i < windows.getCount(); i++) {
            if (windows.getView(i) == window) windows.removeView(i);
        }
        // The WebView is destroyed after it leaves the pager.
        window.destroy();
    }

    @Override
    public void showError(String url, String description) {
        Toast.makeText(this, description + "\n" + url, Toast.LENGTH_LONG).show();
    }

    /** "tubemate:<screen>" shows that screen, e.g. "tubemate:downloads". */
    @Override
    public void handleCommand(String command) {
        // Resolves an id named "screen_" plus the command. A result of 0 means no such id exists.
        int id = getResources().getIdentifier("screen_" + command, "id", getPackageName());
        if (id == 0 || !showScreen(id)) Logger.log("unknown command %s", command);
    }

    @Override
    public void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can view the URL, the failure is shown as a toast.
            showError(url, e.getMessage());
        }
    }

    /** A finished web page goes into the history and is opened again at the next start. */
    @Override
    public void onUrlChanged(WebView view, String url, boolean finished) {
        // Records only finished loads of http and https pages; other schemes are skipped.
        if (finished && url.startsWith("http")) {
            TubeDatabase.getInstance(getApplicationContext()).addHistory(url, view.getTitle());
            Preferences.getInstance().put("l.last_url", url).commit();
        }
    }

    @Override
    public void onWatchTime() {
        Logger.trace();
    }

    /**
     * The pages' scripts: code 0 gives [src, title] of the page's first video, code 6 [videoID,
     * src, WxH, subtitlesSrc] of the video whose download button was tapped.
     */
    @Override
    public void onJavaScript(final int code, final String[] params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String page = getCurrentWebView().getUrl();
                try {
                    if (code == 0 && params[0] != null && params[0].length() > 0) {
                        // A relative src is resolved against the page URL. For example, src
                        // "v.mp4" on a page at /b/page becomes /b/v.mp4 on the same host.
                        VideoInfo video = new VideoInfo(0, new URL(new URL(page), params[0]).toString(), params[1], page);
                        video.title = params[1];
                        onVideoFound(video, true);
                    } else if (code == 6) {
                        // Builds a site-5 video keyed by its videoID, with the window title as
                        // page title. An empty WxH gives no annotation, and an empty subtitle src
                        // leaves the page URL as it is.
                        VideoInfo video = new VideoInfo(5, params[0], getCurrentWebView().getTitle(), page);
                        addMediaFormat(video, params[1], params[2].length() > 0 ? params[2] : null);
                        if (params[3].length() > 0) video.setPageUrl(params[3]);
                        // Shows the bar and opens the format dialog right away.
                        addVideo(video, false);
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        });
    }

    /**
     * The download action of a spotted video: lists its formats and the MP3s made from them; the
     * chosen one runs through DownloadController's checks, then DownloadService fetches it.
     */
    public void downloadVideo(final VideoInfo video) {
        // codes and labels stay parallel, and the dialog position indexes both.
        final ArrayList<Integer> codes = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < video.formatCount(); i++) {
            codes.add(video.formats.keyAt(i));
        }
        // An MP3 code is 100000 plus its source format's code, and is offered only when that
        // source exists. For example, with format 140 present, 100140 is added.
        for (int mp3 : new int[]{100018, 100140, 100141}) {
            if (video.getFormat(mp3 - 100000) != null) codes.add(mp3);
        }
        for (int code : codes) {
            int[] info = CaptionManager.getFormatInfo(code);
            // code % 100000 maps an MP3 entry to its source format, so its size and annotation
            // come from that source; a plain code maps to itself.
            StreamFormat format = video.getFormat(code % 100000);
            StringBuilder label = new StringBuilder(getString(info[1]).toUpperCase());
            // info[1] names the format, and info[2] adds an optional second string, where 0 means
            // none.
            if (info[2] != 0) label.append(' ').append(getString(info[2]));
            // The annotation wins over the label. The label then reads: name, optional extra, the
            // text in parentheses, then the short size after a comma when the size is known.
            String text = format.annotation != null ? format.annotation : format.label;
            if (text != null) label.append(" (").append(text).append(')');
            if (format.size > 0) label.append(", ").append(Formatter.formatShortFileSize(this, format.size));
            labels.add(label.toString());
        }
        final SelectableAdapter<String> adapter = new SelectableAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
        new AlertDialog.Builder(this)
                .setTitle(video.title)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts with no choice (-1). Taps only record the position, and the
                        // buttons act on it.
                        adapter.selectedPosition = which;
                        adapter.notifyDataSetChanged();
                    }
                })
                .setPositiveButton(R.string.down_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing chosen, Start does nothing and the dialog still closes.
                        if (adapter.selectedPosition < 0) return;
                        ArrayList<VideoInfo> items = new ArrayList<VideoInfo>();
                        items.add(video);
                        // DownloadController checks the job and, if it passes, calls onJobReady on
                        // this activity.
                        downloadController.start(new DownloadJob(items, codes.get(adapter.selectedPosition)), TubeMate.this);
                    }
                })
                .setNeutralButton(R.string.item_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.selectedPosition < 0) return;
                        int code = codes.get(adapter.selectedPosition);
                        ArrayList<VideoInfo> items = new ArrayList<VideoInfo>();
                        items.add(video);
                        // An audio-only choice plays in mode 0 and any other in mode 1. The player
                        // gets the source format code, so an MP3 entry plays its source stream.
                        videoPlayer.playList(DownloadItem.isAudio(getString(CaptionManager.getFormatInfo(code)[1])) ? 0 : 1, items, code % 100000);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onJobReady(DownloadJob job) {
        // startService keeps the service running beyond the bind. downloadService has to be
        // connected by this point.
        startService(new Intent(this, DownloadService.class));
        downloadService.download(job);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_bookmark) return addBookmark();
        // Menu ids double as screen ids; ids that are not screens fall through to the default
        // handling.
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Adds the browser's page to the bookmarks and shows them. */
    private boolean addBookmark() {
        WebView view = getCurrentWebView();
        String url = view.getUrl();
        String title = view.getTitle() != null ? view.getTitle() : SiteRegistry.getSiteNameFromUrl(url);
        // The screen is shown first, so getScreen returns a fragment that is already added before
        // it gets the bookmark.
        showScreen(R.id.screen_bookmarks);
        ((BookmarkFragment) getScreen(R.id.screen_bookmarks)).addBookmark(new HistoryItem(title, url, SiteRegistry.getSiteIcon(url)));
        return true;
    }

    /** The first found video: a tutorial over its title, then over its bar with the download button. */
    private void showTutorial() {
        // The flag is set before showing, so the tutorial appears at most once, even if it is left
        // early.
        if (Preferences.getInstance().getBoolean("l.guide.main", false)) return;
        Preferences.getInstance().put("l.guide.main", true).commit();
        new TutorialBuilder(this)
                .addTarget(findViewById(R.id.main_video_title), null, null, getString(R.string.guide_video_found), false, null)
                .addTarget(findViewById(R.id.main_video_bar), null, null, getString(R.string.guide_video_download), false, null)
                .show();
    }

    /** An APK link: downloaded with its progress shown, then offered to the installer. */
    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Handles only APKs, recognised by MIME type or by a URL ending in ".apk"; every other
        // download is ignored.
        if (!"application/vnd.android.package-archive".equals(mimetype) && !url.endsWith(".apk")) return;
        final String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(name);
        new ApkDownloadThread(this, url, AppConfig.appDataDir + "/" + name, new ApkDownloadThread.DownloadListener2() {
            @Override
            public void onStart(ApkDownloadThread downloadThread, String downloadUrl, String destinationPath) {
                progress.show();
            }

            @Override
            public void onProgress(final long downloadedBytes, final long totalBytes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both values are scaled to KiB so large byte counts fit the int progress
                        // bar. For example, 3,145,728 bytes shows as 3072.
                        progress.setMax((int) (totalBytes / 1024));
                        progress.setProgress((int) (downloadedBytes / 1024));
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // A null exception only closes the dialog, with no message.
                        if (e != null) showError(url, e.toString());
                    }
                });
            }
        }).start();
    }

    /** A screen's fragment by its menu id, made on first use; null for the browser or an unknown id. */
    public Fragment getScreen(int id) {
        Fragment screen = screens.get(id);
        if (screen == null) {
            switch (id) {
                case R.id.screen_bookmarks:
                    // Bookmarks and sites are the same fragment type, told apart by type 1 and
                    // type 0.
                    screens.put(id, screen = new BookmarkFragment.Builder().setType(1).build());
                    break;
                case R.id.screen_sites:
                    screens.put(id, screen = new BookmarkFragment.Builder().setType(0).build());
                    break;
                case R.id.screen_history:
                    screens.put(id, screen = new HistoryFragment.Builder().build());
                    break;
                case R.id.screen_downloads:
                    screens.put(id, screen = new VideoListFragment.Builder().build());
                    break;
                case R.id.screen_audio:
                    screens.put(id, screen = new AudioListFragment.Builder().build());
                    break;
                case R.id.screen_playlists:
                    screens.put(id, screen = new PlaylistFragment.Builder().build());
                    break;
                // The browser has no fragment, so its id also returns null.
                default:
                    return null;
            }
        }
        return screen;
    }

    /** Shows the browser or one of the screens, by its menu id; false for an unknown id. */
    public boolean showScreen(int id) {
        Fragment screen = getScreen(id);
        // A null screen stands for the browser only when the id is screen_browser. Any other
        // unknown id is refused with nothing changed.
        if (screen == null && id != R.id.screen_browser) return false;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The old screen is hidden rather than removed, so it keeps its state for reuse.
        if (currentScreen != null) ft.hide(currentScreen);
        if (screen != null) {
            if (screen.isAdded()) ft.show(screen).detach(screen).attach(screen); // its view anew, from the current store
            else ft.add(R.id.main_content, screen);
        }
        // commitNow applies the change at once, so the fragment is in place before callers such as
        // addBookmark and showPlaylist use it.
        ft.commitNow();
        currentScreen = screen;
        // The browser and the fragment container are never visible at the same time.
        findViewById(R.id.main_browser).setVisibility(screen == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_content).setVisibility(screen == null ? View.GONE : View.VISIBLE);
        return true;
    }

    /**
     * Back stops a video shown over everything; then goes to the screen first, then from a screen
     * to the browser; in the browser, back in the page's history, then closes a window opened by a
     * page.
     */
    @Override
    public void onBackPressed() {
        if (videoPlayer.isPlayerVisible()) {
            videoPlayer.stopPlayer();
            return;
        }
        // A screen gets the first chance to consume back before the activity acts.
        if (currentScreen instanceof BaseFragment && ((BaseFragment) currentScreen).handleBackPress()) return;
        WebView view = getCurrentWebView();
        if (currentScreen != null) showScreen(R.id.screen_browser);
        else if (view.canGoBack()) view.goBack();
        else if (windows.getCount() > 1) closeWindow(view);
        else super.onBackPressed();
    }

    @Override
    public ActionListener provideListener(Fragment fragment) {
        // The playlists screen gets a PlaylistListener because it also needs playFromList; every
        // other screen gets the activity.
        return fragment instanceof PlaylistFragment ? new PlaylistListener() : this;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentAction(Fragment fragment, int action, Bundle params) {
        switch (action) {
            case 1:
                // Action 1 opens the bundle's "data" URL in the browser; other actions are
                // ignored.
                openUrl(params.getString("data"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemAction(Fragment fragment, int action, DownloadItem item) {
        switch (action) {
            case 1001:
                // The file extension picks audio mode 0 or video mode 1.
                videoPlayer.playItem(DownloadItem.isAudio(item.getExtension()) ? 0 : 1, item);
                break;
            case 1008:
            case 2002:
            case 1025:
            case 1020:
                // Single-item forms of these list actions are wrapped in a one-element list, so
                // onItemsAction handles both forms.
                onItemsAction(fragment, action, Collections.singletonList(item));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
        switch (action) {
            case 2002:
                editTags(items, 0);
                break;
            case 1025:
                // The chooser opens at the first item's folder and is rooted at the known external
                // dirs, or at the storage root when none are known. The choice applies to all the
                // items through MoveToFolderListener.
                new DirectoryChooser(this, action, items.get(0).folder,
                        AppConfig.externalDirs != null ? AppConfig.externalDirs : new String[]{AppConfig.storageRoot},
                        new MoveToFolderListener(this, items)).show();
                break;
            case 1020:
                delete(fragment, items);
                break;
            case 1008: {
                // One playlist entry per item, in list order.
                List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
                for (DownloadItem item : items) {
                    entries.add(new PlaylistEntry(item));
                }
                PlayerController.getInstance().showPlaylistDialog(this, -1, entries, false);
                break;
            }
            default:
                break;
        }
    }

    /** Asks for the title, album and artist of items[index], writes them into its file, then goes on to the next item. */
    private void editTags(final List<DownloadItem> items, final int index) {
        // Ends the chain once every item is done; an empty list shows no dialog.
        if (index >= items.size()) return;
        final DownloadItem item = items.get(index);
        final View view = View.inflate(this, R.layout.tag_editor, null);
        final int[] fields = {R.id.tag_title, R.id.tag_album, R.id.tag_artist};
        // An item without tags starts with its base name as title and blank album and artist.
        MediaTag tag = item.mediaTag != null ? item.mediaTag : new MediaTag(item.getBaseName(), null, null);
        String[] values = {tag.title, tag.album, tag.artist};
        for (int i = 0; i < fields.length; i++) ((TextView) view.findViewById(fields[i])).setText(values[i]);
        new AlertDialog.Builder(this)
                .setTitle(item.getDisplayName())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] texts = new String[fields.length];
                        for (int i = 0; i < fields.length; i++) texts[i] = ((TextView) view.findViewById(fields[i])).getText().toString();
                        // writeTags reads the new tags from the item; a failed write gives the shown ones back
                        final MediaTag shown = item.mediaTag;
                        item.mediaTag = new MediaTag(texts[0], texts[1], texts[2]);
                        MediaLibrary.getInstance(getApplicationContext()).writeTags(item, new MediaLibrary.TagWriteCallback() {
                            @Override
                            public void onTagWritten(DownloadItem item, final int code) {
                                // code indexes TAG_RESULTS, so it is 0, 1 or 2. Code 1 restores
                                // the tag that was shown before the edit.
                                if (code == 1) item.mediaTag = shown;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TubeMate.this, TAG_RESULTS[code], Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        // The next item's dialog opens at once, without waiting for the write.
                        // Cancelling any dialog stops the chain there.
                        editTags(items, index + 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Indexed by the tag-write callback's code.
     */
    private static final int[] TAG_RESULTS = {R.string.tags_written, R.string.tags_failed, R.string.tags_to_converter};

    /** Removes the items from their list: with their files (Delete files) or without (Remove from list). */
    private void delete(final Fragment fragment, final List<DownloadItem> items) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button (Delete files) removes the files too; the neutral button
                // keeps them.
                boolean deleteFiles = which == DialogInterface.BUTTON_POSITIVE;
                // Items of the audio list go through MediaLibrary; all others go through
                // DownloadService.
                if (fragment instanceof AudioListFragment) MediaLibrary.getInstance(getApplicationContext()).deleteFiles(items, deleteFiles);
                else downloadService.remove(items, deleteFiles);
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_items, items.size()))
                .setPositiveButton(R.string.delete_files, listener)
                .setNeutralButton(R.string.remove_from_list, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves each touch to the view's own handling.
        return false;
    }

    /** The player's list button: the playlists screen with the playing list open. */
    @Override
    public void showPlaylist(String name) {
        // The video is hidden before the screen switch. openPlaylistById runs after commitNow has
        // added the fragment.
        videoPlayer.hideVideo();
        showScreen(R.id.screen_playlists);
        ((PlaylistFragment) getScreen(R.id.screen_playlists)).openPlaylistById(name);
    }

    @Override
    public boolean keepNavigationBar() {
        return false;
    }

    @Override
    public void onVideoShown() {
        // The action bar is hidden while a video is shown, and onVideoHidden brings it back.
        getSupportActionBar().hide();
    }

    @Override
    public void onVideoHidden() {
        getSupportActionBar().show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the configured locale to every resource this activity
        // loads.
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
    }
}
