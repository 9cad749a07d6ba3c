package zendenia.tubemate.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrolin.util.Preferences;

import zendenia.tubemate.beta.DownloadsTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TubeDatabaseTest {

    @Test
    public void historyKeepsOneRowOverItsLimitAndSkipsARepeatedPage() throws Exception {
        DownloadsTest.resetSingletons();
        Preferences.getInstance().put("w.hmax", 3).commit();
        TubeDatabase db = TubeDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 6; i++) {
            assertTrue(db.addHistory("http://a.example/" + i, "page " + i) > 0);
            Thread.sleep(2);
        }
        assertEquals(-1, db.addHistory("http://a.example/6", "again"));
        try (Cursor c = db.getHistory()) {
            assertEquals(4, c.getCount());
            c.moveToFirst();
            assertEquals("http://a.example/6", c.getString(1));
            c.moveToLast();
            assertEquals("http://a.example/3", c.getString(1));
        }
    }

    @Test
    public void versionOneDatabaseIsMigrated() throws Exception {
        DownloadsTest.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tubemate.db"), null)) {
            old.execSQL("CREATE TABLE TB_FILE_INFO (id INTEGER PRIMARY KEY, filename TEXT NOT NULL, path TEXT NOT NULL, total_size INTEGER, vid TEXT, fmt INTEGER, c_date DATETIME)");
            old.execSQL("INSERT INTO TB_FILE_INFO VALUES (1, 'a.mp3', '/s/a.mp3', 10, 'mp3', 0, '2020-01-01 10:00')");
            old.execSQL("INSERT INTO TB_FILE_INFO VALUES (2, 'b.mp4', '/s/b.mp4', 20, 'xyz', 18, '2020-01-02 10:00')");
            old.setVersion(1);
        }
        TubeDatabase db = TubeDatabase.getInstance(app);
        List<DownloadItem> items = db.queryItems("id");
        assertEquals(0, items.get(0).site);
        assertNull(items.get(0).videoId);
        assertEquals(1, items.get(1).site);
        assertEquals("xyz", items.get(1).videoId);
        assertTrue(db.addHistory("http://a.example/", "a") > 0);
    }
}
