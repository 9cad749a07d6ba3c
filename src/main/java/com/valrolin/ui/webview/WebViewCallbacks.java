/*
 * getTitle is read each time a dialog is built, and allowDialogs is checked before every dialog.
 */
package com.valrolin.ui.webview;

/**
 * What a WebViewChromeClient asks its host: the title of a page's dialogs, and whether a page may
 * open dialogs at all.
 */
public interface WebViewCallbacks {
    String getTitle();

    boolean allowDialogs();
}
