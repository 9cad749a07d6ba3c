package zendenia.tubemate.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrolin.util.Preferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.v2.player.MediaPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    TubeMate tubeMate;
    MediaPlayerManager player;

    @Before
    public void setUp() {
        tubeMate = Robolectric.buildActivity(TubeMate.class).setup().get();
        player = tubeMate.videoPlayer.player;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A downloaded file of 10 s that the MediaPlayer can play. */
    static DownloadItem download(String name) throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return new DownloadItem(file.getPath());
    }

    View view(int id) {
        return tubeMate.findViewById(id);
    }

    String playing() {
        return ((DownloadItem) player.playlist.get(player.currentIndex).item).fileName;
    }

    @Test
    public void aDownloadPlaysWithItsControls() throws Exception {
        DownloadItem a = download("a.mp3"), b = download("b.mp3");
        tubeMate.onItemAction(null, 1001, a);
        idle(100);
        assertTrue(player.isPlaying());
        assertEquals("a.mp3", ((TextView) view(R.id.player_title)).getText().toString());
        assertNotNull(view(R.id.player_play));

        tubeMate.onItemAction(null, 1001, b);
        idle(100);
        assertEquals("b.mp3", playing());
        assertEquals(2, player.playlist.size());

        view(R.id.player_prev).performClick();
        idle(4000);
        assertEquals("a.mp3", playing());
        view(R.id.player_prev).performClick();
        idle(100);
        assertEquals("a.mp3", playing());
        assertTrue(player.getCurrentPosition() < 1000);

        view(R.id.player_play).performClick();
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, player.getPlaybackState().getState());
        view(R.id.player_play).performClick();
        view(R.id.player_next).performClick();
        idle(100);
        assertEquals("b.mp3", playing());
        idle(11000);
        assertEquals(PlaybackStateCompat.STATE_NONE, player.getPlaybackState().getState());
    }
}
