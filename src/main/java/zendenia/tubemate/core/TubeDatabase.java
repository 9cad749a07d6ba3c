/*
 * Keeps two SQLite tables in "tubemate.db": TB_FILE_INFO with one row per download item, and
 * url_history with visited pages. A single instance opens the database once and compiles the item
 * insert, update and delete statements, which later calls bind and run. queryItems turns rows back
 * into DownloadItem objects. The history methods trim the table near maxHistory rows and skip a
 * URL equal to the most recent one.
 */
package zendenia.tubemate.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;

import java.util.ArrayList;

public class TubeDatabase {

	private static TubeDatabase instance;
	/**
	 * History limit from preference "w.hmax" (default 100), read once when the instance is built.
	 */
	private int maxHistory;

	public static synchronized TubeDatabase getInstance(Context context) {
		if(instance == null)
			instance = new TubeDatabase(context);
		return instance;
	}

	private SQLiteDatabase db;
	private Context context;
	private SQLiteStatement insertItemStatement, updateSizeStatement, updatePathStatement, updateImageStatement, deleteItemStatement;

	private TubeDatabase(Context context) {
		this.context = context;
		maxHistory = Preferences.getInstance().getInt("w.hmax", 100);
		// If opening or compiling fails, the error is only logged, leaving db and the statements
		// null for later calls.
		try {
			// filename is bound to '' to satisfy its NOT NULL column and the full path goes to
			// path. The eight placeholders run id, path, size, site, vid, fmt, image URL, date.
			final String INSERT = "INSERT into TB_FILE_INFO\t(id, filename, path, total_size, site, vid, fmt,  img_url, c_date ) values (?, '', ?, ?, ?, ?, ?, ?, ?)"; 
			SchemaHelper helper = new SchemaHelper(context);
			db = helper.getWritableDatabase();
			insertItemStatement = db.compileStatement(INSERT);
			updateSizeStatement = db.compileStatement("UPDATE TB_FILE_INFO SET total_size = ? WHERE id = ?");
			updatePathStatement = db.compileStatement("UPDATE TB_FILE_INFO SET path = ? WHERE id = ?");
			updateImageStatement = db.compileStatement("UPDATE TB_FILE_INFO SET img_url = ? WHERE id = ?");
			deleteItemStatement = db.compileStatement("DELETE FROM TB_FILE_INFO WHERE id = ?");
		} catch(Exception ex) { Logger.error(ex); }
	}

