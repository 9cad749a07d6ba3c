/*
 * Lets one object serve as both a chrome client's callbacks and the source of its WebView.
 */
package com.valrolin.ui.webview;

import android.webkit.WebView;

/**
 * The host of one WebView: its callbacks, and the WebView itself.
 */
public interface WebViewController extends WebViewCallbacks {
    WebView getWebView();
}
