/*
 * Tests the in-app player on a fresh TubeMate per test, reading MediaPlayerManager's playlist and
 * currentIndex to check what plays and in what order. Media are empty files or localhost URLs
 * registered with ShadowMediaPlayer as 10 s long, so playback runs in looper time: idle(10000)
 * plays one to its end. Found videos go through the format dialog via DownloadsTest's helpers and
 * need surfaceCreated before they show. The long-press seek runs on a real thread, so waitReally
 * sleeps instead of advancing the clock.
 */
package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.valrolin.util.Preferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.VideoInfo;
import zendenia.tubemate.v2.player.MediaPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own activity and
     * player.
     */
    ActivityController<TubeMate> activity = Robolectric.buildActivity(TubeMate.class).setup();
    TubeMate tubeMate = activity.get();
    MediaPlayerManager player = tubeMate.videoPlayer.player;

    static void idle(long ms) {
        // Advances the main looper's clock, firing completions and timers due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A downloaded file of 10 s that the MediaPlayer plays. */
    static DownloadItem download(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        file.createNewFile();
        // Duration 10000 ms and preparation delay 0; the file stays empty because the shadow
        // player uses only this registered info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return new DownloadItem(file.getPath());
    }

    void play(DownloadItem item) {
        // 1001 is the action these tests use to play an item; a null view is accepted.
        tubeMate.onItemAction(null, 1001, item);
        idle(100);
    }

    void click(int id) {
        tubeMate.findViewById(id).performClick();
        idle(100);
    }

    String playing() {
        PlaylistEntry entry = player.playlist.get(player.currentIndex);
        // Downloads are named by fileName and found videos by their videoId.
        return entry.item != null ? entry.item.fileName : entry.source.videoId;
    }

    List<String> order() {
        List<String> names = new ArrayList<String>();
        for (PlaylistEntry entry : player.playlist) {
            names.add(entry.item != null ? entry.item.fileName : entry.source.videoId);
        }
        return names;
    }

    /** Lets time pass for a thread of the player's, running what it hands to the main thread. */
    static void waitReally(long ms) throws InterruptedException {
        // Real sleeps in 100 ms steps, with the main looper idled after each, so what the player's
        // thread posts gets run.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the system does when a volume changes. */
    void volumeChanged() {
        // Notifying the system settings URI lets any observer of it pick up the volume set just
        // before.
        tubeMate.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(100);
    }

    int state() {
        return player.getPlaybackState().getState();
    }

    @Test
    public void aDownloadPlaysWithItsControls() throws Exception {
        DownloadItem a = download("a.mp3"), b = download("b.mp3");
        play(a);
        assertTrue(player.isPlaying());
        assertEquals("a.mp3", ((TextView) tubeMate.findViewById(R.id.player_title)).getText().toString());
        // A duration of 10000 ms shows as "0:10".
        assertEquals("0:10", ((TextView) tubeMate.findViewById(R.id.player_duration)).getText().toString());

        // the first-run guide over next goes at a touch, for good
        ArrayList<View> tips = new ArrayList<View>();
        tubeMate.getWindow().getDecorView().findViewsWithText(tips, tubeMate.getString(R.string.guide_player_ff), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, tips.size());
        // A single touch down on next dismisses the tip and stores l.guide.media, so it is not
        // shown again.
        tubeMate.findViewById(R.id.player_next).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Preferences.getInstance().getBoolean("l.guide.media", false));

        play(b);
        assertEquals("b.mp3", playing());
        click(R.id.player_prev);
        assertEquals("a.mp3", playing());
        // Right after switching, prev goes to the previous item; after 4 s of playback it restarts
        // the current one, leaving the position under 1000 ms.
        idle(4000);
        click(R.id.player_prev);
        assertEquals("a.mp3", playing());
        assertTrue(player.getCurrentPosition() < 1000);

        click(R.id.player_play);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // held down, next seeks on by 2 s each half second until let go
        View next = tubeMate.findViewById(R.id.player_next);
        next.performLongClick();
        waitReally(1200);
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The 600 ms after release lets the last step land; the unchanged position 600 ms later
        // shows seeking stopped.
        waitReally(600);
        int position = player.getCurrentPosition();
        assertTrue(position >= 2000);
        waitReally(600);
        assertEquals(position, player.getCurrentPosition());
        click(R.id.player_play);
        click(R.id.player_next);
        assertEquals("b.mp3", playing());
        idle(10000);
        // b is last in the list, so once it ends nothing plays and the state is STATE_NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        AudioManager audio = (AudioManager) tubeMate.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        volumeChanged();
        // Mute takes the music stream from 7 to 0 and a second press restores 7, with the system's
        // notice sent before each press.
        click(R.id.player_mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeChanged();
        click(R.id.player_mute);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void repeatGoesOffAllOneAndIsKept() throws Exception {
        play(download("a.mp3"));
        play(download("b.mp3"));
        // Repeat cycles off, all, one, off: at 1, b ending wraps to a; the second press repeats a
        // itself; at 0, a ends into b, and b ends with nothing playing.
        click(R.id.player_repeat);
        assertEquals(1, Preferences.getInstance().getInt("l.p.rep", 0));
        idle(10000);
        assertEquals("a.mp3", playing());
        click(R.id.player_repeat);
        idle(10000);
        assertEquals("a.mp3", playing());
        assertTrue(player.isPlaying());
        click(R.id.player_repeat);
        assertEquals(0, Preferences.getInstance().getInt("l.p.rep", 1));
        idle(10000);
        assertEquals("b.mp3", playing());
        idle(10000);
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    @Test
    public void itemsGoRightAfterTheCurrentOneAndShuffleKeepsThem() throws Exception {
        DownloadItem a = download("a.mp3"), b = download("b.mp3"), c = download("c.mp3"), d = download("d.mp3");
        play(a);
        play(c);
        click(R.id.player_prev);
        play(b);
        // A new item goes right after the current one: c after a, then after going back to a, b
        // after a and d after b, giving a, b, d, c.
        play(d);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "d.mp3", "c.mp3"), order());
        // Playing an item already listed moves to it without adding a second entry.
        play(c);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "d.mp3", "c.mp3"), order());

        // Shuffling keeps the current item and the same set; turning it off restores the earlier
        // order.
        click(R.id.player_shuffle);
        assertEquals("c.mp3", playing());
        assertEquals(new HashSet<String>(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3")), new HashSet<String>(order()));
        click(R.id.player_shuffle);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "d.mp3", "c.mp3"), order());
        assertEquals("c.mp3", playing());

        // a file that can't be opened is tried once more, then the next one plays
        click(R.id.player_prev);
        // The broken file was never created or registered, so it fails; after one more try the
        // player moves on to c, the entry after it.
        play(new DownloadItem(new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp3").getPath()));
        idle(500);
        assertEquals("c.mp3", playing());
        assertTrue(player.isPlaying());
    }

    static VideoInfo video(String id) {
        VideoInfo vi = new VideoInfo(0, id);
        String url = "http://localhost/" + id + ".mp4";
        vi.addFormat(18, "MP4", null).setUrls(new ArrayList<String>(Arrays.asList(url)));
        // Registering the URL means the shadow player never goes to the network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return vi;
    }

    /** What the system does once the player's surface is there. */
    public static void surfaceCreated(TubeMate tubeMate) {
        SurfaceView surface = tubeMate.findViewById(R.id.main_videoview_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied, so a callback may change the holder's list while it is walked.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle(100);
    }

    /** A found video, played from its format dialog with Play. */
    void playFound(String id) {
        tubeMate.downloadVideo(video(id));
        DownloadsTest.pick(DownloadsTest.dialog().getListView(), 0);
        // The neutral button of the confirm dialog is Play.
        DownloadsTest.click(DownloadsTest.dialog(), DialogInterface.BUTTON_NEUTRAL);
        idle(100);
    }

    @Test
    public void foundVideosShowOverEverythingUntilBackOrTheListButton() throws Exception {
        playFound("v1");
        surfaceCreated(tubeMate);
        assertEquals("v1", playing());
        assertTrue(tubeMate.videoPlayer.isPlayerVisible());
        assertFalse(tubeMate.getSupportActionBar().isShowing());
        // A found video plays full screen: the action bar is hidden and the orientation is
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tubeMate.getRequestedOrientation());
        click(R.id.player_screen_lock);
        assertFalse(Preferences.getInstance().getBoolean("l.pld", true));

        playFound("v2");
        playFound("v3");
        playFound("A");
        playFound("v1");
        // Found videos are added at the end, and playing v1 again moves its single entry to last:
        // v2, v3, A, v1.
        assertEquals(Arrays.asList("v2", "v3", "A", "v1"), order());
        assertEquals("v1", playing());

        // The list button hides the player and shows the playlist under the now_playing title.
        click(R.id.player_list);
        assertFalse(tubeMate.videoPlayer.isPlayerVisible());
        assertEquals(tubeMate.getString(R.string.now_playing),
                ((TextView) tubeMate.findViewById(R.id.playlist_title)).getText().toString());

        tubeMate.onItemAction(null, 1001, download("clip.mp4"));
        idle(100);
        surfaceCreated(tubeMate);
        assertEquals("clip.mp4", playing());
        tubeMate.onBackPressed();
        idle(100);
        assertFalse(tubeMate.videoPlayer.isPlayerVisible());
        // Back hides the player and stops playback, leaving STATE_NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // the app closes before a tapped item starts
        tubeMate.onItemAction(null, 1001, download("late.mp4"));
        // The activity is destroyed before the looper runs the posted start; the idle then runs
        // it, and the test only needs that nothing throws.
        activity.pause().stop().destroy();
        idle(100);
    }
}
