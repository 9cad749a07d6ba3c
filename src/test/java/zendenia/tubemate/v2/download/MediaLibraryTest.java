/*
 * Tests MediaLibrary and the audio screen against a MediaStore provider built on an in-memory
 * SQLite table registered under the "media" authority. setUp resets the app singletons, recreates
 * the table and the provider's static state, and makes a temp folder; addSong writes an MP3 there
 * and inserts its row. The tests cover newest-first listing, tag editing and its failure, sorting,
 * and deleting with and without files. They also check that a reload never empties the shown list,
 * the comparator's seven sort modes, and writeTags result codes, including the hand-off of
 * converter files.
 */
package zendenia.tubemate.v2.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.valrolin.media.MediaTag;

import zendenia.tubemate.beta.DownloadsTest;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.beta.TubeMate;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.MediaItemComparator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /** The device's MediaStore: its audio rows in a table that takes the queries as given. */
    public static class MediaStore extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test code share one
         * database; create(null) makes it in memory.
         */
        static final SQLiteDatabase db = SQLiteDatabase.create(null);
        /**
         * Every cursor handed out, so a test can check that the library closed all of them.
         */
        static final List<Cursor> given = new ArrayList<Cursor>();
        /**
         * When set, every query blocks until the latch counts down, which lets a test freeze a
         * reload in the middle of reading.
         */
        static CountDownLatch hold;

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                // Rethrown unchecked because query cannot declare InterruptedException.
                throw new RuntimeException(e);
            }
            // Only URIs whose path contains /audio/ apply the caller's selection. Any other URI
            // gets the selection "0", which matches no row, so those queries return empty cursors.
            Cursor c = db.query("files", projection, uri.getPath().contains("/audio/") ? selection : "0", args, null, null, sortOrder);
            given.add(c);
            return c;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes hit the table for any URI, so rows removed by deleteFiles show up in the
            // direct SQL check later.
            return db.delete("files", selection, args);
        }
    }

    File folder;

    @Before
    public void setUp() throws Exception {
        DownloadsTest.resetSingletons();
        // Dropped and recreated because db is static and would otherwise carry rows over from
        // earlier tests.
        MediaStore.db.execSQL("DROP TABLE IF EXISTS files");
        MediaStore.db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, title TEXT, duration INTEGER, date_added INTEGER, artist TEXT, album TEXT)");
        Robolectric.setupContentProvider(MediaStore.class, "media");
        MediaStore.given.clear();
        MediaStore.hold = null;
        folder = Files.createTempDirectory("mp3").toFile();
    }

    /** An MP3 of silent 128 kbit/s frames, listed in MediaStore. */
    File addSong(String name, long added, String artist, String album) throws Exception {
        // 40 blocks of 417 bytes, each starting with the same four header bytes and otherwise
        // zero.
        byte[] mp3 = new byte[417 * 40];
        for (int i = 0; i < mp3.length; i += 417) System.arraycopy(new byte[]{-1, -5, -112, 100}, 0, mp3, i, 4);
        File file = new File(folder, name);
        Files.write(file.toPath(), mp3);
        // _size and duration are left null; only path, title, date_added, artist and album are
        // set.
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("title", name);
        row.put("date_added", added);
        row.put("artist", artist);
        row.put("album", album);
        MediaStore.db.insert("files", null, row);
        return file;
    }

    @Test
    public void audioScreenListsNewestFirstWritesTagsIntoTheFileAndSorts() throws Exception {
        addSong("old.mp3", 1000, "A", "B");
        File song = addSong("new.mp3", 2000, null, null);
        TubeMate main = Robolectric.buildActivity(TubeMate.class).setup().get();
        main.showScreen(R.id.screen_audio);
        // The library loads off the calling thread, so the test polls until both rows arrive;
        // new.mp3, with date_added 2000 over 1000, is listed first.
        DownloadsTest.waitFor(() -> MediaLibrary.instance.getAudios().size() == 2);
        assertEquals("new.mp3", DownloadsTest.text(main, 0, R.id.dw_list_title));

        DownloadsTest.row(main, 0, R.id.dw_list_btn_more).performClick();
        // Item 2 of the row's menu opens the tag editor.
        DownloadsTest.pick(DownloadsTest.dialog().getListView(), 2);
        AlertDialog editor = DownloadsTest.dialog();
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Song");
        ((EditText) editor.findViewById(R.id.tag_album)).setText("Album");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("Artist");
        DownloadsTest.click(editor, DialogInterface.BUTTON_POSITIVE);
        DownloadsTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Tags saved.", ShadowToast.getTextOfLatestToast());
        Tag tag = org.jaudiotagger.audio.AudioFileIO.read(song).getTag();
        // The tags are read back from the file itself, and its path must have been passed to the
        // media scanner.
        assertEquals("Song|Album|Artist", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.ARTIST));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getPath()));

        // a failed write leaves the row as it was
        new File(folder, "old.mp3").delete();
        // old.mp3 is now the second row; with its file deleted the write fails, and the failure
        // toast is awaited.
        DownloadsTest.row(main, 1, R.id.dw_list_btn_more).performClick();
        DownloadsTest.pick(DownloadsTest.dialog().getListView(), 2);
        ((EditText) DownloadsTest.dialog().findViewById(R.id.tag_title)).setText("Lost");
        DownloadsTest.click(DownloadsTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        DownloadsTest.waitFor(() -> "The tags could not be saved.".equals(ShadowToast.getTextOfLatestToast()));

        // Sort option 1 puts old.mp3 first, showing that the order changed from newest first.
        shadowOf(main).clickMenuItem(R.id.audio_sort);
        DownloadsTest.pick(DownloadsTest.dialog().getListView(), 1);
        assertEquals("old.mp3", DownloadsTest.text(main, 0, R.id.dw_list_title));
    }

    @Test
    public void imageNameDeleteWithAndWithoutFiles() throws Exception {
        File a = addSong("a.mp3", 3, "A", "B");
        File b = addSong("b.mp3", 2, null, "B");
        addSong("c.mp3", 1, "A", null);
        MediaLibrary library = MediaLibrary.getInstance(RuntimeEnvironment.getApplication());
        DownloadsTest.waitFor(() -> library.getAudios().size() == 3);
        // Waits for at least two queries and for every cursor handed out to be closed.
        DownloadsTest.waitFor(() -> MediaStore.given.size() >= 2 && MediaStore.given.stream().allMatch(Cursor::isClosed));
        List<DownloadItem> audios = new ArrayList<DownloadItem>(library.getAudios());
        // imageName joins artist and album with "_", writing "null" for a missing album, and falls
        // back to the file name when the artist is null. So A/B gives A_B, null/B gives b.mp3 and
        // A/null gives A_null, in newest-first order 3, 2, 1.
        assertEquals("A_B b.mp3 A_null", audios.get(0).imageName + " " + audios.get(1).imageName + " " + audios.get(2).imageName);

        // With false, a.mp3 leaves the list but keeps its file and its MediaStore row; with true,
        // b.mp3 loses both its file and its row, as the checks below show.
        library.deleteFiles(audios.subList(0, 1), false);
        library.deleteFiles(audios.subList(1, 2), true);
        assertEquals(audios.subList(2, 3), library.getAudios());
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertEquals(a.getPath() + "," + new File(folder, "c.mp3"), DatabaseUtils.stringForQuery(MediaStore.db, "SELECT group_concat(_data) FROM files", null));

        // while a reload reads MediaStore, the list shown stays whole
        MediaStore.hold = new CountDownLatch(1);
        Thread reload = new Thread(library::reloadAudios);
        reload.start();
        // The thread reports WAITING once it blocks on the latch inside query.
        DownloadsTest.waitFor(() -> reload.getState() == Thread.State.WAITING);
        // Mid-reload the previous list, holding only c.mp3, is still returned rather than an empty
        // or partial one.
        assertEquals(1, library.getAudios().size());
        MediaStore.hold.countDown();
        reload.join();
        // The finished reload reads the two rows still in the table, so a.mp3 reappears.
        assertEquals(2, library.getAudios().size());
    }

    @Test
    public void everySortModeOrdersByItsKey() {
        DownloadItem x = new DownloadItem(1, "/s/x.mp3", 10, 0, null, 0, null, "2026-01-02 10:00");
        DownloadItem y = new DownloadItem(2, "/s/w.mp3", 30, 0, null, 0, null, "2026-01-03 10:00");
        DownloadItem z = new DownloadItem(3, "/s/z.mp3", 20, 0, null, 0, null, "2026-01-01 10:00");
        y.priority = z.priority = 1;
        // Expected orders by base name for modes 0 to 6; y's path gives the base name w, so mode
        // 0's "wxz" means y, x, z.
        String[] expected = {"wxz", "zxw", "zxw", "wxz", "xzw", "wzx", "wzx"};
        for (int mode = 0; mode <= 6; mode++) {
            List<DownloadItem> items = new ArrayList<DownloadItem>(Arrays.asList(x, y, z));
            DownloadItem.sortMode = mode;
            Collections.sort(items, new MediaItemComparator());
            String order = "";
            for (DownloadItem item : items) order += item.getBaseName();
            assertEquals("mode " + mode, expected[mode], order);
        }
        // sortMode is static, so it is put back to 0 to keep other tests unaffected.
        DownloadItem.sortMode = 0;
    }

    @Test
    public void tagWriteReportsFailureAndHandsConverterFilesOn() throws Exception {
        DownloadsTest.installConverter(70);
        MediaLibrary library = new MediaLibrary(RuntimeEnvironment.getApplication());
        final int[] codes = {-1, -1};
        DownloadItem broken = new DownloadItem(folder.getPath() + "/none.mp3");
        broken.mediaTag = new MediaTag("T", null, null);
        // Each callback records its result code; the item with no file on disk is expected to
        // report 1.
        library.writeTags(broken, (item, code) -> codes[0] = code);
        DownloadItem converted = new DownloadItem("/sd/com.example.converter/out/song.mp3");
        converted.mediaTag = new MediaTag("T", "L", "R");
        // A path under the converter's folder is expected to report 2 and start an activity
        // instead of writing the file here.
        library.writeTags(converted, (item, code) -> codes[1] = code);
        DownloadsTest.waitFor(() -> codes[0] != -1 && codes[1] != -1);
        assertArrayEquals(new int[]{1, 2}, codes);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The hand-off intent carries CMD -4, and its META extra begins with the three tags as
        // pipe-separated -metadata arguments.
        assertEquals(-4, intent.getIntExtra("CMD", 0));
        assertTrue(intent.getStringExtra("META").startsWith("|-metadata|title=T|-metadata|album=L|-metadata|artist=R|"));
    }
}
