/*
 * Shows a full-width HTML ad in a dialog. The ad is built from a zip bundle that is downloaded to
 * shared storage and unpacked, and its request, shown, click and installed events go to the
 * analytics tracker. tryShowAd parses an ad descriptor, prepares the files and hands off to
 * showDialog, which builds the dialog on the UI thread. Following a link in an ad that names a
 * package queues a pending install check in preferences. Each pause runs reportInstalledAds, which
 * reports the packages that are now installed and drops expired entries. detach clears the
 * activity, so queued UI work and the check thread then do nothing.
 */
package zendenia.tubemate.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.valrolin.ads.AdEvents;
import com.valrolin.ads.core.AdEventListener;
import com.valrolin.ads.core.AdSession;
import com.valrolin.proxy.Downloader;
import com.valrolin.ui.webview.WebViewCallbacks;
import com.valrolin.ui.webview.WebViewChromeClient;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PackageChecker;
import com.valrolin.util.Preferences;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.web.WebBridge;

import java.io.File;
import java.util.StringTokenizer;

public class AdDialogManager implements AdEventListener {

	public interface UrlOpenListener {
		void openUrl(String url);
	}
	
	private AdSession adSession;
	private Activity activity;

	/**
	 * awaitingShown is set when a dialog starts loading and cleared by the first finished page, so
	 * "shown" is reported at most once per dialog. pageError suppresses that report if any load
	 * error arrived in the meantime.
	 */
	private boolean awaitingShown, pageError;

	private final AnalyticsTracker analytics;
	private final UrlOpenListener urlOpener;
	private final Handler handler;
	

	public void resume() {
		if (adSession != null)
			adSession.resume();

	}

	/**
	 * Besides pausing the session, every pause is the moment when queued install checks are
	 * evaluated.
	 */
	public void pause() {
		if (adSession != null)
			adSession.pause();
			
		reportInstalledAds();
	}


	public AdDialogManager(Activity activity, Handler handler, UrlOpenListener urlOpener) {
		this.activity = activity;
		this.urlOpener = urlOpener;
		analytics = AnalyticsTracker.getCurrent();
		this.handler = handler;
	}

	public void detach() {
		activity = null;
	}
	
