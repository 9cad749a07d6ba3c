/*
 * Describes one media file known to the app: its path split into folder and file name, sizes,
 * site, video id, format, thumbnail URL and a date string. TubeDatabase stores and rebuilds these
 * fields, and PlaylistEntry wraps them for playback. Ordering follows the static sortMode shared
 * by all instances; equality compares folder and file name.
 */
package zendenia.tubemate.core;

import android.os.Environment;
import android.webkit.JavascriptInterface;

import zendenia.tubemate.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DownloadItem implements Comparable {
	public static String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.tubemate/img";
	/**
	 * Shared by all instances; set it before sorting, since compareWith reads it on each
	 * comparison.
	 */
	public static int sortMode = 0;

	public long totalSize, modifiedTime, addedTime, downloaded;
	public int site;
	public String folder, fileName, title,  imageName;
	public String videoId;
	public com.valrolin.media.MediaTag mediaTag;
	public boolean selected = false, visible = true, favorite = false, cached = false;
	public int itemId, format, sortIndex = -1;
	public int priority, flags = 0;
	public long[][] ranges;
	public String imageUrl, date;

	public DownloadItem() {
	    itemId = -1;
	}

	public DownloadItem(int aId, String path, long size, int siteId, String aVideoId, int aFormat, String aImageUrl, String aDate) {
		setPath(path);
		itemId = aId;
		totalSize = size;
		site = siteId;
		videoId = aVideoId;
		format = aFormat;
		// Site 1 items keep no stored image URL, so getImageUrl derives one from the site
		// registry.
		if(site == 1)
			imageUrl = null;
		else
			imageUrl = aImageUrl;
		date = aDate;
	}

	public DownloadItem(String path) {
		setPath(path);
	}

	public DownloadItem(int aId, String path, int siteId, String aVideoId, int aFormat, String aImageUrl) {
		// Size starts at 0 and the date is stamped now as "yyyy-MM-dd HH:mm"; compareWith compares
		// these strings as text.
		this(aId, path, 0, siteId, aVideoId, aFormat, aImageUrl, new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(System.currentTimeMillis()));
	}

	public void reset() { }

	public DownloadItem(VideoInfo vi, String path, int format) {
		this(0, path, vi.siteId, vi.videoId, format, vi.getThumbnailUrl());
	}

	public String getDisplayName() {
		// Only ".mp4" is hidden: "a.mp4" shows as "a", while "a.mp3" stays "a.mp3".
		return !fileName.endsWith(".mp4") ? fileName : getBaseName();
	}

	public String getExtension() {
		int dotIndex = fileName.lastIndexOf('.');
		return fileName.substring(dotIndex + 1);
	}

	public String getFullPath() {
		return String.format("%s/%s", folder, fileName);
	}

	public String getImageUrl() {
		return imageUrl != null ? imageUrl : SiteRegistry.getSiteUrl(site, 4, videoId);
	}

	public static boolean isAudio(String ext) {
		return Arrays.asList("mp3", "m4a", "aac", "ogg").contains(ext);
	}

	public void setDate(long time) {
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(new Date(time));
	}

	public String getImagePath() {
		// A video id is used as the image name unless it is null, "local" or starts with "http";
		// otherwise the file's base name is used, giving for example imageDir + "/abc.jpg".
		String imageBaseName = imageName != null ? imageName : ((videoId != null && !"local".equals(videoId) && !videoId.startsWith("http")) ? videoId : getBaseName()) ;
		return new StringBuffer(imageDir).append('/').append(imageBaseName).append(".jpg").toString();
	}

	@JavascriptInterface
	public void setVisible(boolean aVal) {
		visible = aVal;
	}

	public void setPath(String aPath) {
		// The path must contain a separator. "/sdcard/v/a.mp4" gives folder "/sdcard/v" and file
		// "a.mp4", while no separator makes substring(0, -1) throw.
		int pos = aPath.lastIndexOf(File.separatorChar);
		folder = aPath.substring(0, pos);
		fileName = aPath.substring(pos + 1);
	}

	public String getBaseName() {
		int dot = fileName.lastIndexOf('.');
		return fileName.substring(0, (dot == -1 ? fileName.length() : dot));
	}

	public int compareWith(DownloadItem another) {
		int result = 0;
		// Modes 0/1 sort by name, 2/3 by date, 4/5 by size, ascending then descending. Mode 6 puts
		// higher priority first, then newer dates, and any other mode gives 0. A null date throws
		// inside the try and leaves the pair equal.
		switch(sortMode) {
		case 0: result = fileName.compareTo(another.fileName); break;
		case 1: result = -fileName.compareTo((another.fileName)); break;
		case 2:
			try {
				result = date.compareTo(another.date);
			} catch(Exception ex) {
				// ignore
			}
			break;
		case 3: 
			try {
				result = -date.compareTo(another.date);
			} catch(Exception ex) {
				// ignore
			}
			break;
		case 4: result = Long.valueOf(totalSize).compareTo(Long.valueOf(another.totalSize)); break;
		case 5: result = -Long.valueOf(totalSize).compareTo(Long.valueOf(another.totalSize)); break;
		case 6: 
			try {
				result = -Integer.valueOf(priority).compareTo(Integer.valueOf(another.priority));
				if(result == 0)
					result = -date.compareTo(another.date);
			} catch(Exception ex) {
				// ignore
			}
			break;
		}
		return result;
	}

	public void setFromFile(int id, File f) {
		itemId = id;
		setPath(f.getAbsolutePath());
		// A file found on disk has no site or video id, and its current length counts as both
		// downloaded and total size.
		downloaded = f.length();
		totalSize = f.length();
		site = 0;
		videoId = null;
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppConfig.locale).format(System.currentTimeMillis());
	}

	@Override
	public int compareTo(Object another) {
		return compareWith((DownloadItem) another);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DownloadItem) && fileName.equals(((DownloadItem) o).fileName) && folder.equals(((DownloadItem) o).folder);
	}
}
