/*
 * Sends a video that a page tries to show full screen to the download queue, and opens and closes
 * pop-up windows through that same queue. The title from onReceivedTitle is kept in pageTitle and
 * becomes the page title of the next queued video. Work on the full-screen view runs through a
 * Handler made in the constructor, and release clears it.
 */
package zendenia.tubemate.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.valrolin.ui.webview.BaseChromeClient;
import com.valrolin.ui.webview.WebViewController;
import com.valrolin.util.AppInit;
import com.valrolin.util.Logger;

import zendenia.tubemate.DownloadQueue;
import zendenia.tubemate.beta.TubeMate;
import zendenia.tubemate.core.VideoInfo;

public class BrowserChromeClient extends BaseChromeClient {

	private DownloadQueue queue;
	private String pageTitle;
	/**
	 * Created in the constructor on the constructing thread, so posted work runs on that thread's
	 * looper; release sets it to null.
	 */
	private Handler handler; 
	
	@Override
	public void release() {
		handler = null;
		super.release();
	}
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Logger.trace();
		// A non-null URI from AppInit.getVideoUri means the custom view holds a playable video,
		// which is queued instead of shown; any other view goes to the default handling.
		Uri customVideoUri = AppInit.getVideoUri(view);
		if (customVideoUri != null) {
			String url = customVideoUri.toString();
			Logger.log(url);
			handleCustomView(view, callback, url);
		} else {
			super.onShowCustomView(view, callback);
		}
	}

	// stops inline playback, hands the video to the queue and closes the custom view shortly after
	private void handleCustomView(final View view, final CustomViewCallback callback, final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The view is cast to FrameLayout; a failed cast or any other exception in
					// this runnable is swallowed, and then nothing is queued.
					View focusedChild = ((FrameLayout)view).getFocusedChild();
					if (focusedChild instanceof VideoView) {
						((VideoView)focusedChild).stopPlayback();
					}
					// Site id 0 marks a generic page; the stream URL stands as the video id,
					// alongside the last received title and the page URL from webView.
					queue.addVideo(new VideoInfo(0, url, pageTitle, webView.getUrl()), true);
					// The custom view is dismissed 500 ms after queuing, on the same handler.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								callback.onCustomViewHidden();
							} catch (Exception ignore) {}
						}
					}, 500);
				} catch (Exception ignore) {}
			}
		});
	}
	
	@Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		Logger.trace();
		// Returns true only after the transport carries the new WebView and the message is sent;
		// false tells WebView that no window was created.
		WebView newWindow = queue.createWindow(view, dialog);
		if (newWindow != null) {
			((WebView.WebViewTransport)resultMsg.obj).setWebView(newWindow);
			resultMsg.sendToTarget();
			return true;
		}
		return false;
	}

	@Override
	public void onCloseWindow(WebView window) {
		Logger.trace();
		queue.closeWindow(window);
		super.onCloseWindow(window);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		Logger.log("%s, %s", title, view.getUrl());
		super.onReceivedTitle(view, title);
		// Stored after the default handling so the next queued custom-view video carries this
		// title; it stays null until a title arrives.
		pageTitle = title;
	}

	public BrowserChromeClient(TubeMate activity, WebViewController controller, DownloadQueue queue) {
		super(activity, controller);
		this.queue = queue;
		handler = new Handler();
	}

}
