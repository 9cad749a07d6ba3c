/*
 * Callbacks through which the browser's WebView clients hand their findings to the app: videos on
 * pages, window requests, load errors, app commands, external links and URL changes.
 */
package zendenia.tubemate;

import android.webkit.WebView;

import zendenia.tubemate.core.VideoInfo;

/**
 * What the browser's clients report to the app: videos found on pages, windows opened and closed,
 * errors, commands and links for other apps, and page changes.
 */
public interface DownloadQueue {
	/** A video taken over from the page's own player. */
	void addVideo(VideoInfo video, boolean playing);

	/** A video found on the current page; playing when the page is loading its media. */
	void onVideoFound(VideoInfo video, boolean playing);

	/** The current page has no video (any more). */
	void resetVideo();

	/** A new window for a page's window.open, or null to refuse it. */
	WebView createWindow(WebView opener, boolean dialog);

	/**
	 * Closes a window that createWindow gave out, when its page asks for that.
	 */
	void closeWindow(WebView window);

	/**
	 * A page failed to load; url and description are passed on as the WebView gave them.
	 */
	void showError(String url, String description);

	/** A "tubemate:" link; command is the text after the colon. */
	void handleCommand(String command);

	/** A link no page can show, for another app. */
	void openExternal(String url);

	void onUrlChanged(WebView view, String url, boolean finished);

	/** The page reported watch time of its video. */
	void onWatchTime();
}
