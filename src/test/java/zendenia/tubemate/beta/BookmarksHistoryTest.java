/*
 * Drives the bookmarks, built-in sites and history screens of a newly started main activity under
 * Robolectric. Bookmarks are stored as preference strings that end each URL or title with a bar.
 * waitForSaved polls the stored URLs, so a save that finishes later is still seen. Rows are
 * reached by laying the list out at a fixed size so that its view holders exist. They are then
 * clicked to check which URL the browser loads. History comes from the database singleton, reset
 * by reflection in its test.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolin.util.Preferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.v2.bookmarks.BookmarkFragment;
import zendenia.tubemate.v2.model.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {

    /** The list of a screen shown on a newly started main activity. */
    static RecyclerView open(int screen) {
        TubeMate main = TubeMateStartTest.start().get();
        main.showScreen(screen);
        View v = main.getScreen(screen).getView();
        // A screen's view is either the list itself or a layout holding it under
        // R.id.recyclerview.
        return v instanceof RecyclerView ? (RecyclerView) v : (RecyclerView) v.findViewById(R.id.recyclerview);
    }

    static View row(RecyclerView list, int position) {
        // Pending main-thread work runs first, so the adapter holds its data before layout.
        shadowOf(Looper.getMainLooper()).idle();
        // Layout at 480 by 2000 pixels creates holders for the rows that fit; a row beyond that
        // height would have no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.row_title)).getText().toString();
    }

    static void waitForSaved(String urls) throws InterruptedException {
        // Up to 200 tries 10 ms apart, about two seconds; the assert then shows the last stored
        // value if it never matched.
        for (int i = 0; i < 200 && !urls.equals(Preferences.getInstance().getString("l.bm_urls", null)); i++) Thread.sleep(10);
        assertEquals(urls, Preferences.getInstance().getString("l.bm_urls", null));
        // Runs any main-thread work queued by the save before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarkIsAddedKeptAfterARestartAndDeleted() throws Exception {
        Preferences.getInstance().put("l.bm_urls", "http://a.example/|").put("l.bm_titles", "A|").commit();
        TubeMate main = TubeMateStartTest.start().get();
        main.getCurrentWebView().loadUrl("http://page.example/");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
        // The current page's URL is added after the existing bookmark.
        waitForSaved("http://a.example/|http://page.example/|");
        DownloadsTest.waitFor(() -> "Added to the bookmarks.".equals(ShadowToast.getTextOfLatestToast()));
        // Adding the same page again leaves the list as it is and shows a different toast.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("It already exists.", ShadowToast.getTextOfLatestToast());
        ((BookmarkFragment) main.getScreen(R.id.screen_bookmarks)).addBookmark(new HistoryItem("Cats | Home", "http://cats.example/", 0));
        waitForSaved("http://a.example/|http://page.example/|http://cats.example/|");

        RecyclerView list = open(R.id.screen_bookmarks);
        assertEquals(3, list.getAdapter().getItemCount());
        // A page added from the browser is titled with its URL here.
        assertEquals("http://page.example/", title(list, 1));
        assertEquals("Cats \u00a6 Home", title(list, 2));
        // Clicking a row loads its URL in the browser.
        row(list, 1).performClick();
        assertEquals("http://page.example/", shadowOf(((TubeMate) list.getContext()).getCurrentWebView()).getLastLoadedUrl());
        // Deleting row 1 drops that URL and its title from both stored strings.
        row(list, 1).findViewById(R.id.delete).performClick();
        waitForSaved("http://a.example/|http://cats.example/|");
        assertEquals("A|Cats \u00a6 Home|", Preferences.getInstance().getString("l.bm_titles", null));
    }

    @Test
    public void olderKeysAreReadOnceAndUntitledBookmarksAreNamedFromTheirUrl() throws Exception {
        // Two URLs but only one title, so the second bookmark is untitled; the older keys hold one
        // more bookmark, merged after the current ones.
        Preferences.getInstance().put("l.bm_urls", "http://a.example/|http://www.bee.com/x|").put("l.bm_titles", "A|")
                .put("l.url_list", "http://old.example/|").put("l.bookmark_titles", "Old|").commit();
        RecyclerView list = open(R.id.screen_bookmarks);
        assertEquals("Bee", title(list, 1));
        assertEquals("Old", title(list, 2));
        row(list, 0).findViewById(R.id.delete).performClick();
        // After the first delete, the merged old bookmark is saved under the new key.
        waitForSaved("http://www.bee.com/x|http://old.example/|");

        // Still two after a restart, so the older keys are not merged a second time.
        assertEquals(2, open(R.id.screen_bookmarks).getAdapter().getItemCount());
    }

    @Test
    public void sitesListTheBuiltInSitesWithoutDeleteAndOpenThemInTheBrowser() {
        RecyclerView list = open(R.id.screen_sites);
        // The built-in sites are a fixed list of 11.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("YouTube", title(list, 0));
        assertEquals("http://m.youtube.com/", ((TextView) row(list, 0).findViewById(R.id.row_url)).getText().toString());
        // Built-in sites have no delete button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete).getVisibility());
        row(list, 0).performClick();
        TubeMate main = (TubeMate) list.getContext();
        assertEquals("http://m.youtube.com/", shadowOf(main.getCurrentWebView()).getLastLoadedUrl());
        // Opening a site also switches back to the browser view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_browser).getVisibility());
    }

    @Test
    public void visitsAreListedNewestFirstOpenedAndDeletedOneOrAll() throws Exception {
        // The database singleton is cleared so that getInstance builds a new one for this test.
        Field instance = TubeDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TubeDatabase db = TubeDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addHistory("http://one.example/", "One");
        // The short sleeps give each visit a later time, so the newest-first order is certain.
        Thread.sleep(2);
        db.addHistory("http://two.example/", "Two");
        Thread.sleep(2);
        db.addHistory("http://three.example/", "Three");

        RecyclerView list = open(R.id.screen_history);
        assertEquals("Three", title(list, 0));
        assertEquals("One", title(list, 2));
        // Deleting the middle row, Two, leaves One at position 1.
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One", title(list, 1));

        row(list, 1).performClick();
        TubeMate main = (TubeMate) list.getContext();
        WebView view = main.getCurrentWebView();
        assertEquals("http://one.example/", shadowOf(view).getLastLoadedUrl());
        // a page visited after History was opened shows when it is opened again
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://four.example/");
        main.showScreen(R.id.screen_history);
        // The list is looked up again after the screen is shown anew.
        list = main.getScreen(R.id.screen_history).getView().findViewById(R.id.recyclerview);
        // The two visits left after the delete, plus four.example.
        assertEquals(3, list.getAdapter().getItemCount());
        ((View) list.getParent()).findViewById(R.id.btn_history_delete_all).performClick();
        // Delete all empties both the shown list and the database.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, db.getHistory().getCount());
    }
}
