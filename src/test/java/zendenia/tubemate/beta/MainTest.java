/*
 * Tests the launch activity Main: a first run shows the terms, and agreeing stores the settings,
 * shows the release notes and then starts VersionChecker. A known version goes straight to
 * VersionChecker for a result, whose answer brings the permission prompt; granted permissions open
 * TubeMate, while refusals end with Main finishing. launch idles one second of looper time so the
 * delayed start-up work has run before a test looks at the dialogs.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.valrolin.util.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    static ActivityController<Main> launch() {
        // The "from" extra is checked later to reach TubeMate unchanged.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("from", "test");
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    static void click(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeStoresTermsShowsNotesMigratesAndGoesOn() {
        // The key stored before launch must be gone after agreeing, which shows the migration step
        // ran.
        Preferences.getInstance().put("l.dxju", "x").commit();
        Main main = launch().get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of Service", shadowOf(terms).getTitle().toString());
        click(terms, DialogInterface.BUTTON_POSITIVE);

        Preferences prefs = Preferences.getInstance();
        assertTrue(prefs.getBoolean("l.tos", false));
        assertTrue(prefs.getBoolean("pref_https", false));
        assertNull(prefs.getString("l.dxju", null));
        // 650 is the version recorded on agreeing, and it also appears as to=650 in the
        // release-notes URL.
        assertEquals(650, prefs.getInt("l.last_ver_code", 0));
        WebView notes = main.findViewById(R.id.welcome_wv);
        assertTrue(shadowOf(notes).getLastLoadedUrl().contains("rel_note.jsp?lang=en&to=650"));
        // The shadow WebView loads nothing, so the page-finished callback is called by hand.
        shadowOf(notes).getWebViewClient().onPageFinished(notes, shadowOf(notes).getLastLoadedUrl());
        // Back after the notes does not finish Main but starts VersionChecker, just as the close
        // button does.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(VersionChecker.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.welcome_btn_close).performClick();
        assertEquals(VersionChecker.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeFinishes() {
        Main main = launch().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertFalse(Preferences.getInstance().getBoolean("l.tos", false));
    }

    /** A known version goes to VersionChecker; its result brings the permission prompt. */
    static Main promptPermissions() {
        // Accepted terms with version 650 already stored skip the terms and the notes.
        Preferences.getInstance().put("l.tos", true).put("l.last_ver_code", 650).commit();
        Main main = launch().get();
        Intent checker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VersionChecker.class.getName(), checker.getComponent().getClassName());
        // Result code 0 from the checker brings the permission prompt, whose Yes starts the
        // request.
        shadowOf(main).receiveResult(checker, 0, null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void grantedPermissionsOpenTubeMateWithTheLaunchExtras() {
        Main main = promptPermissions();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main.getApplication()).grantPermissions(Main.permissions);
        // -1 is Activity.RESULT_OK, and the permissions are granted just before it.
        shadowOf(main).receiveResult(request, -1, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TubeMate.class.getName(), next.getComponent().getClassName());
        assertEquals("test", next.getStringExtra("from"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void fourthRefusedPermissionCheckCloses() {
        Main main = promptPermissions();
        for (int refusal = 1; refusal <= 3; refusal++) {
            assertFalse(main.isFinishing());
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 0, null);
            // After the first two refusals the prompt is shown and accepted again; the third
            // refusal gets no click, and Main is finishing.
            if (refusal < 3) click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(main.isFinishing());
    }
}
