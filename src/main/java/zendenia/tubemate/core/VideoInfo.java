/*
 * Holds one video's data: its identity (site id and video id), page and source details, and a map
 * of stream formats keyed by integer format code. The constructors chain down to the no-argument
 * one, which creates an empty format map. The format methods add, merge, look up or fall back
 * among entries in that map. copy makes a new holder that shares the format map and the related
 * list with this one.
 */
package zendenia.tubemate.core;

import android.util.SparseArray;

import java.util.ArrayList;

public class VideoInfo { 

	public String title, videoId, pageTitle, sourceUrl, pageUrl, thumbnailUrl, uploader;
	
	public boolean live, starred, playable;
	
	public long duration;

	public SparseArray<StreamFormat> formats;
	
	public int siteId;
	
	public ArrayList<VideoInfo> related;

	public VideoInfo() {
		this.related = null;
		this.starred = false;
		this.pageUrl = null;
		
		initFormats();
	}
	
	public VideoInfo(int siteId, String videoId) {
		this();
		
		this.siteId = siteId;
		this.videoId = videoId;
	}
	
	public VideoInfo(int siteId, String videoId, String pageTitle, String sourceUrl) {
		this(siteId, videoId);
		
		this.pageTitle = pageTitle;
		this.sourceUrl = sourceUrl;
	}
	
	public void setPageUrl(String value) {
		pageUrl = value;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	
	@Override
	public boolean equals(Object what) {
		// Equal only when both have the same site id and an equal non-null video id; with a null
		// video id a holder equals nothing, not even itself. For example, (1, "a") equals (1, "a")
		// but not (2, "a").
		return what instanceof VideoInfo && (((VideoInfo)what).siteId == siteId && videoId != null && videoId.equals(((VideoInfo)what).videoId));
	}
	
	private void initFormats() {
		formats = new SparseArray<StreamFormat>();
		
		// Resets videoId and title; the two-argument constructor sets videoId again after this
		// runs.
		this.videoId = this.title = null;
	}
	
	public StreamFormat putFormat(StreamFormat v) {
		if (formats == null) {
			return null;
		}
		// Replaces any format already stored under the same code.
		formats.put(v.formatCode, v);
		return v;
	}
	
	public StreamFormat addFormat(int formatCode, String label, String annotation) {
		return addFormat(formatCode, label, annotation, false);
	}
	
	public StreamFormat addFormat(int formatCode, String label, String annotation, boolean preferred) {
		return addFormat(formatCode, label, annotation, preferred, 0);
	}
	
	public StreamFormat addFormat(int formatCode, String label, String annotation, boolean preferred, long size) {
		StreamFormat format = null;
		if (formats != null) {
			format = formats.get(formatCode);
			if (format == null) {
				format = new StreamFormat(formatCode, label, annotation, size);
				formats.put(formatCode, format);
			} else {
				if (label != null)      format.label = label;
				if (annotation != null) format.annotation = annotation;
				if (size != 0)          format.size = size;
			}
			// The star prefix is added on every preferred call, so "720p" becomes "* 720p" and a
			// second such call gives "* * 720p".
			if (preferred && format.annotation != null) {
				format.annotation = String.format("* %s", format.annotation);
			}
		}
		return format;
	}
	
	public StreamFormat getFormat(String formatCode) {
		// Integer.valueOf throws NumberFormatException for a non-numeric code.
		return formats == null ? null : formats.get(Integer.valueOf(formatCode));
	}
	
	public StreamFormat getFormat(int formatCode) {
		return formats == null ? null : formats.get(formatCode);
	}
	
	public void setFormatLabel(String formatCode, String label) {
		int key = Integer.valueOf(formatCode);
		StreamFormat f = formats.get(key);
		if (f != null) {
			// The label goes into annotation, not label; a missing code gets a new entry.
			f.annotation = label;
		} else {
			formats.put(key, new StreamFormat(key, null, label));
		}
	}
	
	public StreamFormat findPreferredFormat(int formatCode) {
		// Codes of 100000 and above are offset, so 100022 looks up 22.
		StreamFormat format = getFormat(formatCode < 100000 ? formatCode : formatCode - 100000);
		
		// fall back to the first available common format
		if (format == null && siteId != 3) {
			// Unless the site id is 3, a missing code falls back to the first of these codes
			// present, and null is returned when none is.
			for (int code : new int[] { 18, 134, 36, 133 }) {
				if ((format = getFormat(code)) != null) {
					break;
				}
			}
		}
		return format;
	}
	
	public void clearFormats() {
		if (formats != null) {
			formats.clear();
		}
	}
	
	public VideoInfo copy() {
		// The format map and related list are shared with this holder, not duplicated; sourceUrl,
		// pageUrl and starred keep the constructor defaults.
		VideoInfo v = new VideoInfo(siteId, videoId);
		v.title        = title;
		v.uploader  	= uploader;
		v.thumbnailUrl = thumbnailUrl;
		v.live         = live;
		v.related      = related;
		v.playable     = playable;
		v.duration     = duration;
		v.pageTitle    = pageTitle;
		v.formats      = formats;
		return v;
	}
	
	public int formatCount() {
		return (formats != null) ? formats.size() : 0;
	}
	
	public String getThumbnailUrl() {
		if (thumbnailUrl != null) {
			return thumbnailUrl;
		}
		switch (siteId) {
		// Site 1 builds its thumbnail from videoId when none is set; other sites return null.
		case 1: return new StringBuffer("http://i4.ytimg.com/vi/").append(videoId).append("/hqdefault.jpg").toString();
		default: return thumbnailUrl;
		}
	}

	public void initRelated() {
		related = new ArrayList<VideoInfo>();
	}
	
	@Override
	public Object clone() {
		// Returns copy rather than using Object.clone, so the same sharing rules apply.
		return copy();
	}

}
