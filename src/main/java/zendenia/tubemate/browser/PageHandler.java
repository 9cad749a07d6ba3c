/*
 * Per-site hooks that a WebView host calls with the view and URL at page start, at page finish and
 * for each loaded resource.
 */
package zendenia.tubemate.browser;

import android.webkit.WebView;

/**
 * Looks for videos on the pages of one site: told of each page start, page finish and resource.
 */
public interface PageHandler {
	void onStart(WebView webView, String url);

	void onFinish(WebView webView, String url);

	void onResource(WebView webView, String url);
}
