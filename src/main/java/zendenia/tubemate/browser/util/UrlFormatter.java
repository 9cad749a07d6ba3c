/*
 * Builds YouTube thumbnail URLs for a video id from SiteRegistry's URL pattern.
 */
package zendenia.tubemate.browser.util;

import zendenia.tubemate.core.SiteRegistry;

public class UrlFormatter {

	/** A YouTube thumbnail of the id, in high quality or the default size. */
	public static String buildThumbnailUrl(String videoId, boolean highQuality) {
		String url = SiteRegistry.getSiteUrl(1, 4, videoId);
		// String.replace swaps every "hqdefault" for "default". A URL without that text comes back
		// unchanged.
		return highQuality ? url : url.replace("hqdefault", "default");
	}
}
