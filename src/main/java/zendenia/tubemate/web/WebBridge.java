/*
 * Lets page script check installed packages, store preferences under a "hoi." prefix, read and
 * write files inside a .hoi folder on external storage, and show or hide the ad container.
 * JavaScript-interface calls arrive off the main thread, so the file and view work is posted to
 * the Handler made at construction. Results go back by loading a javascript: URL that calls the
 * named callback. onDestroy clears the shared fields, and posted tasks recheck handler and do
 * nothing once it is null.
 */
package zendenia.tubemate.web;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;

import java.io.File;
import java.io.IOException;

import com.valrolin.util.FileUtils;
import com.valrolin.util.PackageChecker;
import com.valrolin.util.Preferences;

/**
 * 웹뷰에서 자바스크립트를 이용해서 안드로이드의 특정 기능을 수행할 수 있는 브릿지 클래스.
 */
public class WebBridge {

	private Handler handler;
	private Preferences prefs;
	private WebView webView;
	private ViewGroup adContainer;
	private int adHeight;
	private Context context;
	
	public WebBridge(Context context, WebView webView, ViewGroup adContainer, int adHeight) {
		this.webView = webView;
		this.adContainer = adContainer;
		this.adHeight = adHeight;
		// Binds to the constructing thread's Looper, so the constructor must run on a thread that
		// has one; posted tasks run on that thread.
		handler = new Handler();
		this.context = context;
		prefs = Preferences.getInstance();
	}

	public void onDestroy() {
		// Clearing handler makes later calls return early and makes tasks already posted skip
		// their work.
		handler = null;
		webView = null;
		prefs = null;
	}

	@JavascriptInterface
	public void isInstalled(final String[] packages, final String callback) {
		// Copied to a local so a concurrent onDestroy cannot null the field between the check and
		// the post.
		final Handler h = handler;
		if (h == null)
			return;
		h.post(new Runnable() {
		     @Override
		     public void run() {
		    	 if (handler == null)
		    		 return;
		    	 // For example, two packages with only the first installed produce "[1, 0, ]", a
		    	 // JS array literal whose trailing comma is ignored.
		    	 String result = "[";
		    	 for (int i = 0; i < packages.length; i ++)
		    		 result += (PackageChecker.isInstalled(context, packages[i]) ? "1, " : "0, ");
		    	 result += "]";
		    	 try {
		    		 webView.loadUrl(String.format("javascript:%s(%s)", callback, result));
		    	 } catch (Exception e) { }
		     }
		});
	}

	@JavascriptInterface
	public boolean putPref(String name, String value) {
		final Preferences p = prefs;
		// Returns false after onDestroy; otherwise it returns the result of commit.
		return (p == null ? false : p.put(String.format("hoi.%s", name), value).commit());
	}

	@JavascriptInterface
	public String getPref(String name) {
		final Preferences p = prefs;
		return (p == null ? null : p.getString(String.format("hoi.%s", name), null));
	}

	@JavascriptInterface
	public void writeFile(final String name, final String contents, final String callback) {
		final Handler h = handler;
		if (h == null)
			return;
		h.post(new Runnable() {
		     @Override
		     public void run() {
		    	 if (handler == null)
		    		 return;
		    	 boolean success = true;
		    	 try {
		    		 String path = resolveFile(name);
		    		 if (path == null)
		    			 success = false;
		    		 else
		    			 FileUtils.write(path, contents);
		    	 } catch (Exception e) {
		    		 success = false;
		    	 }
		    	 try {
		    		 webView.loadUrl(String.format("javascript:%s(%s)", callback, success));
		    	 } catch (Exception e) { }
		     }
		});
	}

	@JavascriptInterface
	public void readFile(final String name, final String callback) {
		final Handler h = handler;
		if (h == null)
			return;
		h.post(new Runnable() {
		     @Override
		     public void run() {
		    	 if (handler == null)
		    		 return;
				 String path = resolveFile(name);
				 String contents = (path == null ? null : FileUtils.read(path));
				 // Backslashes are escaped first so the ones added for CR, LF and quotes are not
				 // doubled; an unresolvable or unreadable file yields an empty string.
				 webView.loadUrl(String.format("javascript:%s('%s')", callback, (contents == null ? "" : contents.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'"))));
		     }
		});
	}

	private static String resolveFile(String name) {
		if (name == null)
			return null;
		File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".hoi");
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, name).getCanonicalPath();
			// Canonical paths collapse ".." and links, so a name like "../x", or one naming .hoi
			// itself, returns null; only paths strictly inside .hoi pass.
			if (path.startsWith(basePath + File.separator))
				return path;
		} catch (IOException e) {
		}
		return null;
	}

	@JavascriptInterface
	public void hideAd() {
		final Handler h = handler;
		if ((h == null) || (adContainer == null))
			return;
		h.post(new Runnable() {
		     @Override
		     public void run() {
		    	 adContainer.removeAllViews();
		    	 // Shrinks the emptied container to a height of one pixel rather than zero.
		    	 adContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		     }
		});
	}

	@JavascriptInterface
	public void showAd() {
		final Handler h = handler;
		if ((h == null) || (adContainer == null))
			return;
		h.post(new Runnable() {
		     @Override
		     public void run() {
		    	 if (handler == null)
		    		 return;
		    	 // The web view is added only to an empty container, so repeated calls do not add
		    	 // it twice.
		    	 if (adContainer.getChildCount() == 0)
		    		 adContainer.addView(webView);
		    	 adContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adHeight));
		     }
		});
	}

}
