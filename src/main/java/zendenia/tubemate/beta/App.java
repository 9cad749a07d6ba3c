/*
 * Sets up the whole app and handles crashes that nothing else catches. attachBaseContext installs
 * MultiDex. onCreate configures the logger and AppConfig, then registers this object as the
 * default uncaught exception handler. onConfigurationChanged reapplies the locale chosen in
 * AppConfig. When a thread dies, uncaughtException logs the throwable, stops DownloadService,
 * reports to Firebase and the analytics tracker, and ends the process.
 */
package zendenia.tubemate.beta;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.google.firebase.crash.FirebaseCrash;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.ads.AdCrashException;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class App extends Application implements Thread.UncaughtExceptionHandler
{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// MultiDex must be installed here, before onCreate, so that classes in secondary dex files
		// can be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.tag = "TubeMate";
		Logger.init();

		AppConfig.initialize(this);

		// Registered last, so a failure during logger or AppConfig setup still goes to the
		// previous handler.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Without this, a system configuration change would put the system locale back in place of
		// the one the app chose.
		if (AppConfig.locale != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) newConfig.setLocale(AppConfig.locale);
			else newConfig.locale = AppConfig.locale;

			Locale.setDefault(AppConfig.locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources()
					.getDisplayMetrics());
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Logger.logException(throwable);
		stopService(new Intent(this, DownloadService.class));

		Throwable crashed = throwable;

		String msg = throwable.getMessage();
		if (msg != null && msg.contains("Null or empty value for header \"Host\""))
		{
			// drop the last URL and store a timestamp six hours ahead
			try
			{
				// Any preference failure is swallowed so that crash reporting below still runs.
				Preferences.getInstance().remove("l.last_url").put("l.e_my_ts", System.currentTimeMillis() + 60 * 60 * 6 * 1000L).commit();
			}
			catch (Exception e)
			{}

			// Wraps the original so these crashes are reported under one message while the cause
			// is kept.
			crashed = new RuntimeException("Mobile YouTube Crash", throwable);
		}

		if (AppConfig.playServicesAvailable)
		{
			FirebaseCrash.report(crashed);
		}

		try
		{
			String adCode = "X";
			if (crashed instanceof AdCrashException)
			{
				adCode = ((AdCrashException)crashed).code;
			}

			// Example: an AdCrashException with code "B3" on SDK 23 gives "B3/23/<trace>", and any
			// other crash starts with "X".
			String message = String.format("%s/%d/%s", adCode, Build.VERSION.SDK_INT, AnalyticsTracker.formatStackTrace(crashed, 1));

			AnalyticsTracker.getCurrent().trackCrash(message);
		}
		catch (Exception e)
		{
		}

		// The previous default handler is never chained; the process ends here with status 2.
		System.exit(2);
	}

}
