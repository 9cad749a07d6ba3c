/*
 * Kept in MediaPlayerManager's playerListener field; both calls come from that class's MediaPlayer
 * callbacks, and release stops them.
 */
package zendenia.tubemate.v2.player;

import android.media.MediaPlayer;

/**
 * The one listener a MediaPlayerManager tells about its items: onMediaStatus after each open,
 * with status 1 and the new playback state when the item plays, 0 and 0 when it failed;
 * onMediaEvent with the MediaPlayer's info events (what, extra).
 */
public interface PlayerListener {
    void onMediaStatus(MediaPlayer mp, int status, int newState);

    void onMediaEvent(MediaPlayer mp, int event, int extra);
}
