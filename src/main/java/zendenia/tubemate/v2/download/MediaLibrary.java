/*
 * Keeps the device's video and audio lists from MediaStore, sorted newest first, and tells
 * registered listeners when they change. getInstance creates one shared instance on first call and
 * keeps that call's context. The reload methods each build a whole new list, with database matches
 * merged in, and swap it in under the object's lock; deleteFiles, addItem and the sort methods
 * change the live lists in place under the same lock. writeTags writes title, album and artist on
 * its own thread, rescans the file, updates the matching audio item and reports a result code to
 * its callback.
 */
package zendenia.tubemate.v2.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.valrolin.media.MediaTag;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.MediaItemComparator;
import zendenia.tubemate.core.TubeDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

/**
 * Video and audio lists read from MediaStore, newest first. The constructor fills them on a
 * background thread, so right after construction they may still be empty; listeners are told once
 * they are filled.
 */
public class MediaLibrary {
    private final Context context;
    /**
     * Volatile so a list swapped in by a reload is seen by other threads; the getters hand out the
     * live list, not a copy.
     */
    public volatile ArrayList<DownloadItem> videos = new ArrayList<>();
    public volatile ArrayList<DownloadItem> audios = new ArrayList<>();
    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop is
     * running.
     */
    private List<LibraryListener> listeners = new CopyOnWriteArrayList<>();

    public static MediaLibrary instance;

    public MediaLibrary(Context context) {
        this.context = context;

        new Thread() {
            @Override
            public void run() {
                reloadVideos();
                reloadAudios();
                notifyChanged(null);
            }
        }.start();
    }

    /**
     * Not synchronized; later calls return the first instance and ignore their context.
     */
    public static MediaLibrary getInstance(Context context) {
        if (instance==null) {
            instance = new MediaLibrary(context);
        }
        return instance;
    }

    public synchronized void reloadVideos() {
        // Filled into a new list that replaces the old one when done, so readers see the old or the
        // new list and never a part of one. A null or empty cursor gives an empty list.
        ArrayList<DownloadItem> videos = new ArrayList<>();
        String[] projection = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED
        };
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        // A null cursor, an empty cursor or a failed moveToFirst leaves the new list empty.
        if (cursor!=null && cursor.getCount()>0 && cursor.moveToFirst()) {
            int colId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int colSize = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            int colData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int colDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            int colAdded = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

            // Items saved in the database are matched to MediaStore rows with indexOf, so the
            // match depends on DownloadItem's equals.
            List<DownloadItem> storedItems = TubeDatabase.getInstance(context).queryItems(null);
            boolean includeDcim = Preferences.getInstance().getBoolean("pref_include_dcim", false);

            while (!cursor.isAfterLast()) {
                DownloadItem item = new DownloadItem();
                item.addedTime = cursor.getLong(colId);
                String data = cursor.getString(colData);
                // Rows without a path are skipped, and so is any path containing the DCIM folder
                // name unless "pref_include_dcim" is on.
                if (data == null || (!includeDcim && data.contains(Environment.DIRECTORY_DCIM))) {
                    cursor.moveToNext();
                    continue;
                }

                File f = new File(data);
                item.fileName = f.getName();
                item.folder = f.getParent();

                // A stored match passes its videoId to the new item.
                int storedIndex = storedItems.indexOf(item);
                if (storedIndex >= 0)
                    item.videoId = storedItems.get(storedIndex).videoId;

                // The MediaStore size fills both totalSize and downloaded.
                item.totalSize = item.downloaded = cursor.getLong(colSize);
                item.modifiedTime = cursor.getLong(colDuration);
                // DATE_ADDED is in seconds, so it is multiplied by 1000 for the formatter; 60
                // becomes 60000 ms. A new formatter is built per row in the device locale.
                item.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale)
                    .format(cursor.getLong(colAdded)*1000);
                item.priority = 1;

                videos.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        // Swapped in only once filled, so readers see the old or the new list, never a partial
        // one.
        this.videos = videos;
    }

