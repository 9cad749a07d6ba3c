/*
 * Wraps one MediaPlayer so that a playlist plays entry by entry. open picks the list and the
 * index. skip resets the player and prepares that entry asynchronously, onPrepared starts it, and
 * onCompletion calls skip again as the repeat mode says. Every state change goes through setState,
 * which tells each PlaybackListener and runs the progress task; that task repeats once a second
 * only while playing. The prepared flag guards every query and seek, because the player is reset
 * or still preparing between entries.
 */
package zendenia.tubemate.v2.player;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceHolder;

import com.valrolin.util.Logger;

import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the entries of a playlist one after another on a MediaPlayer: a download's file, or a
 * found video's stream URL. Mode 0 plays the sound only; any other mode shows the picture on
 * surfaceHolder. Repeat mode 0 stops after the last entry, 1 starts the list again, 2 plays the
 * same entry again. An unsaved playlist (no title) plays as the first of PlayerController's
 * playlists, the one now playing.
 */
public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Listeners added with addListener; each hears every state change, a progress update each
     * second while playing, and the position after each seek.
     */
    public interface PlaybackListener {
        void onPlaybackStateChanged(MediaPlayer mp, PlaybackStateCompat state);

        /** duration and currentPosition in seconds, progress and buffering in percent. */
        void onProgressUpdate(MediaPlayer mp, int duration, int currentPosition, int progress, int buffering);

        /**
         * position is in milliseconds, as getCurrentPosition gives it.
         */
        void onPositionChanged(MediaPlayer mp, long position);
    }

    /** Never null; currentIndex is -1 until something plays. */
    public Playlist playlist = new Playlist(null);
    public int currentIndex = -1;
    /**
     * Where video is drawn; it is read again whenever an entry is set up or playback starts, so it
     * may be set or replaced before play.
     */
    public SurfaceHolder surfaceHolder;
    /**
     * Hears each entry's outcome and the player's info events; release clears it.
     */
    public PlayerListener playerListener;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A PlaybackStateCompat state; only STATE_NONE lets play() start the current entry again.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * mode and repeatMode are as in the class comment; buffering is the last buffered percent, set
     * to 100 for a local download.
     */
    private int mode, repeatMode, buffering;
    /**
     * prepared is true only between onPrepared and the next reset, stop or error; shuffle is the
     * wanted order, kept so open applies it to each new list; suspended marks a pause made by
     * suspend, for resume to undo.
     */
    private boolean prepared, shuffle, suspended;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Removing the callback first keeps at most one run pending, since setState also calls
            // run directly while a delayed run may be queued.
            handler.removeCallbacks(this);
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                // Whole seconds, rounded down: at 95,500 of 240,000 ms this gives 95 of 240, and
                // progress 95 * 100 / 240 = 39 percent; a zero duration gives 0 instead of
                // dividing by zero.
                int duration = getDuration() / 1000, position = getCurrentPosition() / 1000;
                for (PlaybackListener l : listeners) {
                    l.onProgressUpdate(mediaPlayer, duration, position, duration == 0 ? 0 : position * 100 / duration, buffering);
                }
                // Reposts only while playing; after any other state the next run posts nothing,
                // and the updates stop.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaPlayerManager() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /** Plays the entry at index (0 for a negative one) of list. */
    public void open(Playlist list, int index, int mode) {
        // Before leaving a different list, the old list gets its own order back, so it is not left
        // shuffled.
        if (list != playlist) {
            setOrder(false);
        }
        PlayerController controller = PlayerController.getInstance();
        // Slot 0 is the now playing list, into which untitled lists are copied.
        Playlist current = controller.getPlaylists().get(0);
        // A list without a title is not one of the saved playlists. Its contents are copied into
        // the now playing list, which is then played and saved so the list survives.
        if (list.title == null) {
            current.setContents(list);
            current.type = list.type;
            list = current;
        }
        playlist = list;
        // A negative index plays from the first entry.
        currentIndex = Math.max(index, 0);
        this.mode = mode;
        // The index points into the list's own order; setOrder maps it to that same entry's place
        // after shuffling.
        setOrder(shuffle);
        if (list == current) {
            controller.savePlaylist(current);
        }
        // Step 0 plays the chosen entry.
        skip(0);
    }

    /** Shuffles the playlist or gives it its own order back, keeping the current entry current. */
    private void setOrder(boolean shuffled) {
        if (playlist.shuffled != shuffled) {
            // The entry is remembered before reordering so that currentIndex can be found again
            // afterwards.
            PlaylistEntry entry = currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
            if (shuffled) {
                playlist.shuffle();
            } else {
                playlist.restore();
            }
            playlist.shuffled = shuffled;
            currentIndex = playlist.indexOf(entry);
        }
    }

    /** Plays the entry step places on (0 plays the current one again), or stops past either end. */
    public void skip(int step) {
        int size = playlist.size(), index = currentIndex + step;
        // Going back from the first entry wraps to the last with repeat 1 and otherwise stays at
        // 0. Going past the end wraps to 0 only with repeat 1. Example: size 5, index 4, step 1
        // gives 5, which stops playback with repeat 0 and plays entry 0 with repeat 1.
        if (index < 0) {
            index = repeatMode == 1 ? size - 1 : 0;
        } else if (index >= size && repeatMode == 1) {
            index = 0;
        }
        // Also reached with an empty list, where size 0 puts even index 0 out of range.
        if (index < 0 || index >= size) {
            stopPlayback();
            return;
        }
        currentIndex = index;
        PlaylistEntry entry = playlist.get(index);
        // Cleared before the reset, so queries and seeks made before onPrepared leave the player
        // alone.
        prepared = false;
        mediaPlayer.reset();
        setState(PlaybackStateCompat.STATE_CONNECTING);
        try {
            // A download plays from its file; a found video plays from the URL kept as fileName.
            mediaPlayer.setDataSource(entry.item != null ? entry.item.getFullPath() : entry.fileName);
            // Sound-only mode gives the player no surface.
            mediaPlayer.setDisplay(mode != 0 ? surfaceHolder : null);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(e);
            // told after this call, so a list that fails throughout is not walked in one stack
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    private void setState(int newState) {
        state = newState;
        PlaybackStateCompat playbackState = getPlaybackState();
        for (PlaybackListener l : listeners) {
            l.onPlaybackStateChanged(mediaPlayer, playbackState);
        }
        // Running the task here sends one progress update at once when playing starts, and ends
        // the repeats on any other state.
        progressTask.run();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A download is a local file and counts as fully buffered; a stream starts at 0, and
        // onBufferingUpdate raises it.
        buffering = playlist.get(currentIndex).item != null ? 100 : 0;
        play();
        if (playerListener != null) {
            // Status 1 goes out with the state that play() just set.
            playerListener.onMediaStatus(mp, 1, state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat mode 2 plays the same entry again; any other mode moves on, and skip decides
        // whether to wrap or stop.
        skip(repeatMode == 2 ? 0 : 1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log("media error %d %d", what, extra);
        prepared = false;
        // STATE_ERROR is not STATE_NONE, so play() does nothing until skip or open loads an entry
        // again.
        setState(PlaybackStateCompat.STATE_ERROR);
        if (playerListener != null) {
            playerListener.onMediaStatus(mp, 0, 0);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // When buffering ends, the state follows whether the player is actually playing.
            setState(mp.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        }
        if (playerListener != null) {
            playerListener.onMediaEvent(mp, what, extra);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only stored, for the next progress update and for getBufferPercentage; no listener is
        // told here.
        buffering = percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        for (PlaybackListener l : listeners) {
            // Sent once the seek has landed, in milliseconds.
            l.onPositionChanged(mp, getCurrentPosition());
        }
    }

    /** Goes on with a paused entry, or plays the current one again once stopped. */
    public void play() {
        if (prepared) {
            // The surface is set again because it may have been set or replaced since the entry
            // was prepared.
            mediaPlayer.setDisplay(mode != 0 ? surfaceHolder : null);
            mediaPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (state == PlaybackStateCompat.STATE_NONE) {
            skip(0);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /** Pauses a playing video while the activity is away; sound alone plays on. */
    public void suspend() {
        // Only video mode pauses; a sound-only player keeps playing.
        if (mode != 0 && isPlaying()) {
            pause();
            suspended = true;
        }
    }

    /** Plays a suspended video on when its surface is still there; else it stays paused. */
    public void resume() {
        if (suspended && surfaceHolder != null) {
            play();
        }
        // Cleared even when nothing resumes, so a later resume cannot start a video that was
        // paused by hand.
        suspended = false;
    }

    public void stopPlayback() {
        // stop is called only on a prepared player; otherwise only the state changes.
        if (prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        setState(PlaybackStateCompat.STATE_NONE);
    }

    public void release() {
        // The pending progress run is dropped first, so it cannot query the released player; the
        // manager is not usable after this.
        handler.removeCallbacks(progressTask);
        listeners.clear();
        playerListener = null;
        mediaPlayer.release();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    /** Moves step seconds on (back when negative), within the entry. */
    public void fastSeek(int step) {
        // Clamped to the entry: at 5 s with step -10 the target is max(0, -5000) = 0, and near the
        // end it stops at getDuration. When not prepared, both bounds are 0.
        seekTo(Math.max(0, Math.min(getDuration(), getCurrentPosition() + step * 1000)));
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        // Applied at once, keeping the current entry current; open applies it to later lists.
        setOrder(shuffle);
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return buffering;
    }

    public int videoWidth() {
        return prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    public int videoHeight() {
        return prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    public PlaybackStateCompat getPlaybackState() {
        // The position is in milliseconds and the speed is 1.
        return new PlaybackStateCompat.Builder().setState(state, getCurrentPosition(), 1f).build();
    }

    /** The current entry's title, label (artist), folder or format (album) and picture; null before any. */
    public MediaMetadataCompat getMetadata() {
        // Out of range covers both nothing played yet (-1) and an index left past a list that has
        // since shrunk.
        if (currentIndex < 0 || currentIndex >= playlist.size()) {
            return null;
        }
        PlaylistEntry entry = playlist.get(currentIndex);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, entry.getLabel());
        if (entry.item != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry.item.getDisplayName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, entry.folder)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeFile(entry.item.getImagePath()));
        } else {
            // A found video has no picture, and its format title goes in as the album.
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry.source.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, entry.title);
        }
        return builder.build();
    }
}