	/**
	 * adInfo must hold at least id;url, optionally followed by ;packageName;frequency. Returns
	 * false if the user turned this ad off, if the named package is already installed, or if no
	 * index.html exists after unpacking. True means showDialog was queued, not that the dialog
	 * appeared, because the frequency check runs later.
	 */
	public boolean tryShowAd(String adInfo) {
		boolean result = false;
		StringTokenizer tokenizer = new StringTokenizer(adInfo, ";");
		final String id = tokenizer.nextToken();
		
		// The "l.nm_a" flag is set by disableAd when the don't-show-again box is ticked.
		if (Preferences.getInstance().getBoolean("l.nm_a" + id, false))
			return false;

		final String url = tokenizer.nextToken();
		final String zipFilePath = String.format("%s/.tubemate/ad/%s.zip", AppConfig.storageRoot, id);
		
		String packageName = null;
		if (tokenizer.hasMoreTokens()) {
			packageName = tokenizer.nextToken();
			if (PackageChecker.isInstalled(activity, packageName))
				return false;
		}

		// A missing or non-numeric frequency leaves 0, which shows the ad on every call and lets
		// the don't-show-again box appear.
		int f = 0;
		try {
			if (tokenizer.hasMoreTokens())
				f = Integer.parseInt(tokenizer.nextToken());
		} catch (Exception e) {
		}
		final int frequency = f;
		
		try {
			File zipFile = new File(zipFilePath);
			File parentDir = zipFile.getParentFile();
			// A plain file occupying the ad directory's path is replaced by a directory so that
			// the zip can be written there.
			if (parentDir.exists()) {
				if (!parentDir.isDirectory()) {
					parentDir.delete();
					parentDir.mkdir();
				}
			} else {
				parentDir.mkdirs();
			}
			
			Downloader downloader = Downloader.getInstance();
			
			// The cached zip is reused across calls; it is downloaded only when missing.
			if (!zipFile.exists() || !zipFile.isFile())
				downloader.download(url, zipFile);

			// A zip that fails to unpack is deleted and fetched once more. A second failure falls
			// to the outer catch, and the method returns false.
			try {
				FileUtils.extractZip(zipFile);
			} catch (Exception e) {
				zipFile.delete();
				downloader.download(url, zipFile);
				FileUtils.extractZip(zipFile);
			}

			File file = new File(String.format("%s/.tubemate/ad/%s/index.html", AppConfig.storageRoot, id));

			if (file.exists()) {
				showDialog(id, packageName, null, null, null, frequency);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	
	/**
	 * namedUrl replaces the local index.html. marker identifies the ad's click-through URL. action
	 * chooses how that URL opens: "D" goes through urlOpener and "I" through an ACTION_VIEW
	 * intent. A non-http URL containing action closes the dialog. tryShowAd passes null for all
	 * three, so there every http link loads inside the view and other schemes go to an external
	 * activity.
	 */
	protected void showDialog(final String id, final String packageName, final String namedUrl, final String marker, final String action, final int frequency) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// The activity may have been detached between posting this and running it.
				if (activity == null)
					return;
				
				try {
					// The stored counter cycles through 0 to frequency-1, and the dialog appears
					// only when the value read was 0. With frequency 3, calls read 0,1,2,0,…, so
					// the first, fourth and seventh calls show the ad.
					if (frequency >  0) {
						String key = "l.ha.f_" + id;
						Preferences pref = Preferences.getInstance();
						int counter = pref.getInt(key, 0);
						pref.edit().putInt(key, (counter + 1) % frequency).commit();
						if (counter % frequency != 0)
							return;
					}

					Context context = PackageChecker.getThemedContext(activity);
					final Dialog dialog = new Dialog(context);

					dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					dialog.setContentView(R.layout.dlg_ad);
					
					final View closeButton = dialog.findViewById(R.id.dlg_ad_imgbtn);
					final CheckBox checkNotAgain = (CheckBox) dialog.findViewById(R.id.cb_no_again);

					final WebView adWebView = (WebView) dialog.findViewById(R.id.dlg_ad_webview);
					adWebView.addJavascriptInterface(new WebBridge(activity, adWebView, null, 0), "hoi");

					WebSettings webSettings = adWebView.getSettings();

					webSettings.setJavaScriptEnabled(true);
					webSettings.setUseWideViewPort(true);
					webSettings.setLoadWithOverviewMode(true);

					WebViewChromeClient chromeClient = new WebViewChromeClient(activity);
					chromeClient.setCallbacks(new WebViewCallbacks() {
						@Override
						public String getTitle() {
							return activity.getString(R.string.app_name);
						}

						@Override
						public boolean allowDialogs() {
							return true;
						}
					});
					adWebView.setWebChromeClient(chromeClient);

					adWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							try {
								// An http link loads inside the view unless it contains marker. A
								// marker link counts as a click and opens as action says.
								if (url.startsWith("http")) {
									if (marker == null || !url.contains(marker)) {
										// An outside page gets no bridge: it is only for the ad's own files
										view.removeJavascriptInterface("hoi");
										view.loadUrl(url);
										return true;
									} else {
										reportEvent(id, "click");
										if ("D".equals(action))
											urlOpener.openUrl(url);
										else if ("I".equals(action)) {
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											activity.startActivity(i);
										}
										dialog.dismiss();
									}
								} else if (action != null && url.contains(action)) {
									dialog.dismiss();
								} else {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									activity.startActivity(i);
									reportEvent(id, "click");
									dialog.dismiss();
								}
								
								// Every handled URL reaches this point, including an outside page
								// loaded in place. If no check for this id is queued yet, one is
								// added as id:package:deadline. The deadline is minutes since the
								// epoch plus 60. New entries are prepended with a semicolon
								// separator. The lock is shared with reportInstalledAds, which
								// rewrites the same key.
								if (packageName != null) {
									synchronized (AdDialogManager.class) {
										Preferences pref = Preferences.getInstance();
										String pendingChecks = pref.getString("l.ha_check", "");
										if (!pendingChecks.contains(id + ":")) {
											pref.putString("l.ha_check",
													String.format("%s:%s:%d;%s", id, packageName, (System.currentTimeMillis() / 60000) + 60, pendingChecks)).commit();
										}
									}
								}
							} catch (Exception e) {
							}
							return true;
						}

						@Override
						public void onLoadResource(WebView view, String url) {
							try {
								// A resource fetched from a marker URL is also reported as a
								// click.
								if (marker != null && url.contains(marker))
									reportEvent(id, "click");
							} catch (Exception e) {
							}
							super.onLoadResource(view, url);
						}

						@Override
						public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
							super.onReceivedError(view, request, error);
							pageError = true;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							// Any finished page reveals the close button, possibly before the
							// 2-second timer fires.
							closeButton.setVisibility(View.VISIBLE);
							if (awaitingShown) {
								awaitingShown = false;
								if (!pageError)
									reportEvent(id, "shown");
							}
							super.onPageFinished(view, url);
						}
					});
					if (namedUrl != null)
						adWebView.loadUrl(namedUrl);
					else
						adWebView.loadUrl(String.format("file://%s/.tubemate/ad/%s/index.html", AppConfig.storageRoot, id));

