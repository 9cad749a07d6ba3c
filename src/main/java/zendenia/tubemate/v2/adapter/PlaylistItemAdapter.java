/*
 * Shows the entries of one playlist in a list, reusing the parent's row binding, thumbnail
 * loading, selection and drag handling, but reading rows from its own entry list instead of the
 * parent's playlists. Each row is filled from a PlaylistEntry. A download shows its display name,
 * its label and an audio or video placeholder picture. A found video shows its source title and
 * its format title. A drag is checked with the move listener, swapped in the held list and only
 * then reported to that listener.
 */
package zendenia.tubemate.v2.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.OnItemMoveListener;
import com.valrolin.ui.list.selection.SelectionCallback;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;

import java.util.Collections;
import java.util.List;

/**
 * The entries of one playlist, each row with its picture, title and label; rows are selected, and
 * dragged to reorder the playlist as the move listener allows.
 */
public class PlaylistItemAdapter extends PlaylistAdapter {
    /**
     * The rows shown. moveItem reorders this same list object in place, so whoever passed it in
     * sees every swap.
     */
    private List<PlaylistEntry> entries;

    public PlaylistItemAdapter(AppCompatActivity activity, List<PlaylistEntry> entries, LinearLayoutManager layoutManager,
            OnItemClickListener listener, SelectionCallback selection, OnItemMoveListener mover, int style) {
        // The parent is given an empty list of playlists, because every count and row here comes
        // from entries instead.
        super(activity, Collections.<Playlist>emptyList(), layoutManager, listener, selection, mover, style);
        this.entries = entries;
    }

    public void setPlaylist(Playlist playlist) {
        // The Playlist itself becomes the row list, so its later changes show after the next
        // notify.
        entries = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(R.layout.v3_playlist_entry_row, parent, false), R.id.row_image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PlaylistEntry entry = entries.get(position);
        bindRow(holder);
        // An entry with no download always counts as video for its placeholder picture; with a
        // download, the file extension decides.
        boolean audio = entry.item != null && DownloadItem.isAudio(entry.item.getExtension());
        // A download shows its display name over its label; a found video shows the source video's
        // title over the format's title.
        holder.title.setText(entry.item != null ? entry.item.getDisplayName() : entry.source.title);
        holder.subtitle.setText(entry.item != null ? entry.getLabel() : entry.title);
        showThumbnail(holder.image, entry, audio ? R.drawable.ic_audio_file : R.drawable.ic_video_file);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    protected boolean canMove(int from, int to) {
        return mover.canMove(from, to);
    }

    @Override
    protected void moveItem(int from, int to) {
        // The list is swapped before the listener is told, so the listener already sees the new
        // order.
        Collections.swap(entries, from, to);
        mover.onItemMove(from, to);
    }

    @Override
    protected void onMoved(int from, int to) {
        mover.onItemMoved(from, to);
    }
}
