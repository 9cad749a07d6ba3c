/*
 * Launch screen that decides when the TubeMate activity may start. On a normal launch it waits one
 * second, then shows a terms dialog until acceptance is stored in l.tos. After that it either
 * shows release notes and migrates preferences on a version change, or goes straight to
 * VersionChecker. VersionChecker's result arrives in onActivityResult, which checks runtime
 * permissions and hands the launch intent on to TubeMate. An intent carrying the TubeMate extra
 * skips the terms and version steps. permissionAttempts counts permission prompts and is compared
 * with the request code, so only the latest request's result moves the flow on.
 */
package zendenia.tubemate.beta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.util.PackageChecker;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;

public class Main extends Activity
{
	/**
	 * On API 23+ all of these must be granted before TubeMate starts; the dialog in
	 * checkPermissionsAndStart explains the storage, phone-state and location groups.
	 */
	public static final String[] permissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	private int permissionAttempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.init();
		AppConfig.pendingFlag = true;
		
		// The layout is set and the version labels are filled in before super.onCreate; if the
		// PackageInfo lookup fails, the labels keep their layout defaults.
		setContentView(R.layout.welcome_01);

		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			TextView titleView = (TextView)findViewById(R.id.title);
			titleView.setText(String.format("TubeMate %s", pinfo.versionName));

