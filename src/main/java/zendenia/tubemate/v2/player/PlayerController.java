/*
 * Holds the player's playlists for the application. The constructor reads them from a JSON array
 * kept in preferences. Every change goes through save, which writes the whole array back and then
 * tells each registered VideoPlayerFragment. Entries are stored in one of two shapes, a download
 * by its file path or a found video by its stream URL, and toEntry rebuilds either shape. The
 * dialogs let the user pick a target playlist or make a new one, then add or move the chosen
 * entries there.
 */
package zendenia.tubemate.v2.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playlists, kept in the preference "l.playlists" and saved on every change, which the
 * listeners are told of. The first is the list now playing. A playlist's type is 0 for
 * audio, 1 for video.
 */
public class PlayerController {
    /**
     * Null until getInstance(Context) first runs, so the no-argument getInstance returns null
     * before that.
     */
    private static PlayerController instance;

    private final Context context;
    /**
     * Saved in this order; MediaPlayerManager copies every untitled list into index 0.
     */
    private final List<Playlist> playlists = new ArrayList<Playlist>();
    /**
     * Each one is told after every save.
     */
    private final List<VideoPlayerFragment> listeners = new ArrayList<VideoPlayerFragment>();

    /** The playlists of this application; a new application context loads them again. */
    public static synchronized PlayerController getInstance(Context context) {
        // Compared by identity; a different application context gets a fresh controller that reads
        // the saved lists again.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PlayerController(context.getApplicationContext());
        }
        return instance;
    }

    public static PlayerController getInstance() {
        return instance;
    }

    private PlayerController(Context context) {
        this.context = context;
        try {
            // A missing preference reads as an empty array.
            JSONArray lists = new JSONArray(Preferences.getInstance().getString("l.playlists", "[]"));
            for (int i = 0; i < lists.length(); i++) {
                JSONObject o = lists.getJSONObject(i);
                // title, type and entries are required. A missing one throws, which ends loading
                // at that list but keeps the lists already read.
                Playlist playlist = new Playlist(o.getString("title"), o.optString("subtitle", null), o.getInt("type"));
                JSONArray entries = o.getJSONArray("entries");
                for (int j = 0; j < entries.length(); j++) {
                    playlist.addEntry(toEntry(entries.getJSONObject(j)));
                }
                playlists.add(playlist);
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        // With nothing read, one video-type now playing list is made, so index 0 exists after
        // loading.
        if (playlists.isEmpty()) {
            playlists.add(new Playlist(context.getString(R.string.now_playing), 1));
        }
    }

    /** A download is kept by its path and what finds its picture; a found video's format by its URL. */
    private static JSONObject toJson(PlaylistEntry entry) throws JSONException {
        JSONObject o = new JSONObject();
        if (entry.item != null) {
            DownloadItem item = entry.item;
            // A download is kept as its path, site, id, format and image URL.
            return o.put("path", item.getFullPath()).put("site", item.site).put("id", item.videoId)
                    .put("format", item.format).put("image", item.imageUrl);
        }
        // A found video keeps the stream URL from fileName, the source video's title, and the
        // format title as its label.
        return o.put("site", entry.siteId).put("id", entry.videoId).put("format", entry.formatId)
                .put("url", entry.fileName).put("title", entry.source.title).put("label", entry.title);
    }

    private static PlaylistEntry toEntry(JSONObject o) throws JSONException {
        // format is required in both shapes; if it is missing, the throw stops the whole load.
        int format = o.getInt("format");
        // The presence of path tells the two shapes apart.
        if (o.has("path")) {
            return new PlaylistEntry(new DownloadItem(0, o.getString("path"), o.getInt("site"), o.optString("id", null),
                    format, o.optString("image", null)));
        }
        // The found video is rebuilt with a single format, whose only URL is the saved one and
        // whose title is the label.
        VideoInfo vi = new VideoInfo(o.getInt("site"), o.optString("id", null));
        vi.title = o.optString("title", null);
        vi.addFormat(format, o.optString("label", null), null)
                .setUrls(new ArrayList<String>(Collections.singletonList(o.optString("url", null))));
        return new PlaylistEntry(vi, format);
    }

    private void save() {
        JSONArray lists = new JSONArray();
        try {
            for (Playlist playlist : playlists) {
                JSONArray entries = new JSONArray();
                for (PlaylistEntry entry : playlist) {
                    entries.put(toJson(entry));
                }
                lists.put(new JSONObject().put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("type", playlist.type).put("entries", entries));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        // Listeners are told only after the new array has been written.
        Preferences.getInstance().putString("l.playlists", lists.toString()).commit();
        // Walking a copy lets a listener add or remove listeners from inside onPlaylistsChanged.
        for (VideoPlayerFragment listener : new ArrayList<VideoPlayerFragment>(listeners)) {
            listener.onPlaylistsChanged();
        }
    }

    public List<Playlist> getPlaylists() {
        // The live list, not a copy; changes made through it are stored only by a later save.
        return playlists;
    }

    public void addListener(VideoPlayerFragment listener) {
        listeners.add(listener);
    }

    public void removeListener(VideoPlayerFragment listener) {
        listeners.remove(listener);
    }

    public void addPlaylist(Playlist playlist) {
        playlists.add(playlist);
        save();
    }

    public void renamePlaylist(Playlist playlist, String title) {
        playlist.title = title;
        save();
    }

    public void removePlaylists(List<Playlist> list) {
        playlists.removeAll(list);
        save();
    }

    public void removeItems(Playlist playlist, List<PlaylistEntry> entries) {
        playlist.removeEntries(entries);
        save();
    }

    /** Saves the playlist after its entries changed in place (reordered). */
    public void savePlaylist(Playlist playlist) {
        // Writes every playlist, since they are all stored as one array.
        save();
    }

    /** Asks which other playlist the entries move to. */
    public void moveItems(Activity activity, List<PlaylistEntry> entries) {
        int from = -1;
        // Finds the playlist holding the first entry, by identity, and stops at the first match;
        // with no match from stays -1, and no playlist is left out of the choices.
        for (int i = 0; i < playlists.size() && from < 0; i++) {
            for (PlaylistEntry entry : playlists.get(i)) {
                if (entry == entries.get(0)) {
                    from = i;
                }
            }
        }
        showPlaylistDialog(activity, from, entries, true);
    }

    /**
     * Asks which playlist (other than the one at index from) gets the entries, or a new one; with
     * move they leave the playlist at from. Without entries, asks for a new, empty playlist.
     */
    public void showPlaylistDialog(final Activity activity, final int from, final List<PlaylistEntry> entries,
            final boolean move) {
        if (entries == null) {
            showNewPlaylistDialog(activity, from, null, move);
            return;
        }
        final List<Playlist> targets = new ArrayList<Playlist>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < playlists.size(); i++) {
            // targets and names are built in step, so a clicked position below targets.size() is
            // the same position in targets.
            if (i != from) {
                targets.add(playlists.get(i));
                names.add(playlists.get(i).title);
            }
        }
        // The last choice, after every target, opens the new playlist dialog.
        names.add(activity.getString(R.string.new_playlist));
        new AlertDialog.Builder(activity).setTitle(R.string.item_add_to_playlist)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < targets.size()) {
                            addEntries(targets.get(which), from, entries, move);
                        } else {
                            showNewPlaylistDialog(activity, from, entries, move);
                        }
                    }
                }).show();
    }

    private void showNewPlaylistDialog(Activity activity, final int from, final List<PlaylistEntry> entries,
            final boolean move) {
        View view = LayoutInflater.from(activity).inflate(R.layout.v3_playlist_new, null);
        final TextView title = (TextView) view.findViewById(R.id.new_playlist_title);
        final TextView desc = (TextView) view.findViewById(R.id.new_playlist_desc);
        final RadioGroup type = (RadioGroup) view.findViewById(R.id.type);
        // Video is chosen by default; only the audio button makes type 0.
        type.check(R.id.video);
        new AlertDialog.Builder(activity).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Playlist playlist = new Playlist(title.getText().toString(), desc.getText().toString(),
                                type.getCheckedRadioButtonId() == R.id.audio ? 0 : 1);
                        // Added without a save here; addEntries saves, and that also writes the
                        // new playlist.
                        playlists.add(playlist);
                        addEntries(playlist, from, entries, move);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void addEntries(Playlist playlist, int from, List<PlaylistEntry> entries, boolean move) {
        // Null entries come from the new-playlist-only path, which just saves the new list.
        if (entries != null) {
            playlist.addEntries(entries);
            if (move) {
                // With move, the entries leave the list at from after being added to the target.
                playlists.get(from).removeEntries(entries);
            }
        }
        save();
    }
}