    public synchronized void reloadAudios() {
        ArrayList<DownloadItem> audios = new ArrayList<>();
        String[] projection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
        };
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        if (cursor!=null && cursor.getCount()>0 && cursor.moveToFirst()) {
            int colId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int colSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int colTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int colData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int colDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int colAdded = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int colArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int colAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

            List<DownloadItem> storedItems = TubeDatabase.getInstance(context).queryItems(null);

            while (!cursor.isAfterLast()) {
                DownloadItem item = new DownloadItem();
                item.addedTime = cursor.getLong(colId);
                String data = cursor.getString(colData);
                // Unlike videos, audio rows are not filtered by DCIM.
                if (data == null) {
                    cursor.moveToNext();
                    continue;
                }

                File f = new File(data);
                item.fileName = f.getName();
                item.folder = f.getParent();
                item.totalSize = item.downloaded = cursor.getLong(colSize);
                item.modifiedTime = cursor.getLong(colDuration);
                item.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale)
                    .format(cursor.getLong(colAdded)*1000);

                item.mediaTag = new MediaTag(cursor.getString(colTitle), cursor.getString(colAlbum), cursor.getString(colArtist));
                // Without an artist the image name is the file name; with artist "A" and album "B"
                // it is "A_B".
                item.imageName = item.mediaTag.artist==null? item.fileName : item.mediaTag.artist + "_" + item.mediaTag.album;

                // Here the copy runs the other way: the stored item takes the tag read from
                // MediaStore.
                int storedIndex = storedItems.indexOf(item);
                if (storedIndex >= 0)
                	storedItems.get(storedIndex).mediaTag = item.mediaTag;

                item.priority = 1;

                audios.add(item);
                cursor.moveToNext();
            }
            Logger.debug("%s", audios);
        }
        if (cursor != null)
            cursor.close();
        this.audios = audios;
    }

    /**
     * Items leave both lists even when deleteFiles is false. With deleteFiles, the MediaStore row
     * whose _data equals the full path is removed only when the file was deleted.
     */
    public synchronized void deleteFiles(List<DownloadItem> selected, boolean deleteFiles) {
        videos.removeAll(selected);
        audios.removeAll(selected);

        if (deleteFiles) {
            Uri filesUri = MediaStore.Files.getContentUri("external");
            for (DownloadItem item : selected) {
                String data = item.getFullPath();
                if (new File(data).delete()) {
                    context.getContentResolver().delete(filesUri, "_data=?", new String[] { data });
                }
            }
        }
        notifyChanged(null);
    }

    /**
     * fileName is not used; every listener is called on the caller's thread.
     */
    public void notifyChanged(String fileName) {
        Logger.trace();

        for (LibraryListener l : listeners)
            l.onLibraryChanged();
    }

    public void addListener(LibraryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LibraryListener listener) {
        listeners.remove(listener);
    }

    public ArrayList<DownloadItem> getVideos() {
        return videos;
    }

    public ArrayList<DownloadItem> getAudios() {
        return audios;
    }

    /**
     * New items go to the front to keep the newest-first order; the extension decides which list
     * they join.
     */
    public synchronized void addItem(DownloadItem item) {
        if (DownloadItem.isAudio(item.getExtension()))
            audios.add(0, item);
        else
            videos.add(0, item);
        notifyChanged(item.getFullPath());
    }

    /**
     * Callback codes: 2 when handed to the converter, 0 when the tags were written, 1 when reading
     * or writing failed. The callback runs on the worker thread.
     */
    public void writeTags(final DownloadItem item, final TagWriteCallback callback) {
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	// Files inside the converter package's folder are passed to ConverterLauncher with
		    	// -4 instead of being tagged here (no converter package is known before the config gives it).
		    	String converter = AppConfig.mcPackages[AppConfig.mcVariant];
		    	if (converter != null && item.folder.contains(converter)) {
		    		ConverterLauncher.startConversion(context, -4, item);
		    		if (callback != null)
		                callback.onTagWritten(item, 2);
		    		return;
		    	}
		    	
				try {
					String fullPath = item.getFullPath();
		            AudioFile f = AudioFileIO.read(new File(fullPath));
		            Tag tag = f.getTag();
                    // A file without a tag gets an ID3v2.4 tag if its lowercased extension is the
                    // MP3 suffix, or the library's default tag otherwise.
                    if (tag==null) {
    		            if (f.getExt().toLowerCase().equals(SupportedFileFormat.MP3.getFilesuffix())) {
    		            	tag = new ID3v24Tag();
    		            }
    		            else {
    		            	tag = f.createDefaultTag();
    		            }
    		            f.setTag(tag);
		            }
		            tag.setField(FieldKey.TITLE, item.mediaTag.title);
		            tag.setField(FieldKey.ALBUM, item.mediaTag.album);
		            tag.setField(FieldKey.ARTIST, item.mediaTag.artist);
		            f.commit();
		            
		            // Rescans the file after the commit so MediaStore can pick up the new tags.
		            com.valrolin.media.MediaScanHelper.scanFile(context, fullPath);
		            if (callback != null)
		                callback.onTagWritten(item, 0);
		            
		            // Locks the library, as the synchronized methods do, before changing an item
		            // in audios.
		            synchronized (MediaLibrary.this) {
		            	int index = audios.indexOf(item);
		            	if (index != -1)
		            		audios.get(index).mediaTag = item.mediaTag;
		            }
		            
		            notifyChanged(fullPath);
				} catch (Exception e) {
					Logger.error(e);
					if (callback != null)
                         callback.onTagWritten(item, 1);
				}
		    	
			}
		}).start();
    }
    
    /**
     * Sorting is in place and notifies listeners even when nothing moved.
     */
    public synchronized void sortVideos(int sortMode) {
    	sortAndNotify(videos, sortMode);
    }
    
    public synchronized void sortAudios(int sortMode) {
    	sortAndNotify(audios, sortMode);
    }
    
    private void sortAndNotify(List<DownloadItem> items, int sortMode) {
    	// The mode goes into the static DownloadItem.sortMode before MediaItemComparator sorts, so
    	// the setting is shared across lists.
    	DownloadItem.sortMode = sortMode;
    	if (items != null)
    		Collections.sort(items, new MediaItemComparator());
    		
    	// Listeners are called here directly, not through notifyChanged.
    	for (LibraryListener listener: listeners) {
    		listener.onLibraryChanged();
    	}
    }

    public interface LibraryListener {
        public void onLibraryChanged();
    }
    
    public interface TagWriteCallback {
        public void onTagWritten(DownloadItem item, int code);
    }
}
