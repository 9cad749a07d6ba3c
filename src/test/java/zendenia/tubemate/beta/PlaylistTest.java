/*
 * Drives the playlist feature through the real activity under Robolectric and checks the result in
 * the playlists held by PlayerController. The tests select downloads, pick actions from the
 * selection's action mode, fill the new-playlist dialog, rename, remove, drag and move entries,
 * and delete playlists. All helpers read the tubeMate field that each test sets first. Every
 * click, touch or dialog answer is followed by idle, so queued main-looper work such as adapter
 * updates and new dialogs has run before the next view lookup. dialog() always returns the newest
 * dialog, so a test must finish with one dialog before it opens another.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zendenia.tubemate.beta.PlayerTest.download;
import static zendenia.tubemate.beta.PlayerTest.idle;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.v2.player.PlayerController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Set by each test before any helper runs; row, action and click dereference it, so calling
     * them earlier throws NullPointerException.
     */
    TubeMate tubeMate;

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        // Presses the positive button and then idles, so the dialog's handler, for example
        // creating a playlist, has taken effect before the test asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** A row of a list of a screen (the playlists screen's unless named). */
    View row(int screen, int listId, int position) {
        // Idles first so the RecyclerView has laid out after earlier changes.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // next line would then throw NullPointerException.
        idle(100);
        RecyclerView list = tubeMate.getScreen(screen).getView().findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    View row(int listId, int position) {
        return row(R.id.screen_playlists, listId, position);
    }

    void click(View v) {
        v.performClick();
        idle(1000);
    }

    /** Clicks an action of the selection's action mode, shown in the action bar. */
    void action(String title) {
        idle(1000);
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case. It
        // searches the whole window, so a word such as "Remove" may match more than one view.
        tubeMate.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the last match in traversal order. If nothing matched, get(-1) throws
        // IndexOutOfBoundsException.
        click(found.get(found.size() - 1));
    }

    static List<String> names(Playlist playlist) {
        List<String> names = new ArrayList<String>();
        for (PlaylistEntry entry : playlist) {
            names.add(entry.item.fileName);
        }
        return names;
    }

    /** Holds a row down until its drag starts, as a user does, moves it down past rows rows and lets go. */
    void drag(int listId, int position, int rows) {
        View row = row(listId, position);
        RecyclerView list = (RecyclerView) row.getParent();
        // Touches 10 px inside the row's left edge, at its vertical centre.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        // The down event is followed by an idle before any move, so the long-press delay passes
        // and the drag begins.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        for (int i = 1; i <= 10; i++) {
            // Ten steps, each covering a tenth of (rows + 0.5) row heights. For rows 1 and a 100
            // px row, the finger goes 15, 30, … 150 px below the start. The extra half row carries
            // the row's centre past the midpoint of the row it should swap with.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + i * (rows + 0.5f) * row.getHeight() / 10f, 0));
            idle(50);
        }
        // Lifts the finger at the same final offset the last move reached.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + (rows + 0.5f) * row.getHeight(), 0));
        idle(1000);
    }

    @Test
    public void aPlaylistIsFilledFromTheDownloadsRenamedThinnedPlayedAndKeptOverARestart() throws Exception {
        DownloadItem a = download("a.mp3"), b = download("b.mp3"), c = download("c.mp3");
        // Runs before the service and the activity are built, so both start from whatever this
        // reset leaves.
        DownloadsTest.resetSingletons();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Routes the app's bindService for DownloadService to this service instance, so the
        // activity sees the items added next.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        // The list order a, b, c is the row order on the downloads screen, so row 0 is a.mp3.
        service.getItems().addAll(Arrays.asList(a, b, c));
        tubeMate = Robolectric.buildActivity(TubeMate.class).setup().get();
        tubeMate.showScreen(R.id.screen_downloads);
        click(row(R.id.screen_downloads, R.id.recyclerview, 0));
        assertTrue(tubeMate.videoPlayer.player.isPlaying());
        assertEquals("a.mp3", ((TextView) tubeMate.findViewById(R.id.player_title)).getText().toString());

        for (int i = 0; i < 3; i++) {
            // Long-clicking each row selects all three and opens the action mode that action()
            // then searches.
            row(R.id.screen_downloads, R.id.recyclerview, i).performLongClick();
        }
        action(tubeMate.getString(R.string.item_add_to_playlist));
        // Item 1 of the chooser leads to the new-playlist form filled in below.
        shadowOf(dialog()).clickOnItem(1);
        ((TextView) dialog().findViewById(R.id.new_playlist_title)).setText("Mix");
        ((TextView) dialog().findViewById(R.id.new_playlist_desc)).setText("Songs");
        ((RadioGroup) dialog().findViewById(R.id.type)).check(R.id.audio);
        ok(dialog());

        tubeMate.showScreen(R.id.screen_playlists);
        // The new playlist is row 1; row 0 belongs to the first playlist, which the second test
        // shows is titled now_playing.
        assertEquals("3 items", ((TextView) row(R.id.recyclerview, 1).findViewById(R.id.row_subtitle)).getText().toString());
        click(row(R.id.recyclerview, 1).findViewById(R.id.playlist_more));
        click(tubeMate.findViewById(R.id.playlist_menu_rename));
        // The rename dialog comes filled with the current description, so only the title changes
        // and "Songs" is kept.
        assertEquals("Songs", ((TextView) dialog().findViewById(R.id.new_playlist_desc)).getText().toString());
        ((TextView) dialog().findViewById(R.id.new_playlist_title)).setText("Road");
        ok(dialog());

        click(row(R.id.recyclerview, 1));
        assertEquals("Road", ((TextView) tubeMate.findViewById(R.id.playlist_title)).getText().toString());
        // Removing entry 1 (b.mp3) leaves a.mp3 and c.mp3.
        row(R.id.playlist_details_recyclerview, 1).performLongClick();
        action("Remove");
        // Dragging entry 0 down one row turns a, c into c, a.
        drag(R.id.playlist_details_recyclerview, 0, 1);

        click(tubeMate.findViewById(R.id.playlist_details_layout).findViewById(R.id.playlist_play));
        assertTrue(tubeMate.videoPlayer.player.isPlaying());
        assertEquals("Road", tubeMate.videoPlayer.player.playlist.title);

        // Its application context is the wrapper itself rather than the running application, so
        // PlayerController.getInstance is given a context the live app never used. The asserts
        // that follow read the playlists back through it.
        Context restarted = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        Playlist road = PlayerController.getInstance(restarted).getPlaylists().get(1);
        assertEquals("Road Songs", road.title + " " + road.subtitle);
        assertEquals(0, road.type);
        // The order reflects both the removal of b.mp3 and the drag that put a.mp3 below c.mp3.
        assertEquals(Arrays.asList("c.mp3", "a.mp3"), names(road));
    }

    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads the titles in list order from the instance used without a context, which is the
        // same list the screens show.
        for (Playlist playlist : PlayerController.getInstance().getPlaylists()) {
            titles.add(playlist.title);
        }
        return titles;
    }

    void newPlaylist(String title) {
        ((TextView) dialog().findViewById(R.id.new_playlist_title)).setText(title);
        ok(dialog());
    }

    @Test
    public void entriesMoveAndTheFirstPlaylistIsNeverDeleted() throws Exception {
        tubeMate = Robolectric.buildActivity(TubeMate.class).setup().get();
        DownloadItem a = download("a.mp4"), b = download("b.mp4");
        tubeMate.showScreen(R.id.screen_playlists);
        // Calls the action handler directly with code 1008 and two items, with no selection in the
        // UI. The dialog it opens is answered as in the first test.
        tubeMate.onItemsAction(null, 1008, Arrays.asList(a, b));
        shadowOf(dialog()).clickOnItem(1);
        newPlaylist("One");
        // The floating button opens the new-playlist form directly, so "Two" is created empty at
        // index 2.
        click(tubeMate.findViewById(R.id.playlist_fab));
        newPlaylist("Two");

        // The first playlist's menu shows the save_new_playlist text on its rename item and hides
        // delete, so that playlist offers no delete from its menu.
        click(row(R.id.recyclerview, 0).findViewById(R.id.playlist_more));
        assertEquals(tubeMate.getString(R.string.save_new_playlist),
                ((TextView) tubeMate.findViewById(R.id.playlist_menu_rename)).getText().toString());
        assertEquals(View.GONE, tubeMate.findViewById(R.id.playlist_menu_delete).getVisibility());

        click(row(R.id.recyclerview, 1));
        row(R.id.playlist_details_recyclerview, 0).performLongClick();
        action("Move");
        // Item 1 of the move chooser takes a.mp4 into the third playlist, as the next asserts
        // check.
        shadowOf(dialog()).clickOnItem(1);
        idle(100);
        List<Playlist> playlists = PlayerController.getInstance().getPlaylists();
        assertEquals(Arrays.asList("b.mp4"), names(playlists.get(1)));
        assertEquals(Arrays.asList("a.mp4"), names(playlists.get(2)));
        // Back leaves the details screen for the playlist list.
        tubeMate.onBackPressed();
        idle(1000);

        // The long-click selects row 0 and the click adds row 2. Delete then removes only "Two"
        // and keeps the first playlist even though it was selected.
        row(R.id.recyclerview, 0).performLongClick();
        click(row(R.id.recyclerview, 2));
        action(tubeMate.getString(R.string.delete_selected));
        assertEquals(Arrays.asList(tubeMate.getString(R.string.now_playing), "One"), titles());

        click(row(R.id.recyclerview, 1).findViewById(R.id.playlist_more));
        // Deleting from a playlist's own menu asks for confirmation, which ok() gives.
        click(tubeMate.findViewById(R.id.playlist_menu_delete));
        ok(dialog());
        assertEquals(Arrays.asList(tubeMate.getString(R.string.now_playing)), titles());
    }
}
