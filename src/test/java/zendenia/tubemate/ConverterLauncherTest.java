package zendenia.tubemate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.valrolin.util.Preferences;

import zendenia.tubemate.core.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConverterLauncherTest {

    /** The converter app at versionCode (installed again over an older one). */
    public static void installConverter(int versionCode) {
        AppConfig.mcVariant = 1;
        AppConfig.mcPackages[1] = "com.example.converter";
        AppConfig.mcMinVersions[1] = 70;
        PackageInfo info = new PackageInfo();
        info.packageName = AppConfig.mcPackages[1];
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void audioAndMergeIntentsReachTheConverterOnlyWhenItIsThereAndNewEnough() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.getInstance().put("pref_folder_audio", "/sd/mp3").commit();
        AppConfig.mcPackages[1] = null;
        DownloadItem item = new DownloadItem(135002, "/sd/Video/Song.mp4", 0, 2, "abc", 100018, "http://img.example/x.jpg", null);
        assertEquals(-1, ConverterLauncher.startConversion(app, -7, item));
        installConverter(69);
        assertEquals(0, ConverterLauncher.startConversion(app, -7, item));
        assertNull(shadowOf(app).getNextStartedActivity());

        installConverter(70);
        assertEquals(1, ConverterLauncher.startConversion(app, -7, item));
        Intent audio = shadowOf(app).getNextStartedActivity();
        assertEquals("EXTERN_CONVERT", audio.getAction());
        assertEquals("com.example.converter.BaseActivity", audio.getComponent().getClassName());
        assertEquals(-7, audio.getIntExtra("CMD", 0));
        assertEquals(135002, audio.getIntExtra("ID", 0));
        assertEquals("/sd/Video/Song.mp4", audio.getStringExtra("INPUT"));
        assertEquals("/sd/mp3/Song", audio.getStringExtra("OUTPUT"));
        assertEquals("|-metadata|art_uri=http://img.example/x.jpg", audio.getStringExtra("META"));
        assertFalse(audio.getBooleanExtra("DEL_INPUT", true));

        assertEquals(1, ConverterLauncher.startConversion(app, 140, item));
        Intent merge = shadowOf(app).getNextStartedActivity();
        assertEquals(-2, merge.getIntExtra("CMD", 0));
        assertEquals("/sd/Video/Song.m4v:/sd/Video/Song.m4a", merge.getStringExtra("INPUT"));
        assertEquals("/sd/Video/Song.mp4", merge.getStringExtra("OUTPUT"));
        assertFalse(merge.hasExtra("DEL_INPUT"));
    }
}
