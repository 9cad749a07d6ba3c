/*
 * A Comparator that delegates wholly to DownloadItem.compareWith, so the sort order is whatever
 * that method decides.
 */
package zendenia.tubemate.core;

import java.util.Comparator;

/**
 * Orders media items by the shared DownloadItem.sortMode.
 */
public class MediaItemComparator implements Comparator<DownloadItem> {
	@Override
	public int compare(DownloadItem a, DownloadItem b) {
		return a.compareWith(b);
	}
}
