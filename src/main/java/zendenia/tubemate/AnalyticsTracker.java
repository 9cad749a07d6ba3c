/*
 * Turns app activity into analytics events on top of a base tracker: getInstance builds one shared
 * instance from preferences and AppConfig, and each track method shapes a category, action or
 * parameter bundle for its event. Most sends require AppConfig.playServicesAvailable.
 * trackVirtualSpend and trackAddToCart are gated instead by bit 0x08 of eventMask, which
 * setEventFilter builds from a letter string. The trackAction override adds a prefix, so internal
 * sends call super.trackAction directly.
 */
package zendenia.tubemate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.browser.CaptionManager;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.core.StreamFormat;
import zendenia.tubemate.core.VideoInfo;

import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AnalyticsTracker extends com.valrolin.analytics.AnalyticsTracker {
	/**
	 * Shared instance set by the first getInstance call; getCurrent returns null before that.
	 */
	private static AnalyticsTracker current = null;
	private final SparseArray<String> qualityLabels = new SparseArray<String>();

	public static AnalyticsTracker getInstance(Context context) {
		Preferences pref = Preferences.getInstance();
		// Read on every call but used only when the instance is first built, as are the options
		// below.
		String eventFilter = pref.getString("tracker.mask", "C");

		if(current == null) {
			HashMap<String, String> options = new HashMap<String, String>();
			options.put("market", AppConfig.marketName);
			options.put("language", AppConfig.locale.getLanguage());
			options.put("Player", pref.getBoolean("pref_player_internal", true) ? "embeded" : "external");
			// Converter is "None" when pref_excv2 is off, else "Legacy" or "New" by
			// pref_mc_legacy.
			options.put("Converter", pref.getBoolean("pref_excv2", true) ? (pref.getBoolean("pref_mc_legacy", false) ? "Legacy" : "New") : "None");
			current = new AnalyticsTracker(context, eventFilter, options);
		}
		return current;
	}

	public static AnalyticsTracker getCurrent() {
		return current;
	}

	public static class Tag2 {
		public int code;
		public String label, detail;

		public Tag2(int _code, String _label, String _detail) {
			code = _code; label = _label; detail = _detail;
		}
	}

	public AnalyticsTracker(Context context, String eventFilter, HashMap<String, String> options) {
		super(context, R.xml.global_tracker, eventFilter, options);

		qualityLabels.put(R.string.postfix_4k, "4K");
		qualityLabels.put(R.string.postfix_2k, "2K");
		qualityLabels.put(R.string.postfix_4k_60fps, "4K60fps");
		qualityLabels.put(R.string.postfix_2k_60fps, "2K60fps");
		qualityLabels.put(R.string.postfix_full_hd, "1080p");
		qualityLabels.put(R.string.postfix_full_hd_60fps, "1080p60fps");
		qualityLabels.put(R.string.postfix_hd, "720p");
		qualityLabels.put(R.string.postfix_hd_60fps, "720p60fps");
		qualityLabels.put(R.string.postfix_high, "High");
		qualityLabels.put(R.string.postfix_low, "Low");
		qualityLabels.put(R.string.postfix_144, "144p");
		qualityLabels.put(R.string.postfix_256k, "Audio_256k");
		qualityLabels.put(R.string.postfix_128k, "Audio_128k");
		qualityLabels.put(R.string.postfix_48k, "Audio_48k");
	}

	// Each letter enables one group of events; 'C' enables all of them.
	@Override
	public void setEventFilter(String eventFilter) {
		// Rebuilt from zero, so each call replaces the old filter; unknown letters are ignored,
		// "FA" gives 0x09, and after 'C' every bit is already set.
		eventMask = 0;
		for(int i = 0; i < eventFilter.length(); i++) {
			char event = eventFilter.charAt(i);
			switch(event) {
			case 'F': eventMask |= 0x01; break;
			case 'E': eventMask |= 0x02; break;
			case 'A': eventMask |= 0x08; break;
			case 'M': eventMask |= 0x20; break;
			case 'S': eventMask |= 0x40; break;
			case 'C': eventMask = ~0; break;
			}
		}
	}

	public void sendStart(Context context) {
		Bundle b = new Bundle();
		b.putString("Market", AppConfig.marketName);
		b.putString("Country", AppConfig.getCountryCode(context));
		if(AppConfig.locale != null)
			b.putString("Language", AppConfig.locale.getLanguage());
		b.putString("Version", AppConfig.versionName + "." + AppConfig.versionCode);
		// The bundle is built in any case but sent only when play services are available.
		if(AppConfig.playServicesAvailable)
			super.trackAppOpen(AppConfig.marketName, b);
	}


	/**
	 * Quality tags come from qualityLabels by element 2 of the format info. A stream of a format
	 * whose label resolves to "m4a" with an unmapped quality id sends Type "Stream_m4a_Normal" and
	 * Audio_Rate 1.
	 */
	public void trackVirtualSpend(VideoInfo video, int formatCode, boolean download, String fail, Context context) {
		if((eventMask & 0x08) != 0) {
			// A null first entry in the site's row of SiteRegistry.siteUrls is reported as
			// "Others".
			String site = SiteRegistry.siteUrls[video.siteId][0];
			if(site == null)
				site = "Others";
			int[] props = CaptionManager.getFormatInfo(formatCode);
			String label = context.getString(props[1]);
			boolean audio = (props != null && DownloadItem.isAudio(label));
			String usage = download ? "Download" : "Stream";
			String quality = qualityLabels.get(props[2]);

			Bundle b = new Bundle();
			StringBuffer sb = new StringBuffer(usage).append('_').append(label).append('_').append(quality == null ? "Normal" : quality);
			b.putString("Type", sb.toString());
			sb.setLength(0);
			sb.append(site).append('/').append(video.videoId);
			// item_name is "site/videoId" cut to 50 characters.
			b.putString("item_name", sb.length() > 50 ? sb.substring(0, 50) : sb.toString());
			b.putString("virtual_currency_name", usage);
			// value is 1 on success and 0 when fail is set; fail is then also sent as Message.
			b.putLong("value", fail == null ? 1 : 0);
			b.putLong("Audio_Rate", audio ? 1 : 0);
			b.putLong("Stream_Rate", download ? 0 : 1);
			// Only site 1 sends Encrypt_Rate: 1 when the format's annotation starts with "* ",
			// else 0. The format must be present in the video.
			if(video.siteId == 1) {
				StreamFormat format = video.getFormat(formatCode);
				b.putLong("Encrypt_Rate", (format.annotation != null && format.annotation.startsWith("* ")) ? 1 : 0);
			}
			b.putString("Sites", site);
			if(fail != null)
				b.putString("Message", fail);
			logFirebaseEvent("spend_virtual_currency", b);
		}
	}

	public void trackContentSelect(String category, String subcat, String id) {
		if(AppConfig.playServicesAvailable) {
			Bundle bundle = new Bundle();
			// content_type becomes "z_<category>_<subcat>"; eventMask does not apply here.
			bundle.putString("content_type", "z_" + category + "_" + subcat);
			bundle.putString("item_id", id);
			logFirebaseEvent("select_content", bundle);
		}
	}

	public void trackAddToCart(String category, String name) {
		if((eventMask & 0x08) != 0) {
			Bundle b = new Bundle();
			// item_id is "category>name"; quantity, value and price are fixed at 1.
			StringBuffer sb = new StringBuffer(category).append('>').append(name);
			b.putString("item_id", sb.toString());
			b.putString("item_category", category);
			b.putString("currency", "USD");
			b.putLong("quantity", 1);
			b.putLong("value", 1);
			b.putLong("price", 1);
			logFirebaseEvent("add_to_cart", b);
		}
	}

	/**
	 * Base-class callers get the "E_" prefix through trackEventTyped; code here calls
	 * super.trackAction so it does not loop back into this override.
	 */
	@Override
	public void trackAction(String category, String action) {
		trackEventTyped(category, action, null, false);
	}

	public void trackEvent(String category, String action, String label) {
		trackEventTyped(category, action, label, false);
	}

	public void trackEventTyped(String category, String action, String label, boolean important) {
		if(AppConfig.playServicesAvailable) {
			char prefix = important ? 'W' : 'E';
			super.trackAction(String.format("%c_%s", prefix, category), action);
		}
	}

	public void trackFileEvent(int code, String action, boolean important) {
		if(AppConfig.playServicesAvailable) {
			char prefix = important ? 'W' : 'E';
			// Code 7 becomes category "E_F007" (or "W_F007" if important). The action is cut to
			// 400 characters, which also bounds the stack traces sent by trackException.
			super.trackAction(String.format("%c_F%03d", prefix, code), action.length() > 400 ? action.substring(0, 400) : action);
		}
	}

	public void trackException(int code, Exception ex, boolean important) {
		String detail = Logger.getStackTrace(ex);

		trackFileEvent(code, detail, important);
	}

	public void logMessage(byte category, String message) {
		// Categories 64, 32 and 1 get fixed labels; any other value is sent as "INFO".
		String label = category == 64 ? "Signature" : (category == 32 ? "Ad" : (category == 1 ? "crash" : "INFO"));

		logMessageWithLabel(category, label, message);
	}

	public void logMessageWithLabel(byte category, String label, String message) {
		if(AppConfig.playServicesAvailable)
			sendEvent(category, appVersion, label, message);
	}

	@Override
	public void onResume() { }	// do nothing

	/**
	 * Category 1 is the value logMessage labels "crash".
	 */
	public void sendTestCrash() {
		if(AppConfig.playServicesAvailable)
			sendEvent((byte) 1, "fake", appVersion, AppConfig.packageName);
	}
}