			TextView buildView = (TextView)findViewById(R.id.build);
			buildView.setText(String.format("build_%d", pinfo.versionCode));
		}
		catch (Exception e)
		{}

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null)
		{
			try
			{
				// Relaunch path: the terms and version checks are skipped. The permission check is
				// posted so that it runs after onCreate returns.
				if (intent.getBooleanExtra("TubeMate", false))
				{
					Handler handler = new Handler();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							checkPermissionsAndStart();
						}
					});

					// This return also skips AppConfig.initAsync at the end of onCreate.
					return;
				}
			}
			catch (Exception e)
			{}
		}
		
		final Preferences prefs = Preferences.getInstance();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// A missing Preferences instance is treated as if the terms were already accepted.
				if (prefs == null || prefs.getBoolean("l.tos", false))
				{
					checkVersionAndProceed();
				}
				else
				{
					showTermsOfService();
				}
			}
		}, 1000);
		
		AppConfig.initAsync(this);
	}

	@Override
	protected void onDestroy()
	{
		Logger.init();

		super.onDestroy();

	}

	protected void showTermsOfService()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.terms_of_service)
			   .setMessage(R.string.tubemate_must_be_used_for_private_purpose)
			   .setCancelable(true)
			   .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Acceptance is saved before continuing, so later launches skip this dialog.
				Preferences.getInstance().put("l.tos", true).commit();
				
				checkVersionAndProceed();
			}
		})
		.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Declining closes Main without ever reaching TubeMate.
				finish();
			}
		});
		
		builder.show();
	}
	
	protected void checkVersionAndProceed()
	{
		try
		{
			Preferences prefs = Preferences.getInstance();
			int lastVersion = prefs.getInt("l.last_ver_code", 0);

			// Any difference counts as a version change, including a first run where the stored
			// value is 0. Example: stored 640 and current 650 clears l_cfg_exp, shows the release
			// notes, runs the migrations and stores 650. VersionChecker is then started from the
			// release-notes close or back action.
			if (lastVersion != AppConfig.versionCode)
			{
				prefs.edit().remove("l_cfg_exp").commit();
				showReleaseNotes();

				migratePreferences(lastVersion);
				// Stored only after the migrations succeed; if one throws, the catch below starts
				// VersionChecker and the version stays unrecorded, so the migrations run again on
				// the next launch.
				prefs.put("l.last_ver_code", AppConfig.versionCode).commit();
			}
			else
			{
				Intent intent = new Intent(this, VersionChecker.class);
				startActivityForResult(intent, 400);
			}
		}
		catch (Exception e)
		{
			// Any failure still routes to VersionChecker, so the flow can reach TubeMate.
			Intent intent = new Intent(this, VersionChecker.class);
			startActivityForResult(intent, 400);
		}
	}
	
	private void migratePreferences(int lastVersion)
	{
		Preferences prefs = Preferences.getInstance();
		// Each step is chosen by the version code that last ran. The first two branches exclude
		// each other; the steps below them add up. Example: lastVersion 600 takes neither of the
		// first two, then runs both the below-614 and below-650 steps.
		if (lastVersion < 598)
		{
			prefs.edit().remove("l.dxju").commit();
		}
		else
		if (lastVersion >= 602 && lastVersion < 605)
		{
			// The folder preferences are removed only when the stored value reads back as null.
			if (prefs.getString("pref_folder", AppConfig.storageRoot + "/Video") == null)
			{
				prefs.edit().remove("pref_folder").remove("pref_folder_audio").commit();
			}
		}
		
		if (lastVersion < 614)
		{
			prefs.edit().remove("acra").remove("l_acra_bug_fix").remove("mn").commit();

			try
			{
				// Read from the raw map because the stored value may be a String. Example: "612"
				// is removed and written back as the int 612.
				Object value = prefs.all().get("acra.lastVersionNr");
				if (value instanceof String)
				{
					int lastVersionNr = Integer.parseInt((String)value);
					prefs.edit().remove("acra.lastVersionNr").putInt("acra.lastVersionNr", lastVersionNr).commit();
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}
		
		if (lastVersion < 650)
		{
			// Every upgrade from a version below 650 gets pref_https forced to true.
			prefs.edit().putBoolean("pref_https", true).commit();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showReleaseNotes()
	{
		final WebView wv = (WebView)findViewById(R.id.welcome_wv);
		final View close = findViewById(R.id.welcome_btn_close);

		// The WebView and close button stay hidden until onPageFinished shows them and hides the
		// warning view.
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);

		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				close.setVisibility(View.VISIBLE);
				wv.setVisibility(View.VISIBLE);
				findViewById(R.id.welcome_warning).setVisibility(View.INVISIBLE);
				
				super.onPageFinished(view, url);
			}
		});

		// Passes the locale's language code and the new version code, so AppConfig.locale must be
		// non-null here.
		String url = String.format("http://m.videoapp.example/rel_note.jsp?lang=%s&to=%d&footer=no", 
				AppConfig.locale.getLanguage(), AppConfig.versionCode);
		wv.loadUrl(url);

		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wv.setVisibility(View.GONE);
				close.setVisibility(View.GONE);

				// Request code 400; whatever VersionChecker returns, onActivityResult resumes with
				// the permission check.
				Intent intent = new Intent(Main.this, VersionChecker.class);
				startActivityForResult(intent, 400);
			}
		});
	}

	public void checkPermissionsAndStart()
	{
		// Below API 23, permissions are granted at install time, so the flow goes straight to
		// TubeMate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!AppConfig.hasPermissions(this, permissions))
			{
				permissionAttempts++;

				// The fourth unsuccessful check ends the launcher. Example: attempts 1 to 3 each
				// show the dialog, and attempt 4 calls finish.
				if (permissionAttempts > 3)
				{
					finish();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(PackageChecker.getThemedContext(this));
					builder.setMessage(String.format("%s\n\n- WRITE_STORAGE : %s\n- READ_PHONE_STATE : %s\n- LOCATION : %s", 
								getString(R.string.permissions_are_required), 
								getString(R.string.to_save_files),
								getString(R.string.to_stop_music_at_phone_call),
								getString(R.string.for_advertisement_only)))
						   .setCancelable(false)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The current attempt count is handed over;
								// onRequestPermissionsResult continues only when the returned
								// request code equals it.
								AppConfig.requestPermissions(Main.this, permissions, permissionAttempts);
							}
						});
				
					builder.show();
				}
				return;
			}
		}
		
		// The launching intent is reused, so its extras and data reach TubeMate.
		Intent intent = getIntent();
		intent.setClass(this, TubeMate.class);

		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request and result codes are ignored, so any return from VersionChecker moves on to the
		// permission check.
		checkPermissionsAndStart();
	}

	@Override
	public void onBackPressed()
	{
		final WebView wv = (WebView)findViewById(R.id.welcome_wv);

		// When the release notes are showing, back starts VersionChecker just as close does, and
		// Main stays to take its result.
		if (wv.getVisibility() == View.VISIBLE)
		{
			Intent intent = new Intent(this, VersionChecker.class);
			startActivityForResult(intent, 400);
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A result from an earlier request, whose code no longer matches the attempt count, is
		// dropped.
		if (requestCode == permissionAttempts) checkPermissionsAndStart();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the base context so resources resolve in the app's chosen locale.
		super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
	}
}
