/*
 * Called after PlayerController has written each change to its playlists.
 */
package zendenia.tubemate.v2.player;

/**
 * A screen showing the player's playlists; PlayerController tells it when they change.
 */
public interface VideoPlayerFragment {
    void onPlaylistsChanged();
}
