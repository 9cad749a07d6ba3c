/*
 * Builds and drives an on-screen media player: a full-screen video surface and a control panel
 * with a seek bar, transport buttons, title, album art and volume slider, which it shows, hides
 * and styles for audio or video playback. User input reaches the attached MediaPlayerManager
 * through the click, long-click, touch and seek-bar listeners. The manager's playback-state and
 * progress callbacks come back through runnables posted on one Handler, and those runnables update
 * the views. attachPlayer must run before any playback call, and release detaches everything so
 * that later callbacks and clicks return early. Controls hide themselves 4 seconds after
 * scheduleHide, and the repeat mode, orientation lock and one-time tooltip state are kept in
 * Preferences.
 */
package zendenia.tubemate.v2.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import com.valrolin.util.DisplayUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import com.valrolin.util.TimeFormatter;
import com.valrolin.ui.VerticalSeekBar;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.VideoInfo;

import java.util.ArrayList;

/**
 * Registers itself on its own buttons and views as click, long-click and touch listener, and on
 * the player as both playback listener and playerListener, so every user action and player event
 * arrives through the methods below.
 */
public class VideoPlayerView implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
        MediaPlayerManager.PlaybackListener, PlayerListener {
    /**
     * Set only by attachPlayer and cleared by release. playItem, playList, startPlayback and
     * pausePlayer use it without a null check, so attachPlayer must come first.
     */
    public MediaPlayerManager player;

    /**
     * Holder of the video surface. surfaceCallback is added to it when the player has no surface
     * yet.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Inflated from main_videoview and added to videoContainer. setFullscreenMode stretches it to
     * MATCH_PARENT when video mode first opens.
     */
    private RelativeLayout videoLayout;

    private ImageView pauseOverlay;
    private View loadingBar;

    /**
     * The control panel. It is added to playerContainer and removed from playerContainer or
     * fallbackContainer as controls show and hide, and it must have at most one parent at a time.
     */
    private View playerView;
    public ViewGroup videoContainer;
    public ViewGroup playerContainer;
    private ViewGroup fallbackContainer;

    private View contentLayout;
    private View controlLayout;
    private LinearLayout buttonLayer;
    private SeekBar progressBar;
    private ImageView playButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView listButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private View headerLayout;
    private TextView titleView;
    /**
     * Left padding of the title as inflated, captured once so showControls can restore it.
     */
    private int titlePaddingLeft;
    private TextView descriptionView;
    private ImageView albumArt;
    private TextView durationView;
    private TextView positionView;
    private final RelativeLayout videoArea;
    private ImageView screenLockButton;
    private final ImageView muteButton;
    private Animation showAnimation;
    private Animation hideAnimation;
    private VerticalSeekBar volumeBar;

    /**
     * Created on the thread that builds this view. State callbacks, volume changes and auto-hide
     * are all posted here so that they touch views on that thread.
     */
    private final Handler handler;
    /**
     * The most recent auto-hide task. An older task that still runs compares itself with this
     * field and does nothing.
     */
    private Runnable hideRunnable;
    /**
     * True while the control panel is meant to be visible. hideControls' animation listener reads
     * it to decide whether to detach playerView.
     */
    public boolean controlsShown;
    private final VolumeObserver volumeObserver;

    private boolean shuffle;
    /**
     * Written on the UI thread by onLongClick and onTouch and read by the background seek thread,
     * so the change is seen across threads. While it is true, auto-hide is suppressed.
     */
    private volatile boolean fastSeeking;
    /**
     * Index 0 to 2 into repeatIcons. It is cycled by the repeat button, passed to the player and
     * persisted under l.p.rep.
     */
    private int repeatMode;

    protected final int[] repeatIcons = new int[]{R.drawable.ic_media_repeat_off, R.drawable.ic_media_repeat_all,
            R.drawable.ic_media_repeat_one};

    private SeekListener seekListener = new SeekListener();
    /**
     * The requested orientation recorded before forcing landscape. hideVideo restores it and sets
     * it back to UNSPECIFIED.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * True when the device reports no hardware back key. Only then is navigation-bar padding added
     * and cleared.
     */
    private boolean softNavBar = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    /**
     * Set once by release. Posted runnables, touch handlers and onClick check it, because they may
     * run after the views have been cleared.
     */
    private boolean released = false;
    private final Activity activity;
    private SurfaceCallback surfaceCallback = new SurfaceCallback();
    private boolean screenLocked;
    /**
     * Playlist and index held for the surface callback when startPlayback runs before the video
     * surface exists.
     */
    private Playlist pendingPlaylist;
    private int pendingIndex;
    /**
     * 0 or 1. onMediaStatus passes it to player.skip, so the first failure skips by 0 (same item)
     * and the next by 1.
     */
    private int retryCount;
    /**
     * Loaded from l.guide.media. Once it is true, the fast-forward tooltip is not created again.
     */
    private boolean guideShown;
    private TourGuide guideOverlay;
    private PlayerCallback callback;

    /**
     * Host hooks. showPlaylist gets the current playlist title, keepNavigationBar decides whether
     * auto-hide also hides the navigation bar, and onVideoShown and onVideoHidden bracket video
     * mode.
     */
    public interface PlayerCallback {
        void showPlaylist(String name);

        boolean keepNavigationBar();

        void onVideoShown();

        void onVideoHidden();
    }

    /**
     * Inflates the video layout into videoContainer (kept GONE) and the control panel (kept
     * detached), finds every control and wires listeners. It also restores the repeat mode and
     * tooltip state from Preferences and starts observing system volume changes.
     */
    @SuppressLint("InlinedApi")
    public VideoPlayerView(Activity activity, PlayerCallback callback, ViewGroup videoContainer,
            ViewGroup playerContainer, ViewGroup fallbackContainer) {
        this.activity = activity;
        this.callback = callback;
        this.handler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(activity);

        this.videoContainer = videoContainer;
        this.playerContainer = playerContainer;
        this.fallbackContainer = fallbackContainer;

        // Inflated without a parent and then added explicitly, so it belongs to videoContainer.
        // The container stays GONE until setFullscreenMode(1).
        videoLayout = (RelativeLayout) inflater.inflate(R.layout.main_videoview, null);
        this.videoContainer.addView(videoLayout);
        this.videoContainer.setVisibility(View.GONE);

        surfaceView = (SurfaceView) videoLayout.findViewById(R.id.main_videoview_surface);
        loadingBar = videoLayout.findViewById(R.id.video_view_progress_bar);
        pauseOverlay = (ImageView) videoLayout.findViewById(R.id.video_view_pause);
        surfaceHolder = surfaceView.getHolder();

        playerView = inflater.inflate(R.layout.main_player, null);

        contentLayout = playerView.findViewById(R.id.player_layout);
        controlLayout = playerView.findViewById(R.id.player_control_layout);

        progressBar = (SeekBar) playerView.findViewById(R.id.player_seekbar);
        progressBar.setOnSeekBarChangeListener(seekListener);

        buttonLayer = (LinearLayout) playerView.findViewById(R.id.player_button_layer);
        playButton = (ImageView) playerView.findViewById(R.id.player_play);
        nextButton = (ImageView) playerView.findViewById(R.id.player_next);
        prevButton = (ImageView) playerView.findViewById(R.id.player_prev);
        listButton = (ImageView) playerView.findViewById(R.id.player_list);
        repeatButton = (ImageView) playerView.findViewById(R.id.player_repeat);
        shuffleButton = (ImageView) playerView.findViewById(R.id.player_shuffle);
        headerLayout = playerView.findViewById(R.id.player_header_layout);
        titleView = (TextView) playerView.findViewById(R.id.player_title);
        titlePaddingLeft = titleView.getPaddingLeft();
        descriptionView = (TextView) playerView.findViewById(R.id.player_description);
        albumArt = (ImageView) playerView.findViewById(R.id.main_player_albumart);
        durationView = (TextView) playerView.findViewById(R.id.player_duration);
        positionView = (TextView) playerView.findViewById(R.id.player_position);
        videoArea = (RelativeLayout) playerView.findViewById(R.id.player_videoarea_layout);
        screenLockButton = (ImageView) playerView.findViewById(R.id.player_screen_lock);
        muteButton = (ImageView) playerView.findViewById(R.id.player_mute);
        muteButton.setOnClickListener(this);
        volumeBar = (VerticalSeekBar) playerView.findViewById(R.id.player_volume);
        volumeBar.setOnSeekBarChangeListener(seekListener);

        // Must come after muteButton is found, because the VolumeObserver constructor sets the
        // mute icon. It registers for volume changes at once, and release unregisters it.
        volumeObserver = new VolumeObserver();
        volumeObserver.register();

        // playerView itself is in the list, so a tap on an empty part of the panel reaches onClick
        // and falls through to the default case.
        for (View view : new View[] { playButton, nextButton, prevButton, repeatButton, shuffleButton, listButton,
                titleView, pauseOverlay, screenLockButton, playerView }) {
            view.setOnClickListener(this);
        }

        nextButton.setOnLongClickListener(this);
        prevButton.setOnLongClickListener(this);
        nextButton.setOnTouchListener(this);
        prevButton.setOnTouchListener(this);
        // Title touches go to the activity, which is cast and so must implement
        // View.OnTouchListener, or the constructor throws ClassCastException.
        titleView.setOnTouchListener((View.OnTouchListener) activity);

        // The stored value indexes repeatIcons directly, so it must be 0, 1 or 2. With no stored
        // value it starts at 0 (off icon).
        repeatMode = Preferences.getInstance().getInt("l.p.rep", 0);
        repeatButton.setImageResource(repeatIcons[repeatMode]);

        // Shared by the video container and the video area. A press with no panel attached brings
        // the controls up. A press while they are attached posts an immediate hide. Returning true
        // consumes the whole gesture.
        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!released && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (VideoPlayerView.this.playerContainer.getChildCount() == 0) {
                        showPlayer();
                    } else {
                        scheduleHide(0);
                    }
                }
                return true;
            }
        };

        this.videoContainer.setOnTouchListener(touchListener);
        videoArea.setOnTouchListener(touchListener);

        guideShown = Preferences.getInstance().getBoolean("l.guide.media", false);
    }

    /**
     * Sets immersive full-screen flags and, if the panel is not attached, attaches it, marks
     * controls shown, arms the 4-second hide and refreshes the volume slider once layout has run.
     */
    private void showPlayer() {
        videoContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (playerContainer.getChildCount() == 0) {
            try {
                playerContainer.addView(playerView);
                controlsShown = true;

                scheduleHide(4000);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        volumeBar.setProgress(volumeObserver.getVolumePercent());
                    }
                });
            } catch (Exception e) {
                // If attaching fails, playerView is pulled out of both containers and
                // controlsShown is cleared, so the next call starts from a detached panel.
                playerContainer.removeView(playerView);
                fallbackContainer.removeView(playerView);
                controlsShown = false;
            }
        }
    }

    /**
     * Detaches this view from the player and from the surface, unregisters the volume observer and
     * clears view references. Afterwards released blocks the posted runnables and handlers, and
     * any direct call that needs a view cleared here will throw.
     */
    public void release() {
        released = true;
        // Clearing it ends any running fast-seek thread at its next check.
        fastSeeking = false;
        surfaceView = null;
        videoLayout = null;
        videoContainer = null;
        loadingBar = null;
        pauseOverlay = null;
        screenLockButton = null;
        volumeObserver.unregister();

        fallbackContainer = null;
        playerContainer = null;
        playerView = null;

        progressBar = null;
        buttonLayer = null;
        playButton = null;
        prevButton = null;
        nextButton = null;
        listButton = null;
        titleView = null;
        durationView = null;
        positionView = null;

        // Removes this from the player's listeners and drops the surface callback, so the player
        // stops calling back into the released view.
        if (player != null) {
            player.removeListener(this);
            player.playerListener = null;
            if (player.surfaceHolder != null) {
                player.surfaceHolder.removeCallback(surfaceCallback);
                player.surfaceHolder = null;
            }
            player = null;
        }

        controlsShown = false;
        surfaceCallback = null;
    }

    /**
     * Removes the tooltip and persists the flag, so the guide is never built again, even after a
     * restart.
     */
    private void dismissGuide() {
        guideOverlay.cleanUp();
        guideOverlay = null;
        guideShown = true;
        Preferences.getInstance().edit().putBoolean("l.guide.media", true).commit();
    }

    /**
     * When the current playlist has the same group, the item is found in it or inserted just after
     * the current entry. For example, with currentIndex 4 and the item absent, it goes in at 5 and
     * plays from 5. Otherwise a new single-entry playlist of that group is played from 0.
     */
    public void playItem(int playGroup, DownloadItem item) {
        int index = 0;
        PlaylistEntry entry = new PlaylistEntry(item);

        Playlist playlist = null;
        if (player.playlist.type == playGroup) {
            playlist = player.playlist;
            index = playlist.indexOf(entry);
            if (index == -1) {
                index = player.currentIndex + 1;
                player.playlist.insertEntry(index, entry);
            }
        } else {
            playlist = new Playlist(null, playGroup);
            playlist.addEntry(new PlaylistEntry(item));
        }

        startPlayback(playlist, index, -1);
    }

    /**
     * Each item is passed to AnalyticsTracker before anything plays.
     */
    public void playList(int playGroup, ArrayList<VideoInfo> items, int quality) {
        for (VideoInfo item : items) {
            AnalyticsTracker.getCurrent().trackVirtualSpend(item, quality, false, null, activity);
        }
        int index = 0;
        Playlist playlist = null;
        if (player.playlist.type == playGroup) {
            playlist = player.playlist;

            // Inserts the items in order right after the current entry. With currentIndex 2 and
            // two new items A and B, A goes to 3 and B to 4, and playback starts at A's index 3.
            // When removeEntry reports true, position is first decremented before the usual
            // increment.
            int position = player.currentIndex;
            for (VideoInfo item : items) {
                if (playlist.removeEntry(new PlaylistEntry(item, quality))) {
                    position--;
                }
                position++;
                playlist.insertEntry(position, new PlaylistEntry(item, quality));
            }
            index = playlist.indexOf(new PlaylistEntry(items.get(0), quality));
        } else {
            playlist = new Playlist(null, playGroup);
            for (VideoInfo item : items) {
                playlist.addEntry(new PlaylistEntry(item, quality));
            }
        }

        startPlayback(playlist, index, -1);
    }

    /**
     * mode is the start mode. -1 means use the playlist type. 0 opens audio-only with the video area
     * gone; any other value goes to the video layout. The work is posted so it runs after the
     * current event, and it checks released because release may happen before it runs.
     */
    public void startPlayback(final Playlist playlist, final int index, final int mode) {
        // The fast-forward tooltip appears only while it has never been dismissed and the current
        // playlist's type is 0, and it is anchored to the next button. A click on its overlay
        // dismisses it permanently.
        if (guideShown == false && player.playlist.type == 0) {
            guideOverlay = new TourGuide(activity).with(TourGuide.Technique.CLICK).setToolTip(
                    new ToolTip().setBackgroundColor(activity.getResources().getColor(android.R.color.holo_red_light))
                            .setDescription(activity.getString(R.string.guide_player_ff)).setGravity(Gravity.TOP | Gravity.LEFT))
                    .setOverlay(new Overlay().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (guideOverlay != null) {
                                dismissGuide();
                            }
                        }
                    })).playOn(nextButton);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after release or before a player is attached, so in either case
                // it returns without touching views.
                if (released || player == null) {
                    return;
                }
                // The orientation lock defaults to on. When it is off, only the button icon
                // changes here, and the orientation is left as is.
                screenLocked = Preferences.getInstance().getBoolean("l.pld", true);
                if (screenLocked == false) {
                    screenLockButton.setImageResource(R.drawable.ic_screen_rotate);
                }

                // With mode -1 the playlist type decides. For example, a playlist of type 1 opened
                // with mode -1 starts in video mode.
                int start = mode == -1 ? playlist.type : mode;

                // Audio start: the player opens immediately and the video area is hidden, with no
                // surface needed.
                if (start == 0) {
                    player.open(playlist, index, start);
                    videoArea.setVisibility(View.GONE);
                } else {
                    setFullscreenMode(start);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        videoContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    // Only devices without a hardware back key get the navigation-bar padding.
                    if (softNavBar) {
                        applyFullscreenPadding();
                    }
                    videoArea.setVisibility(View.VISIBLE);

                    // The current requested orientation is saved first, so hideVideo can restore
                    // it when video mode ends.
                    if (screenLocked) {
                        savedOrientation = VideoPlayerView.this.activity.getRequestedOrientation();
                        VideoPlayerView.this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                    retryCount = 0;
                    // With no surface yet, the request is parked in pendingPlaylist and
                    // pendingIndex, and SurfaceCallback opens it in mode 1 once the surface is
                    // created or changed.
                    if (player.surfaceHolder == null) {
                        pendingPlaylist = playlist;
                        pendingIndex = index;
                        surfaceHolder.addCallback(surfaceCallback);
                        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    } else {
                        player.open(playlist, index, start);
                    }
                }
            }
        });
    }

    /**
     * Makes the navigation bar translucent and pads the content by the action_bar_size dimension:
     * on the right edge while screenLocked is true, otherwise on the bottom edge.
     */
    private void applyFullscreenPadding() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        int navBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        if (screenLocked) {
            contentLayout.setPadding(0, 0, navBarHeight, 0);
        } else {
            contentLayout.setPadding(0, 0, 0, navBarHeight);
        }
    }

    /**
     * Undoes applyFullscreenPadding by clearing the translucent flag and zeroing all padding.
     */
    private void clearFullscreenPadding() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        contentLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Cancels the previous auto-hide task and posts a new one. A timeout of 0 still runs after the
     * current event, not inline.
     */
    private void scheduleHide(long timeout) {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if this is still the latest task, the view is not released and no fast
                // seek is running. A hide that fires during a long press on next or prev is
                // skipped.
                if (!released && hideRunnable == this && !fastSeeking) {
                    playerContainer.removeView(playerView);
                    controlsShown = false;
                    int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    // Navigation-bar hiding is added only when the host does not ask to keep the
                    // bar.
                    if (!VideoPlayerView.this.callback.keepNavigationBar()) {
                        flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    videoContainer.setSystemUiVisibility(flag);
                }
            }
        };
        handler.postDelayed(hideRunnable, timeout);
    }

    /**
     * Keeps the screen on and re-arms the 4-second hide only while video is visible, then plays
     * and switches the play icon to pause and hides the pause overlay.
     */
    private void resumePlayback() {
        if (player != null) {
            if (isPlayerVisible()) {
                DisplayUtils.setKeepScreenOn(activity, true);
                scheduleHide(4000);
            }
            player.play();
            playButton.setImageResource(R.drawable.ic_media_pause);
            pauseOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses only a prepared player, so a pause request during loading has no effect. player must
     * not be null.
     */
    public void pausePlayer() {
        if (player.isPrepared()) {
            player.pause();
        }
    }

    /**
     * Like pausePlayer, but it calls suspend and tolerates a null player.
     */
    public void suspendPlayer() {
        if (player != null && player.isPrepared()) {
            player.suspend();
        }
    }

    public void startPlayer() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Only in video mode: stops playback, then pauses if the player still reports prepared.
     */
    public void stopPlayer() {
        if (isPlayerVisible()) {
            player.stopPlayback();
            pausePlayer();
        }
    }

    /**
     * Re-applies immersive flags and reattaches the panel, only while video is visible.
     */
    public void refreshPlayer() {
        if (isPlayerVisible()) {
            showPlayer();
        }
    }

    /**
     * Video mode is defined by videoContainer being VISIBLE. setFullscreenMode(1) sets it, and
     * hideVideo clears it.
     */
    public boolean isPlayerVisible() {
        return videoContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Clicks after release or before attachPlayer are ignored.
        if (released || player == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.player_play:
        case R.id.video_view_pause:
            if (player.isPlaying()) {
                pausePlayer();
            } else {
                resumePlayback();
            }
            break;
        case R.id.player_prev:
            pauseOverlay.setVisibility(View.GONE);
            // Positions are in milliseconds. Past 3 seconds, prev restarts the current item. A
            // negative position resumes playback instead. Otherwise it goes to the previous entry.
            if (player.getCurrentPosition() > 3000) {
                player.seekTo(0);
            } else if (player.getCurrentPosition() < 0) {
                resumePlayback();
            } else {
                player.skip(-1);
            }
            break;
        case R.id.player_next:
            pauseOverlay.setVisibility(View.GONE);
            player.skip(1);
            break;
        case R.id.player_title:
            if (!isPlayerVisible()) {
                // Only outside video mode, a title tap toggles the controls according to whether
                // the button layer is showing.
                if (buttonLayer.getVisibility() == View.GONE) {
                    showControls();
                } else {
                    hideControls();
                }
            }
            break;
        case R.id.player_repeat:
            // Cycles 0 to 1 to 2 and back to 0, and the same index selects the icon from
            // repeatIcons.
            repeatMode = (repeatMode + 1) % 3;
            if (player != null) {
                player.setRepeatMode(repeatMode);
            }
            repeatButton.setImageResource(repeatIcons[repeatMode]);
            // Any exception from saving is swallowed, so the new mode still applies for this
            // session.
            try {
                Preferences.getInstance().put("l.p.rep", repeatMode).commit();
            } catch (Exception e) {
                // failing to store the repeat mode is not fatal
            }
            break;
        case R.id.player_shuffle:
            shuffle = !shuffle;
            shuffleButton.setImageResource(shuffle ? R.drawable.ic_media_shuffle : R.drawable.ic_media_shuffle_off);
            player.setShuffle(shuffle);
            break;
        case R.id.player_list:
            if (callback != null) {
                callback.showPlaylist(player.playlist.title);
            }
            break;
        // Toggles between a free orientation and forced landscape and persists the choice under
        // l.pld, which startPlayback reads on the next start.
        case R.id.player_screen_lock:
            if (screenLocked) {
                screenLocked = false;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                screenLockButton.setImageResource(R.drawable.ic_screen_rotate);
            } else {
                screenLocked = true;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                screenLockButton.setImageResource(R.drawable.ic_screen_lock_land);
            }
            Preferences.getInstance().put("l.pld", screenLocked).commit();
            break;
        case R.id.player_mute:
            volumeObserver.toggleMute();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // Set for any long-pressed view. Only next and prev start the seek loop, and onTouch
        // clears the flag when next or prev is released.
        fastSeeking = true;
        switch (v.getId()) {
        case R.id.player_next:
        case R.id.player_prev:
            // The loop runs off the UI thread. Each pass seeks by 2 (backward for prev), and while
            // not playing it pushes a progress update to the UI. It sleeps 500 ms and calls run
            // again until fastSeeking is false.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (fastSeeking) {
                        player.fastSeek(v.getId() == R.id.player_prev ? -2 : 2);
                        if (player.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING) {
                            final int duration = player.getDuration() / 1000;
                            // A zero duration would divide by zero below, so the loop ends without
                            // updating the views.
                            if (duration == 0) {
                                return;
                            }
                            final int position = player.getCurrentPosition() / 1000;
                            // Values are in seconds. For example, duration 300 and position 75
                            // give progress 75 * 100 / 300 = 25.
                            final int progress = position * 100 / duration;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onProgressUpdate(null, duration, position, progress, player.getBufferPercentage());
                                }
                            });
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        run();
                    }
                }
            }).start();
            break;
        default:
            break;
        }
        // Returning true consumes the long press, so onClick does not also skip when the button is
        // released.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Any touch on next or prev dismisses the tooltip and persists that it was seen.
        if (guideOverlay != null) {
            dismissGuide();
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
            case R.id.player_prev:
            case R.id.player_next:
                fastSeeking = false;
                break;
            default:
                break;
            }
        }

        // Returning false lets the normal click and long-click handling go on.
        return false;
    }

    /**
     * Must be called before playback. It pushes the current repeat mode to the player and
     * registers this view for both listener roles.
     */
    public void attachPlayer(MediaPlayerManager mediaPlayer) {
        player = mediaPlayer;
        mediaPlayer.setRepeatMode(repeatMode);
        mediaPlayer.addListener(this);
        mediaPlayer.playerListener = this;
    }

    @Override
    public void onMediaStatus(MediaPlayer mp, int status, int newState) {
        // On a zero value, retry the current item once, then move on to the next one
        if (status != 0 && newState != 0) {
            // A status and state that are both non-zero count as success and reset the counter, so
            // a later failure again retries the same item first.
            retryCount = 0;
        } else {
            player.skip(retryCount);
            retryCount = 1;
        }
    }

    @Override
    public void onMediaEvent(MediaPlayer mp, int event, int extra) {

    }

    /**
     * Takes progress and buffering as the seek bar's values and duration and position in the units
     * TimeFormatter.format expects, which are seconds where onLongClick calls it.
     */
    @Override
    public void onProgressUpdate(MediaPlayer mp, int duration, int currentPosition, int progress, int buffering) {
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(buffering);
        durationView.setText(TimeFormatter.format(duration));
        positionView.setText(TimeFormatter.format(currentPosition));
    }

    /**
     * Zeroes both bars and disables seeking until the next PLAYING state re-enables it.
     */
    private void resetProgress() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        progressBar.setEnabled(false);
        positionView.setText(TimeFormatter.format(0));
    }

    @Override
    public void onPositionChanged(MediaPlayer mp, long position) {

    }

    @Override
    public void onPlaybackStateChanged(final MediaPlayer mp, final PlaybackStateCompat state) {
        // Player callbacks are posted to the handler, and the post checks released because release
        // may come first.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.trace();

                if (released) {
                    return;
                }

                MediaMetadataCompat metadata = player.getMetadata();
                switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    // The bar is disabled by resetProgress, and playing re-enables dragging.
                    if (!progressBar.isEnabled()) {
                        progressBar.setEnabled(true);
                    }
                    playButton.setImageResource(R.drawable.ic_media_pause);
                    loadingBar.setVisibility(View.GONE);
                    pauseOverlay.setVisibility(View.GONE);
                    fitVideoToScreen();
                    // If controls are hidden when playback starts, a stream with zero video height
                    // switches to the non-video styling, and one with video just brings the
                    // controls back.
                    if (controlsShown == false) {
                        if (mp.getVideoHeight() == 0) {
                            setFullscreenMode(0);
                        } else {
                            showControls();
                        }
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    DisplayUtils.setKeepScreenOn(activity, false);
                    pauseOverlay.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_media_play);
                    break;
                case PlaybackStateCompat.STATE_NONE:
                    DisplayUtils.setKeepScreenOn(activity, false);
                    playButton.setImageResource(R.drawable.ic_media_play);
                    // Ending playback in video mode leaves video mode. Outside it, only the
                    // progress display is cleared.
                    if (isPlayerVisible()) {
                        if (softNavBar) {
                            clearFullscreenPadding();
                        }
                        hideVideo();
                    } else {
                        resetProgress();
                    }
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    Logger.trace();
                    playButton.setImageResource(R.drawable.ic_media_pause);
                    // While loading, the duration label shows the loading text in parentheses and
                    // the position is blanked.
                    durationView.setText(String.format("(%s...)", activity.getString(R.string.loading)));
                    positionView.setText("");
                    progressBar.setProgress(0);
                    progressBar.setSecondaryProgress(0);
                    loadingBar.setVisibility(View.VISIBLE);
                    pauseOverlay.setVisibility(View.GONE);

                    if (metadata != null) {
                        titleView.setText(metadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
                        titleView.setSelected(true);
                        String artist = metadata.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST);
                        String album = metadata.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM);
                        // Missing parts become empty strings. For example, artist null and album
                        // "Live" show " / Live".
                        descriptionView.setText(String.format("%s / %s", artist != null ? artist : "",
                                album != null ? album : ""));
                        descriptionView.setSelected(true);
                        if (metadata != null) {
                            Bitmap icon = metadata.getBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART);
                            if (icon != null) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    icon = icon.copy(icon.getConfig(), true);
                                }
                                albumArt.setImageBitmap(icon.copy(icon.getConfig(), true));
                            } else {
                                // With no album art, a generic video or audio icon is chosen
                                // according to whether video mode is on.
                                albumArt.setImageResource(isPlayerVisible() ? R.drawable.ic_video_file
                                        : R.drawable.ic_audio_file);
                            }
                        }
                    }
                    break;
                default:
                    playButton.setImageResource(R.drawable.ic_media_play);
                    break;
                }
            }
        });
    }

    /**
     * Called on configuration changes. In video mode on soft-key devices, landscape is treated as
     * locked so the padding moves to the right edge. It then re-fits the video and returns whether
     * fitting ran.
     */
    public boolean applyConfiguration(Configuration newConfig) {
        if (isPlayerVisible() && softNavBar) {
            screenLocked = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            applyFullscreenPadding();
        }
        return fitVideoToScreen();
    }

    /**
     * Resizes the surface to the largest box of the video's aspect ratio that fits the display. It
     * returns true only when a player is playing in video mode.
     */
    public boolean fitVideoToScreen() {
        boolean result = false;

        if (player != null && isPlayerVisible() && player.isPlaying()) {
            float width = player.videoWidth();
            float height = player.videoHeight();
            // With unknown dimensions, 16:9 (640x360) is assumed.
            if (width == 0 || height == 0) {
                width = 640;
                height = 360;
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float aspectRatio = width / height;
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            // For example, a 1920x1080 video on a 2340x1080 display: 2340/1920 = 1.22 is greater
            // than 1080/1080 = 1, so height fills at 1080 and width is 1.778 * 1080 = 1920. On a
            // 1080x2340 display the else branch gives 1080 wide by 607 high.
            if (screenWidth / width > screenHeight / height) {
                layoutParams.width = (int) (aspectRatio * screenHeight);
                layoutParams.height = screenHeight;
            } else {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenWidth / aspectRatio);
            }
            surfaceView.setLayoutParams(layoutParams);
            result = true;
        }
        return result;
    }

    /**
     * Mode 1 gives the video styling; any other value gives the non-video styling. playerView is
     * removed from fallbackContainer before showControls, which adds it to playerContainer,
     * because a view can have only one parent.
     */
    @SuppressWarnings("deprecation")
    public void setFullscreenMode(int mode) {
        if (mode == 1) {
            controlLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_transparent));
            headerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_transparent_grey));
            titleView.setTextColor(activity.getResources().getColor(R.color.text_light));
            callback.onVideoShown();

            surfaceView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
            // Only the first switch into video mode stretches the layout, shows the container and
            // the controls, and arms the 4-second hide. Later calls while visible only restyle.
            if (videoContainer.getVisibility() == View.GONE) {
                pauseOverlay.setVisibility(View.GONE);

                ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                videoLayout.setLayoutParams(layoutParams);

                videoContainer.setVisibility(View.VISIBLE);

                fallbackContainer.removeView(playerView);

                showControls();
                scheduleHide(4000);
            }

            // In video mode the screen is kept on for the whole video, and hideVideo or a pause or
            // stop turns this off.
            DisplayUtils.setKeepScreenOn(activity, true);

        } else {
            descriptionView.setVisibility(View.VISIBLE);
            controlLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            headerLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));

            showControls();
        }
    }

    /**
     * Leaves video mode only if the container is showing: it restores the saved orientation,
     * detaches the panel, hides the surface and notifies the host. Nothing happens after release,
     * when videoContainer is null.
     */
    public void hideVideo() {
        if (videoContainer != null) {
            if (videoContainer.getVisibility() == View.VISIBLE) {
                activity.setRequestedOrientation(savedOrientation);
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                videoContainer.setVisibility(View.GONE);
                playerContainer.removeView(playerView);
                controlsShown = false;
                surfaceView.setVisibility(View.GONE);
                DisplayUtils.setKeepScreenOn(activity, false);
                if (callback != null) {
                    callback.onVideoHidden();
                }
            }
            System.gc();
        }
    }

    private void loadAnimations() {
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.showout_bottom);
        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.showup_bottom);
    }

    /**
     * Plays the slide-out animation on whichever container holds the panel and marks controls
     * hidden straight away. The view is detached only at the animation's end.
     */
    public void hideControls() {
        if (controlsShown) {
            if (hideAnimation == null) {
                loadAnimations();
            }

            ViewGroup targetContainer = playerContainer.getChildCount() != 0 ? playerContainer : fallbackContainer;
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // If showControls ran during the animation, controlsShown is true again and
                    // the panel stays attached.
                    if (!controlsShown) {
                        playerContainer.removeView(playerView);
                        fallbackContainer.removeView(playerView);
                    }
                    hideAnimation.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            targetContainer.startAnimation(hideAnimation);
            controlsShown = false;

            // The tooltip is removed but not persisted here, unlike dismissGuide, so guideShown
            // keeps its previous value.
            if (guideOverlay != null) {
                guideOverlay.cleanUp();
                guideOverlay = null;
            }
        }
    }

    protected void showControls() {
        // Restore the title's original left padding
        titleView.setPadding(titlePaddingLeft, titleView.getPaddingTop(), titleView.getPaddingRight(),
                titleView.getPaddingBottom());

        // Show overlay and buttons
        progressBar.setVisibility(View.VISIBLE);
        buttonLayer.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.VISIBLE);

        durationView.setVisibility(View.VISIBLE);
        positionView.setVisibility(View.VISIBLE);

        // Attaches and animates the panel only when playerContainer is empty. The volume slider is
        // refreshed in a post so it runs after the attach.
        if (playerContainer.getChildCount() == 0) {
            playerContainer.addView(playerView);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    volumeBar.setProgress(volumeObserver.getVolumePercent());
                }
            });

            if (showAnimation == null) {
                loadAnimations();
            }

            playerContainer.startAnimation(showAnimation);
        }

        // Set even when the panel was already attached, so a pending hideControls animation will
        // not detach it.
        controlsShown = true;
    }

    /**
     * Gives the surface to the player once. The first created or changed event with no holder set
     * stores it, and if video mode is on and not paused, it opens the parked pending playlist in
     * mode 1.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player.surfaceHolder == null) {
                player.surfaceHolder = holder;
                holder.setKeepScreenOn(true);
                if (isPlayerVisible()) {
                    if (pauseOverlay.getVisibility() == View.GONE) {
                        player.open(pendingPlaylist, pendingIndex, 1);
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Same steps as surfaceCreated, so whichever event arrives first while
            // player.surfaceHolder is null hands over the surface.
            if (player.surfaceHolder == null) {
                player.surfaceHolder = holder;
                holder.setKeepScreenOn(true);
                if (isPlayerVisible()) {
                    if (pauseOverlay.getVisibility() == View.GONE) {
                        player.open(pendingPlaylist, pendingIndex, 1);
                    }
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // A playing video is paused when its surface goes away, and clearing the holder makes
            // the next startPlayback wait for a new surface.
            if (isPlayerVisible() && player != null && player.isPlaying()) {
                player.pause();
            }
            player.surfaceHolder = null;
        }
    }

    /**
     * Shared by the progress bar and the volume bar, told apart by the seekBar passed in.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == progressBar) {
                if (fromUser) {
                    // Progress is a percentage of the duration in milliseconds. For example,
                    // duration 200000 and progress 30 seek to 60000 and show 60 seconds.
                    int timeMs = player.getDuration() * progress / 100;
                    player.seekTo(timeMs);
                    positionView.setText(TimeFormatter.format(timeMs / 1000));
                }
            } else if (seekBar == volumeBar) {
                volumeObserver.setVolumePercent(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While the user drags, the pending auto-hide is cancelled, and onStopTrackingTouch
            // re-arms 4 seconds in video mode.
            if (videoContainer.getVisibility() == View.VISIBLE && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (videoContainer.getVisibility() == View.VISIBLE) {
                scheduleHide(4000);
            }
        }
    }

    /**
     * Tracks the music stream volume as a percentage and keeps the mute icon and volume slider in
     * step. Any change under Settings.System triggers a re-read.
     */
    public class VolumeObserver extends ContentObserver {
        /**
         * volumePercent is the last value seen, updated by onChange and not by setVolumePercent.
         * savedVolume is -1 unless the mute button stored a level to restore.
         */
        int volumePercent = 0;
        int savedVolume = -1;
        private AudioManager audioManager;

        public VolumeObserver() {
            super(handler);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            volumePercent = getVolumePercent();
            muteButton.setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_24dp
                    : R.drawable.ic_volume_up_white_24dp);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false declines notifications caused by this observer itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Runs on the handler. The icon changes only when the level reaches 0 or leaves 0,
            // then the cached value and the slider follow.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int currentPercent = getVolumePercent();
                    if (currentPercent == 0) {
                        muteButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
                    } else if (volumePercent == 0) {
                        muteButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                    }
                    volumePercent = currentPercent;
                    volumeBar.setProgress(volumePercent);
                }
            });
        }

        /**
         * Observes descendants of Settings.System as well, so the registration also picks up
         * system volume setting changes.
         */
        public void register() {
            activity.getApplicationContext().getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, this);
        }

        public void unregister() {
            activity.getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

        /**
         * Rounds to the nearest percent. For example, 7 of a maximum 15 gives 700 / 15 = 46.67,
         * which is 47.
         */
        public int getVolumePercent() {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return Math.round((float) currentVolume * 100 / maxVolume);
        }

        /**
         * Does nothing when percent equals the cached value. Otherwise it converts back to a
         * stream index, for example 47% of 15 is 7.05, which rounds to 7, and sets it without
         * showing the system volume UI.
         */
        public void setVolumePercent(int percent) {
            if (percent != volumePercent) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume = Math.round((float) maxVolume * percent / 100);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }

        /**
         * When not muted by this button, a non-zero level is saved and the volume set to 0, and at
         * level 0 the stream is raised to index 1 instead. When a level was saved, it is restored
         * and the saved value is cleared.
         */
        public void toggleMute() {
            if (savedVolume == -1) {
                if (volumePercent != 0) {
                    savedVolume = volumePercent;
                    setVolumePercent(0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                }
            } else {
                setVolumePercent(savedVolume);
                savedVolume = -1;
            }
        }
    }
}
