package zendenia.tubemate.v2.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valrolin.util.Preferences;

import zendenia.tubemate.beta.DownloadsTest;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.beta.TubeMate;
import zendenia.tubemate.core.VideoInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
    DownloadController controller;
    final ArrayList<DownloadJob> ready = new ArrayList<DownloadJob>();
    final DownloadController.JobCallback callback = new DownloadController.JobCallback() {
        @Override
        public void onJobReady(DownloadJob job) {
            ready.add(job);
        }
    };

    @Before
    public void setUp() throws Exception {
        String folder = Files.createTempDirectory("dl").toString();
        Preferences.getInstance().put("pref_folder", folder).put("pref_folder_audio", folder).commit();
        controller = new DownloadController(Robolectric.buildActivity(TubeMate.class).setup().get());
    }

    static DownloadJob job(int code, String annotation, long size) {
        VideoInfo video = new VideoInfo(1, "v");
        video.addFormat(code % 100000, "360p", annotation, false, size);
        return new DownloadJob(new ArrayList<VideoInfo>(Arrays.asList(video)), code);
    }

    static String answer(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
        DownloadsTest.click(dialog, which);
        return title;
    }

    @Test
    public void checksAskInTurnThenHandTheJobOn() {
        assertTrue(controller.start(job(100140, null, 0), callback));
        assertFalse(controller.start(job(18, null, 0), callback));
        assertEquals("Notice", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("WARNING", answer(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100140, ready.get(0).formatCode);
        assertTrue(Preferences.getInstance().getBoolean("pref_mc_mp3_shine", false));

        assertTrue(controller.start(job(134, "* 720p", 0), callback));
        assertEquals("WARNING", answer(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(134, ready.get(1).formatCode);
    }

    @Test
    public void noSpaceOrNoToTheCapacityWarningDropsTheJob() {
        assertTrue(controller.start(job(18, null, 1L << 40), callback));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Not enough free space."));

        assertTrue(controller.start(job(100018, null, 0), callback));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.start(job(18, null, 0), callback));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, ready.get(0).formatCode);
        assertEquals(1, ready.size());
    }
}
