/*
 * Drives the VersionChecker activity through Robolectric in three cases. In the first, packages
 * named in the "fakes" preference that are also installed are listed, and the user can uninstall
 * or skip them. In the second, an empty list opened with the "pref" extra closes the activity with
 * a toast. In the third, a launch without that extra moves .inf files and images in the app data
 * folder. Each test builds its own activity, so the only state shared between tests is the
 * preferences, the package manager shadow and the files on storage.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.valrolin.util.FileUtils;
import com.valrolin.util.Preferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zendenia.tubemate.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    @Test
    public void listsInstalledFakesUninstallsAndSkips() {
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.fake.one";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fake);
        // The preference holds space-separated package names, and only com.fake.one is installed,
        // so the uninstalled name is dropped and the list below has exactly one row.
        Preferences.getInstance().put("fakes", "com.fake.one com.not.installed").commit();

        VersionChecker checker = Robolectric.buildActivity(VersionChecker.class, new Intent().putExtra("pref", true)).setup().get();
        ListView list = checker.findViewById(R.id.setup_wizard_checkold_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.fake.one (Fake!!)", list.getAdapter().getItem(0));

        checker.findViewById(R.id.checkold_uninstall_btn).performClick();
        Intent uninstall = shadowOf(checker).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.fake.one", uninstall.getDataString());
        // Starting the uninstall leaves the activity open; only the skip button below finishes it.
        assertFalse(checker.isFinishing());

        checker.findViewById(R.id.checkold_skip_btn).performClick();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void emptyListClosesWithAToastWhenOpenedFromSettings() {
        VersionChecker checker = Robolectric.buildActivity(VersionChecker.class, new Intent().putExtra("pref", true)).setup().get();
        assertTrue(checker.isFinishing());
        assertEquals("There are no old versions.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movesInfoFilesAndImages() throws Exception {
        new File(AppConfig.storageRoot).mkdirs();
        FileUtils.write(AppConfig.appDataDir + "/a.inf", "Song\nline2\nline3\n");
        FileUtils.write(AppConfig.appDataDir + "/a.jpg", "A");
        FileUtils.write(AppConfig.appDataDir + "/b.jpg", "B");
        FileUtils.write(AppConfig.appDataDir + "/post.inf", "keep");

        // Without the "pref" extra the activity finishes at once, so the test polls for b.jpg (up
        // to 100 checks, 50 ms apart) before reading any result.
        VersionChecker checker = Robolectric.buildActivity(VersionChecker.class).setup().get();
        assertTrue(checker.isFinishing());
        File moved = new File(AppConfig.imageDir, "b.jpg");
        for (int i = 0; i < 100 && !moved.exists(); i++) Thread.sleep(50);

        // The moved info file gains a leading "1" line, and a.jpg is renamed after that file's
        // first line, Song. b.jpg has no info file, so it keeps its name, and post.inf is left
        // where it was.
        assertEquals("1\nSong\nline2\nline3\n", FileUtils.read(AppConfig.appDataDir + "/inf/a.inf"));
        assertEquals("A", FileUtils.read(AppConfig.imageDir + "/Song.jpg"));
        assertEquals("B", FileUtils.read(moved.getPath()));
        assertTrue(new File(AppConfig.appDataDir, "post.inf").exists());
        assertFalse(new File(AppConfig.appDataDir, "a.inf").exists());
    }
}