	private static class SchemaHelper extends SQLiteOpenHelper {
		SchemaHelper(Context context) {
			// Schema version 8; raising it makes SQLiteOpenHelper call onUpgrade with the old
			// version.
			super(context, "tubemate.db", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS TB_FILE_INFO (id INTEGER PRIMARY KEY, filename TEXT NOT NULL, path TEXT NOT NULL, total_size INTEGER, site INTEGER, vid TEXT, fmt INTEGER, img_url TEXT, c_date DATETIME DEFAULT CURRENT_TIMESTAMP )");
			db.execSQL("CREATE TABLE url_history (_id INTEGER PRIMARY KEY," +
					"url TEXT," +
					"title TEXT," +
					"timestamp INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version-1 database gets both migrate and the history table; versions 2 to 6 get
			// only the table, and 7 needs nothing.
			if(oldVersion == 1)
				TubeDatabase.migrate(db);
			if (oldVersion < 7)
				db.execSQL("CREATE TABLE url_history (_id INTEGER PRIMARY KEY," +
						"url TEXT," +
						"title TEXT," +
						"timestamp INTEGER)");
		}
	};

	public static void migrate(SQLiteDatabase db) {
		try {
			// Adds the site and image columns, maps vid 'mp3' to 'local', sets site 0 for local
			// rows and 1 for others, and blanks filename. A failing statement skips the rest.
			db.execSQL("ALTER TABLE TB_FILE_INFO ADD COLUMN site INTEGER");
			db.execSQL("ALTER TABLE TB_FILE_INFO ADD COLUMN img_url TEXT");
			db.execSQL("UPDATE TB_FILE_INFO SET vid='local' where vid  = 'mp3'");
			db.execSQL("UPDATE TB_FILE_INFO SET site=1 where vid !=  'local'");
			db.execSQL("UPDATE TB_FILE_INFO SET site=0 where vid =  'local'");
			db.execSQL("UPDATE TB_FILE_INFO SET filename=''");
		} catch(Exception ex) { Logger.error(ex); }
	}

	public long insertItem(DownloadItem item) {
		long id = 0;
		try {
			insertItemStatement.bindLong(1, item.itemId);
			insertItemStatement.bindString(2, item.getFullPath());
			insertItemStatement.bindLong(3, item.totalSize);
			insertItemStatement.bindLong(4, item.site);
			// Local items store NULL instead of a video id.
			if(item.site == 0 || item.videoId == null)
				insertItemStatement.bindNull(5);
			else
				insertItemStatement.bindString(5, item.videoId);
			insertItemStatement.bindLong(6, item.format);
			if(item.imageUrl == null)
				insertItemStatement.bindNull(7);
			else
				insertItemStatement.bindString(7, item.imageUrl);
			// Binding NULL stores NULL, so the CURRENT_TIMESTAMP default does not apply.
			if(item.date == null)
				insertItemStatement.bindNull(8);
			else
				insertItemStatement.bindString(8, item.date);
			// Returns the new row id, or 0 when binding or inserting fails.
			id = insertItemStatement.executeInsert();
		} catch(Exception ex) {
			Logger.error(ex);
		}
		return id;
	}

	public void updateItem(DownloadItem item, int changed) {
		// changed selects one column: 1 path, 2 size, 4 image URL. A combined value such as 3
		// matches no case and writes nothing.
		switch(changed) {
		case 1:
			try {
				updatePathStatement.bindString(1, item.getFullPath());
				updatePathStatement.bindLong(2, item.itemId);
				updatePathStatement.execute();
			} catch(Exception ex) { Logger.error(ex); }
			break;
		case 2:
			try {
				updateSizeStatement.bindLong(1, item.totalSize);
				updateSizeStatement.bindLong(2, item.itemId);
				updateSizeStatement.execute();
			} catch(Exception ex) { Logger.error(ex); }
			break;
		case 4:
			try {
				if(item.imageUrl == null)
					updateImageStatement.bindNull(1);
				else
					updateImageStatement.bindString(1, item.imageUrl);
				updateImageStatement.bindLong(2, item.itemId);
				updateImageStatement.execute();
			} catch(Exception ex) { Logger.error(ex); }
			break;
		}
	}

	public long deleteItem(long id) {
		try {
			deleteItemStatement.bindLong(1, id);
			id = deleteItemStatement.executeInsert();
		} catch(Exception ex) { id = -1; }
		return id;
	}

	public int getMaxId() {
		int id = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT MAX(id) FROM TB_FILE_INFO", null);
			if(cursor.moveToFirst())
				id = cursor.getInt(0);
			// An empty table makes MAX(id) NULL, which getInt reads as 0, so 135000 is returned,
			// as on any error.
			if(id == 0)
				id = 135000;
		} catch(Exception ex) {
			id = 135000;
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return id;
	}

	public ArrayList<DownloadItem> queryItems(String sortOrder) {
		Cursor cursor = null;
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		try {
			final String[] fields = new String[] {"id", "path", "total_size", "site", "vid", "fmt", "img_url", "c_date"};
			// sortOrder is used as the ORDER BY clause.
			cursor = db.query("TB_FILE_INFO", fields,
					null, null, null, null, sortOrder);
			// An error stops reading and returns the items built so far.
			if(cursor.moveToFirst()) {
				do {
					DownloadItem item = new DownloadItem();
					item.itemId = cursor.getInt(0);
					item.setPath(cursor.getString(1));
					item.totalSize = cursor.getLong(2);
					item.site = cursor.getInt(3);
					item.videoId = cursor.getString(4);
					// 'local' is stored for some rows (see migrate) and read back as no video id.
					if("local".equals(item.videoId))
						item.videoId = null;
					item.format = cursor.getInt(5);
					item.imageUrl = cursor.getString(6);
					item.date = cursor.getString(7);
					items.add(item);
				} while(cursor.moveToNext());
			}
		} catch(Exception ex) {
			// ignore
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return items;
	}

	public long addHistory(String aUrl, String aTitle) {
		final String TABLE_NAME = "url_history";
		Logger.debug("%s, %s", aTitle, aUrl);
		if(aUrl == null)
			return -1;

		String[] projection = new String[]{ "_id", "url", "title", "timestamp" };
		Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, "timestamp DESC");
		int count = cursor.getCount();
		// If the newest row has the same URL, nothing is added and -1 is returned.
		if(count > 0) {
			cursor.moveToPosition(0);
			String last = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			if(aUrl.equals(last)) {
				cursor.close();
				return -1;
			}
			// Only the oldest row goes, and only once count exceeds maxHistory. With 100, a table
			// of 101 rows drops one and gains one, staying at 101.
			if(count > maxHistory) {
				cursor.moveToPosition(count - 1);
				deleteHistory(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			}
		}
		try {
			cursor.close();
		} catch(Exception ex) {}
		ContentValues values = new ContentValues();
		values.put("url", aUrl);
		values.put("title", aTitle);
		values.put("timestamp", System.currentTimeMillis());
		return db.insert(TABLE_NAME, null, values);
	}

	public Cursor getHistory() {
		Logger.trace();

		final String TABLE_NAME = "url_history";
		String[] projection = new String[]{ "_id", "url", "title", "timestamp" };

		// Rows come newest first; the caller must close the cursor.
		return db.query(TABLE_NAME, projection, null, null, null, null, "timestamp DESC");
	}

	public void deleteHistory(long _id) {
		final String TABLE_NAME = "url_history";
		String whereClause = "_id = ?";
		String[] whereArgs = { Long.toString(_id) };
		db.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public int clearHistory() {
		final String TABLE_NAME = "url_history";
		return db.delete(TABLE_NAME, null, null);
	}
}