					reportEvent(id, "request");

					// loadUrl is asynchronous, so onPageFinished runs later on the UI thread and
					// sees these reset values.
					awaitingShown = true;
					pageError = false;

					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkNotAgain.isChecked())
								disableAd(id);
							
							dialog.dismiss();
						}
					});
					
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (checkNotAgain.isChecked())
								disableAd(id);
						}
					});

					// After 2 seconds the close button appears. The don't-show-again box appears
					// too, but only for ads without a frequency limit.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (activity == null)
								return;
							
							if (frequency == 0)
								checkNotAgain.setVisibility(View.VISIBLE);
							closeButton.setVisibility(View.VISIBLE);							
						}
					}, 2000);

					// Both controls start hidden; either the timer or a finished page reveals
					// them.
					closeButton.setVisibility(View.INVISIBLE);
					checkNotAgain.setVisibility(View.INVISIBLE);

					dialog.show();

					// This view event is tracked under the raw id, whereas logEvent adds an "HA"
					// prefix.
					if (analytics != null)
						analytics.trackContentSelect(id, AdEvents.getEventName(3), "view");

				} catch (Exception e) {
					Logger.logMessage(e.toString());
				}
			}
		});
	}

	/**
	 * Records the opt-out so that tryShowAd rejects this id, then removes the zip and its unpacked
	 * folder. Delete failures are ignored.
	 */
	private void disableAd(String id) {
		Preferences.getInstance().putBoolean("l.nm_a" + id, true).commit();
		try {
			new File(String.format("%s/.tubemate/ad/%s.zip", AppConfig.storageRoot, id)).delete();
			FileUtils.deleteRecursive(new File(String.format("%s/.tubemate/ad/%s", AppConfig.storageRoot, id)));
		} catch (Exception e) {
		}
	}

	/**
	 * Package lookups run on a separate thread. An entry whose package is installed is reported
	 * and dropped, and an uninstalled one is kept only while its deadline is ahead. Parsing stops
	 * at the first malformed entry, and only the entries kept before it are written back.
	 */
	private void reportInstalledAds() {
		if (analytics != null) {
			final String checks = Preferences.getInstance().getString("l.ha_check", "");
			// Checking on the caller's thread avoids starting a thread when nothing is queued.
			if (!"".equals(checks)) {
				new Thread() {
					@Override
					public void run() {
						if (activity == null)
							return;
						
						// Entries are read again here: a click or another check may have changed them
						synchronized (AdDialogManager.class) {
							StringTokenizer tokenizer = new StringTokenizer(Preferences.getInstance().getString("l.ha_check", ""), ";");
							String persistent = "";
							try {
								while (tokenizer.hasMoreTokens()) {
									String value = tokenizer.nextToken();

									StringTokenizer fields = new StringTokenizer(value, ":");
									String id = fields.nextToken();
									String packageName = fields.nextToken();

									if (PackageChecker.isInstalled(activity, packageName)) {
										reportEvent(id, "installed");
									} else {
										long installingTimeLimit = Long.parseLong(fields.nextToken());
										// An entry with deadline 1060 is kept at minute 1030 and
										// dropped at minute 1060. persistent gains a leading
										// semicolon, which StringTokenizer skips as an empty
										// token.
										if (installingTimeLimit > System.currentTimeMillis() / 60000)
											persistent = String.format("%s;%s", persistent, value);
									}
								}
							} catch (Exception e) {
							}
							Preferences.getInstance().putString("l.ha_check", persistent).commit();
						}
					}
				}.start();
			}
		}
	}

	private void reportEvent(String id, String label) {
		logEvent(id, AdEvents.getEventName(3), label);
	}
	
	/**
	 * Every report, from HTML ads and from session callbacks alike, gets the "HA" prefix here
	 * before logging and tracking.
	 */
	private void logEvent(String id, String event, String label) {
		id = "HA" + id;
		Logger.logMessage("%s_%s_%s", id, event, label);
		if (analytics != null)
			analytics.trackContentSelect(id, event, label);
	}
	
	// Implements AdEventListener
	@Override
	public void onAdShown(int adIndex) {
		// Session callbacks use the ad index as the id.
		reportEvent(String.valueOf(adIndex), "shown");
	}

	@Override
	public void onAdClicked(int adIndex) {
		reportEvent(String.valueOf(adIndex), "click");
	}

	@Override
	public void onAdInstalled(int adIndex) {
		reportEvent(String.valueOf(adIndex), "installed");
	}	
}
