/*
 * Wraps either a saved DownloadItem (TYPE_ITEM) or one format of a VideoInfo (TYPE_FORMAT) for a
 * playlist, copying display fields at construction.
 */
package zendenia.tubemate.core;

import zendenia.tubemate.browser.CaptionManager;

public class PlaylistEntry {
	public int type, siteId, order, formatId;
	public static int TYPE_ITEM = 0, TYPE_FORMAT = 1;
	public VideoInfo source;
	public DownloadItem item;
	public String videoId, title, folder, fileName, secondaryLabel;
	private String label;

	public PlaylistEntry(DownloadItem aItem) {
		item = aItem;
		type = TYPE_ITEM;
		title = item.getFullPath();
		folder = item.folder;
		fileName = item.fileName;
		label = CaptionManager.getItemLabel(item);
	}

	public PlaylistEntry(VideoInfo vi, int formatId) {
		source = vi;
		siteId = vi.siteId;
		videoId = vi.videoId;
		this.formatId = formatId;
		type = TYPE_FORMAT;
		label = CaptionManager.getVideoLabel(vi);
		// For format entries, folder holds the video label.
		folder = label;
		StreamFormat sf = vi.getFormat(formatId);
		if(sf != null) {
			title = sf.label;
			// The format's media URL: what the player opens for this entry.
			if(sf.urls != null)
				fileName = sf.urls.get(0);
			// Element 4 of the format info names a companion format; if the video lacks it, the
			// default secondary format is tried for secondaryLabel.
			int altId = CaptionManager.getFormatInfo(formatId)[4];
			if(altId > 0) {
				sf = vi.getFormat(altId);
				if(sf == null)
					sf = vi.getFormat(CaptionManager.defaultSecondaryFormat);
				if(sf != null)
					secondaryLabel = sf.label;
			}
		}
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object object) {
		// Format entries match on source only, so two formats of one video are equal.
		return (object instanceof PlaylistEntry) && ((item != null && item.equals(((PlaylistEntry) object).item)) || (source != null && source.equals(((PlaylistEntry) object).source)));
	}
}
