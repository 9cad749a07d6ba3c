/*
 * Wires one controller into the inherited fields: it becomes the dialog callbacks, and its WebView
 * is stored.
 */
package com.valrolin.ui.webview;

import android.app.Activity;

/**
 * A WebViewChromeClient bound to one WebView through its controller.
 */
public class BaseChromeClient extends WebViewChromeClient {

    public BaseChromeClient(Activity activity, WebViewController controller) {
        super(activity);
        setCallbacks(controller);
        webView = controller.getWebView();
    }
}
