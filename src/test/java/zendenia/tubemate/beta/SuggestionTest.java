/*
 * Tests TubeMateSuggestionProvider the way the search box queries it. Online suggestions come from
 * a local HTTP server the app reaches as its proxy. Offline suggestions are matching downloads and
 * depend on the connectivity state and the DownloadService connection. Search intents save or
 * clear recent queries. The rows helper flattens a cursor to "text|data;" pairs, so a whole result
 * is checked in one assert.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.TubeDatabase;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private Application app;
    private TubeMateSuggestionProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service is bound before the provider is created, so the provider can connect to it
        // during setup.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        provider = Robolectric.setupContentProvider(TubeMateSuggestionProvider.class, app.getString(R.string.suggestion_authorities));
        // Runs the pending connection callbacks on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(Cursor c) {
        StringBuilder sb = new StringBuilder();
        // getColumnIndex gives -1 when the cursor has no data column, and such rows get an empty
        // data part.
        int data = c.getColumnIndex("suggest_intent_data");
        while (c.moveToNext()) {
            // Closes the cursor after reading, so a cursor passed in cannot be read again. For
            // example, two rows produce "a|x;b|y;".
            sb.append(c.getString(c.getColumnIndex("suggest_text_1"))).append('|')
                    .append(data < 0 ? "" : c.getString(data)).append(';');
        }
        c.close();
        return sb.toString();
    }

    private Cursor query(String text) {
        // Sends the text as the single selection argument of " ?" on the search_suggest_query
        // path, as a search box query does.
        return provider.query(Uri.parse("content://" + app.getString(R.string.suggestion_authorities) + "/search_suggest_query"), null, " ?", new String[]{text}, null);
    }

    private void network(NetworkInfo info) {
        // Sets the active network (null means none) and then broadcasts CONNECTIVITY_ACTION, so
        // the app's receiver updates TubeMate.isOnline.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineSuggestionsComeFromTheServiceThroughTheProxy() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Because the server is used as the proxy, the request URI is absolute. Only the
            // expected suggestion query, with "cat v" encoded as cat+v, gets the suggestion body.
            // Any other request gets an empty body.
            byte[] body = (uri.startsWith("http://clients1.google.com/complete/search") && uri.contains("&q=cat+v&")
                    ? "msuggest.hr([\"cat v\",[[\"cat videos\",0,[]],[\"cat (vines)\",0]]])" : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AppConfig.setProxy(app, "127.0.0.1:" + server.getAddress().getPort());
            // The clear-history row always comes first, followed by the service's suggestions in
            // the order the service sent them.
            assertEquals("[clear history]|content://tubemate/search/clear;cat videos|content://tubemate/search;cat (vines)|content://tubemate/search;",
                    rows(query("cat v")));
        } finally {
            // Stopping in finally frees the port even when the assert fails.
            server.stop(0);
        }
    }

    @Test
    public void offlineSuggestionsAreDownloadsAndFollowTheNetwork() {
        TubeDatabase db = TubeDatabase.getInstance(app);
        // Only "Cat Song" contains "cat" when case is ignored. Its row's data ends with its id, 7,
        // while id 8 never matches.
        db.insertItem(new DownloadItem(7, "/sdcard/Video/Cat Song.mp4", 0, null, 18, null));
        db.insertItem(new DownloadItem(8, "/sdcard/Video/dog.mp4", 0, null, 18, null));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // The service and the provider are built again after the inserts.
        provider = Robolectric.setupContentProvider(TubeMateSuggestionProvider.class, app.getString(R.string.suggestion_authorities));
        Robolectric.buildActivity(TubeMate.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports a network as connected by default.
        assertTrue(TubeMate.isOnline());

        network(null);
        assertFalse(TubeMate.isOnline());
        // When offline, the query "cat" returns the clear row plus the matching download, titled
        // by its file name without folder or extension.
        assertEquals("[clear history]|content://tubemate/search/clear;Cat Song|content://tubemate/search/list/7;", rows(query("cat")));
        // Once the provider loses the service, downloads are no longer offered and only the clear
        // row is left.
        provider.onServiceDisconnected(null);
        assertEquals("[clear history]|content://tubemate/search/clear;", rows(query("cat")));

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(TubeMate.isOnline());
    }

    @Test
    public void searchBoxSavesTheQueryAndSearchesTheCurrentSite() throws Exception {
        TubeMate tubeMate = Robolectric.buildActivity(TubeMate.class).setup().get();
        tubeMate.getCurrentWebView().loadUrl("https://m.youtube.com/");
        tubeMate.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "funny cats"));
        // The search goes to the results page of the site on display, with the query form-encoded
        // ("funny+cats").
        assertEquals("http://m.youtube.com/results?q=funny+cats", shadowOf(tubeMate.getCurrentWebView()).getLastLoadedUrl());

        String recent = "";
        // Polls for up to about two seconds (100 × 20 ms) rather than assuming the saved query is
        // already there.
        for (int i = 0; i < 100 && !recent.contains("funny cats"); i++) {
            Thread.sleep(20);
            recent = rows(query(""));
        }
        // An empty query lists recent searches, and the new one comes back as the first row.
        assertTrue(recent, recent.startsWith("funny cats|"));

        tubeMate.onNewIntent(new Intent(Intent.ACTION_SEARCH, Uri.parse("content://tubemate/search/clear")));
        // After the clear intent, the empty query returns no rows at all, not even the clear row.
        assertEquals("", rows(query("")));
    }
}
