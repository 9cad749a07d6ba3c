package zendenia.tubemate.beta;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LocaleHelper;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.v2.bookmarks.ActionListener;
import zendenia.tubemate.v2.bookmarks.BaseFragment;
import zendenia.tubemate.v2.bookmarks.ListenerProvider;
import zendenia.tubemate.v2.bookmarks.PlaylistFragment;
import zendenia.tubemate.v2.player.MediaPlayerManager;
import zendenia.tubemate.v2.player.PlayerController;
import zendenia.tubemate.v2.player.VideoPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: the browser, and the screens the action bar's menu moves between. It is the
 * ActionListener of every screen.
 */
public class TubeMate extends AppCompatActivity implements ListenerProvider, ActionListener, View.OnTouchListener,
        VideoPlayerView.PlayerCallback {
    private final SparseArray<Fragment> screens = new SparseArray<Fragment>();
    private Fragment currentScreen;
    VideoPlayerView videoPlayer;
    private MediaPlayerManager player;

    /** Plays a playlist from index (the first entry for -1) in a player mode: 0 sound only, 1 video. */
    public interface PlayerCallback {
        void playFromList(Playlist playlist, int index, int mode);
    }

    /**
     * The playlists screen's listener: an activity can't implement an interface declared inside
     * it, so this hands that screen's calls on to the activity.
     */
    private class PlaylistListener implements ActionListener, PlayerCallback {
        @Override
        public void onFragmentAttached(Fragment fragment) {
            TubeMate.this.onFragmentAttached(fragment);
        }

        @Override
        public void onFragmentAction(Fragment fragment, int action, Bundle params) {
            TubeMate.this.onFragmentAction(fragment, action, params);
        }

        @Override
        public void onItemAction(Fragment fragment, int action, DownloadItem item) {
            TubeMate.this.onItemAction(fragment, action, item);
        }

        @Override
        public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
            TubeMate.this.onItemsAction(fragment, action, items);
        }

        @Override
        public void playFromList(Playlist playlist, int index, int mode) {
            videoPlayer.startPlayback(playlist, index, mode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        PlayerController.getInstance(this);
        videoPlayer = new VideoPlayerView(this, this, (ViewGroup) findViewById(R.id.video_container),
                (ViewGroup) findViewById(R.id.player_container), (ViewGroup) findViewById(R.id.player_fallback));
        videoPlayer.attachPlayer(player = new MediaPlayerManager());
    }

    @Override
    protected void onPause() {
        videoPlayer.suspendPlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.startPlayer();
    }

    @Override
    protected void onDestroy() {
        videoPlayer.release();
        player.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoPlayer.applyConfiguration(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screens, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** A screen's fragment by its menu id, made on first use; null for the browser or an unknown id. */
    public Fragment getScreen(int id) {
        Fragment screen = screens.get(id);
        if (screen == null) {
            switch (id) {
                case R.id.screen_playlists:
                    screens.put(id, screen = new PlaylistFragment.Builder().build());
                    break;
                default:
                    return null;
            }
        }
        return screen;
    }

    /** Shows the browser or one of the screens, by its menu id; false for an unknown id. */
    public boolean showScreen(int id) {
        Fragment screen = getScreen(id);
        if (screen == null && id != R.id.screen_browser) return false;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentScreen != null) ft.hide(currentScreen);
        if (screen != null) {
            if (screen.isAdded()) ft.show(screen);
            else ft.add(R.id.main_content, screen);
        }
        ft.commitNow();
        currentScreen = screen;
        findViewById(R.id.main_browser).setVisibility(screen == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_content).setVisibility(screen == null ? View.GONE : View.VISIBLE);
        return true;
    }

    /** Back stops a video shown over everything, then goes to the screen, then from a screen to the browser. */
    @Override
    public void onBackPressed() {
        if (videoPlayer.isPlayerVisible()) {
            videoPlayer.stopPlayer();
            return;
        }
        if (currentScreen instanceof BaseFragment && ((BaseFragment) currentScreen).handleBackPress()) return;
        if (currentScreen != null) showScreen(R.id.screen_browser);
        else super.onBackPressed();
    }

    @Override
    public ActionListener provideListener(Fragment fragment) {
        return fragment instanceof PlaylistFragment ? new PlaylistListener() : this;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentAction(Fragment fragment, int action, Bundle params) {
        switch (action) {
            default:
                break;
        }
    }

    @Override
    public void onItemAction(Fragment fragment, int action, DownloadItem item) {
        switch (action) {
            case 1001:
                videoPlayer.playItem(DownloadItem.isAudio(item.getExtension()) ? 0 : 1, item);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemsAction(Fragment fragment, int action, List<DownloadItem> items) {
        switch (action) {
            case 1008: {
                List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
                for (DownloadItem item : items) {
                    entries.add(new PlaylistEntry(item));
                }
                PlayerController.getInstance().showPlaylistDialog(this, -1, entries, false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /** The player's list button: the playlists screen with the playing list open. */
    @Override
    public void showPlaylist(String name) {
        videoPlayer.hideVideo();
        showScreen(R.id.screen_playlists);
        ((PlaylistFragment) getScreen(R.id.screen_playlists)).openPlaylistById(name);
    }

    @Override
    public boolean keepNavigationBar() {
        return false;
    }

    @Override
    public void onVideoShown() {
        getSupportActionBar().hide();
    }

    @Override
    public void onVideoHidden() {
        getSupportActionBar().show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppConfig.locale));
    }
}
