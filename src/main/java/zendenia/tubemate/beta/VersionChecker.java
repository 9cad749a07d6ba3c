/*
 * Lists installed packages named in the "fakes" preference and offers to uninstall them. Each
 * refresh rebuilds the list from that space-separated value and keeps only installed packages; the
 * screen finishes once none remain. onResume refreshes, so coming back from an uninstall updates
 * the list. Unless opened with the pref extra, it also starts a background thread that moves
 * legacy .inf and .jpg files from appDataDir into inf/ and imageDir. Back is ignored, so the
 * screen closes only through the skip button or an empty list.
 */
package zendenia.tubemate.beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.util.PackageChecker;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VersionChecker extends Activity implements View.OnClickListener
{
	private ArrayAdapter<String> adapter;
	private Button uninstallButton;
	private String currentVersion;
	/**
	 * True when started with the pref extra; the file move is then skipped, and an empty list
	 * shows a toast before closing.
	 */
	private boolean fromPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_checkold);

		setupViews();
		checkIntentAndRefresh();
	}
	
	protected void checkIntentAndRefresh()
	{
		Intent intent = getIntent();

		fromPreference = intent.getBooleanExtra("pref", false);
		
		if (!fromPreference)
		{
			moveFilesToStorage();
		}
		
		refreshList();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		checkIntentAndRefresh();
	}

	public void setupViews()
	{
		uninstallButton = (Button) findViewById(R.id.checkold_uninstall_btn);
		uninstallButton.setOnClickListener(this);

		findViewById(R.id.checkold_skip_btn).setOnClickListener(this);

		ArrayList<String> items = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, R.layout.folderchooser_list_item, items);
		
		ListView listView = (ListView) findViewById(R.id.setup_wizard_checkold_list);
		listView.setAdapter(adapter);

		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Example: versionName "3.0" and versionCode 650 give "3.0.650", which appears in the
			// description text.
			currentVersion = info.versionName + "." + info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			currentVersion = "Not Found";
		}
	}

	protected void uninstallOldVersions()
	{
		// Starts an uninstall for each listed entry in turn; the list is rebuilt in onResume when
		// the user comes back.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			String pkg = adapter.getItem(i);
			pkg = pkg.substring(0, pkg.indexOf(' ')); // strip the " (Fake!!)" suffix
			PackageChecker.uninstall(this, pkg);
		}
	}

	protected void refreshList()
	{
		adapter.clear();

		// Example: a value of "a.b c.d" with only c.d installed gives one row, "c.d (Fake!!)".
		StringTokenizer st = new StringTokenizer(Preferences.getInstance().getString("fakes", ""), " ");
		while (st.hasMoreTokens())
		{
			String pkg = st.nextToken();
			if (PackageChecker.isInstalled(this, pkg))
			{
				adapter.add(pkg + " (Fake!!)");
			}
		}

		adapter.notifyDataSetChanged();
		
		TextView desc = (TextView) findViewById(R.id.setup_wizard_checkold_desc1);

		if (adapter.getCount() == 0)
		{
			if (fromPreference)
			{
				Toast.makeText(this, getString(R.string.there_is_no_old_versions), Toast.LENGTH_LONG)
					 .show();
			}
			
			// Nothing left to show; when started from Main, Main's onActivityResult then continues
			// the launch.
			finish();
		}
		else
		{
			uninstallButton.setEnabled(true);
			desc.setText(getString(R.string.old_versions_are_found) + "\n\n"
					+ getString(R.string.current_version) + " : " + currentVersion);
		}
	}

	protected void moveFilesToStorage()
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				File dataRoot = new File(AppConfig.appDataDir);
				File imageRoot = new File(AppConfig.imageDir);

				// mkdir creates only the last path element, so the parent directories must already
				// exist.
				if (!dataRoot.exists()) dataRoot.mkdir();
				if (!imageRoot.exists()) imageRoot.mkdir();
				
				File[] files = dataRoot.listFiles(new FileFilter()
				{
					public boolean accept(File f)
					{
						return (f.getName().endsWith(".inf"));
					}
				});
				if (files != null)
				{
					for (File file : files)
					{
						// post.inf is left where it is.
						if ("post.inf".equals(file.getName())) continue;
						
						// rewrite the .inf file into the inf/ folder and move its image
						try (BufferedReader br = new BufferedReader(new FileReader(file));
							BufferedWriter bw = new BufferedWriter(new FileWriter(FileUtils.createFile(String.format("%s/inf/%s", AppConfig.appDataDir, file.getName())))))
						{	
							// The new file starts with the line "1", then copies the first three
							// lines of the old file. The first line is the title, which also names
							// the moved image.
							bw.write("1\n");

							String title = br.readLine();
							bw.write(title);
							bw.newLine();

							bw.write(br.readLine());
							bw.newLine();

							bw.write(br.readLine());
							bw.newLine();
							
							// Closed explicitly so the source is no longer open when it is
							// deleted; the try-with-resources close that follows has no further
							// effect.
							br.close();
							bw.close();
							file.delete();

							File image = new File(file.getAbsolutePath().replace(".inf", ".jpg"));
							// Example: appDataDir/abc.inf moves its image appDataDir/abc.jpg to
							// imageDir/<title>.jpg.
							image.renameTo(new File(imageRoot, title+".jpg"));
						}
						catch (Exception e)
						{
							Logger.log(e.getMessage());
						}
					}
				}
				
				// Second pass: images without a matching .inf keep their names. It runs after the
				// first pass, so images already moved under a title are not found again.
				files = dataRoot.listFiles(new FileFilter()
				{
					public boolean accept(File f)
					{
						return (f.getName().endsWith(".jpg"));
					}
				});
				if (files != null)
				{
					for (File file : files)
					{
						try
						{
							// renameTo reports failure through its return value, which is ignored
							// here.
							file.renameTo(new File(imageRoot, file.getName()));
						}
						catch (Exception e)
						{}
					}
				}
				
			}
		};

		// Runs off the UI thread; refreshList does not wait for it.
		thread.start();
	}

	@Override
	protected void onResume()
	{
		refreshList();
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{ 
		
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.checkold_uninstall_btn:
				uninstallOldVersions();
				break;
			case R.id.checkold_skip_btn:
				finish();
				break;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Resources resolve in the app's chosen locale, as in Main.
		super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
	}
}
