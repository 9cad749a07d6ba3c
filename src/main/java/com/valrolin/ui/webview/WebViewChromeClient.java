/*
 * Routes a page's alert, confirm and prompt through one showDialog method, which either cancels
 * the result at once or builds an AlertDialog. Every button and the back key end in confirm or
 * cancel, so the page's script is never left waiting. release drops the activity and callbacks;
 * after it, dialogs are cancelled.
 */
package com.valrolin.ui.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * Shows a page's alert, confirm and prompt as dialogs titled by the host, when the host allows
 * dialogs; otherwise they are cancelled.
 */
public class WebViewChromeClient extends WebChromeClient {
    protected Activity activity;
    protected WebView webView;
    /**
     * While this is null, every dialog is cancelled.
     */
    private WebViewCallbacks callbacks;

    public WebViewChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void setCallbacks(WebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void release() {
        callbacks = null;
        activity = null;
        webView = null;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return showDialog(message, null, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Alert and confirm share one dialog; for confirm, OK gives the page true and Cancel
        // false.
        return showDialog(message, null, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The input field is filled with the page's default text.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        return showDialog(message, input, result);
    }

    private boolean showDialog(String message, final EditText input, final JsResult result) {
        if (activity == null || callbacks == null || !callbacks.allowDialogs()) {
            result.cancel();
            // Returning true tells the WebView this client dealt with the dialog, even when it
            // cancelled it.
            return true;
        }
        new AlertDialog.Builder(activity)
                .setTitle(callbacks.getTitle())
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only onJsPrompt passes an input, with a JsPromptResult, so the cast
                        // holds.
                        if (input != null) ((JsPromptResult) result).confirm(input.getText().toString());
                        else result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with the back key counts as cancel.
                        result.cancel();
                    }
                })
                .show();
        return true;
    }
}
