/*
 * Walks the start-up flow one user or system step at a time and advances the main looper after
 * each step. It saves a PNG of the window on screen at each stage so the screens can be looked at
 * afterwards. The release notes and the permission prompt are detected rather than assumed, so the
 * walk goes on whether or not the app shows them. The DownloadService binding is set before
 * TubeMate is built, so the main activity finds its service as it would on a device.
 */
package zendenia.tubemate.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device would: the launcher opens Main, a user taps Agree, the system runs
 * the activities Main asks for and grants the permissions, and the main activity opens. Each
 * screen on the way is written to target/screens/. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Numbers the saved screens in capture order, so the file names sort in the order the steps
     * ran.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Sends Android log output to the console next to the printed screen paths.
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Idles one second so delayed welcome work has run before the first capture.
        idle(1);
        save(main.getWindow().getDecorView(), "welcome");

        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        save(terms.getWindow().getDecorView(), "terms");
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        WebView notes = main.findViewById(R.id.welcome_wv);
        // Robolectric's WebView loads nothing, so when the notes are shown the test calls
        // onPageFinished itself with the URL that was requested.
        if (notes.getVisibility() != View.GONE || shadowOf(notes).getLastLoadedUrl() != null) {
            shadowOf(notes).getWebViewClient().onPageFinished(notes, shadowOf(notes).getLastLoadedUrl());
            save(main.getWindow().getDecorView(), "release-notes");
            main.findViewById(R.id.welcome_btn_close).performClick();
        }

        // The result Main asks for here comes from VersionChecker. The test runs that activity
        // with the same intent and then returns RESULT_OK to Main.
        Intent checker = shadowOf(main).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(VersionChecker.class, checker).setup();
        shadowOf(main).receiveResult(checker, Activity.RESULT_OK, null);
        idle(0);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog object means no new dialog opened after the terms, so there was no
        // permission prompt to answer.
        if (ask != terms) {
            save(ask.getWindow().getDecorView(), "permissions");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            // Permissions are granted before the result is delivered, so Main finds them granted
            // when it handles the result.
            shadowOf(main.getApplication()).grantPermissions(Main.permissions);
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        }

        // The activity Main started last is opened with the same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        DownloadService downloads = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, DownloadService.class), downloads.onBind(null));
        TubeMate tubeMate = Robolectric.buildActivity(TubeMate.class, next).setup().get();
        idle(1);
        save(tubeMate.getWindow().getDecorView(), "main");
        // Prints whether TubeMate finished itself during start-up, which the test does not assert.
        System.out.println("main activity: " + (tubeMate.isFinishing() ? "finishing" : "open"));
    }

    private static void idle(int seconds) {
        // idleFor moves the looper clock forward and runs every task that falls due. idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void save(View v, String name) throws Exception {
        // For example, the third capture named "release-notes" is written as 03-release-notes.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        // The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // for a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
