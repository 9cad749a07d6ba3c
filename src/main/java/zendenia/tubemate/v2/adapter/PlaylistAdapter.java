/*
 * An adapter over a list of Playlist that shows each playlist's title, entry count and a picture
 * of its first entry. showThumbnail sets a placeholder and tags the ImageView with the entry, then
 * asks the shared ImageDownloader for the picture. A picture delivered later is drawn only while
 * the tag still names that entry, so a recycled row does not show another row's image. Selection
 * menus, actions and check changes go to the SelectionCallback.
 */
package zendenia.tubemate.v2.adapter;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolin.ui.image.ImageCallback;
import com.valrolin.ui.image.ImageDownloader;
import com.valrolin.ui.image.ImageRequest;
import com.valrolin.ui.image.ImageResult;
import com.valrolin.ui.image.LocalFileSource;
import com.valrolin.ui.image.UrlSource;
import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.OnItemMoveListener;
import com.valrolin.ui.list.SelectionAdapter;
import com.valrolin.ui.list.selection.SelectionCallback;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.SiteRegistry;

import java.util.List;

/**
 * The playlists, each row with the picture of its first entry, its title and size, and play and
 * more buttons, whose clicks reach the click listener under their ids. Rows are selected, not
 * moved. The last constructor argument is the callers' row style; there is one.
 */
public class PlaylistAdapter extends SelectionAdapter<PlaylistAdapter.Holder> {
    private List<Playlist> playlists;
    protected final SelectionCallback selection;
    protected final OnItemMoveListener mover;

    public PlaylistAdapter(AppCompatActivity activity, List<Playlist> playlists, LinearLayoutManager layoutManager,
            OnItemClickListener listener, SelectionCallback selection, OnItemMoveListener mover, int style) {
        super(activity, listener);
        this.playlists = playlists;
        this.selection = selection;
        this.mover = mover;
    }

    public void setPlaylists(List<Playlist> playlists) {
        // Makes no notify call, so the caller has to refresh the RecyclerView after replacing the
        // list.
        this.playlists = playlists;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, subtitle;

        /**
         * imageId names the picture view, so one Holder can serve layouts whose image ids differ.
         */
        Holder(View view, int imageId) {
            super(view);
            image = (ImageView) view.findViewById(imageId);
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(R.layout.v3_playlist_row, parent, false), R.id.playlist_image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Playlist playlist = playlists.get(position);
        bindRow(holder, holder.itemView.findViewById(R.id.playlist_play), holder.itemView.findViewById(R.id.playlist_more));
        holder.title.setText(playlist.title);
        // playlist_count is a format string filled with the number of entries.
        holder.subtitle.setText(activity.getString(R.string.playlist_count, playlist.size()));
        // Type 0 playlists get the audio placeholder, and every other type gets the video one.
        int placeholder = playlist.type == 0 ? R.drawable.ic_audio_file : R.drawable.ic_video_file;
        if (playlist.isEmpty()) {
            holder.image.setImageResource(placeholder);
            // Clearing the tag makes isActive false for any load still pending for this recycled
            // row, so it cannot draw here.
            holder.image.setTag(null);
        } else {
            showThumbnail(holder.image, playlist.get(0), placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Shows the placeholder, then the entry's picture: from its cache file, or else loaded from
     * the site's thumbnail URL or the downloaded file itself, while the view still shows the entry.
     */
    static void showThumbnail(final ImageView view, final PlaylistEntry entry, int placeholder) {
        view.setImageResource(placeholder);
        // The tag records which entry this view now shows; isActive compares it by identity.
        view.setTag(entry);
        String path, url;
        // A downloaded item supplies its own image path and URL. Otherwise the cache path is built
        // from imageDir and the video id, e.g. <imageDir>/abc123.jpg, and the URL comes from
        // SiteRegistry for the entry's site.
        if (entry.item != null) {
            path = entry.item.getImagePath();
            url = entry.item.getImageUrl();
        } else {
            path = String.format("%s/%s.jpg", DownloadItem.imageDir, entry.videoId);
            url = SiteRegistry.getSiteUrl(entry.siteId, 4, entry.videoId);
        }
        ImageRequest request = new ImageRequest(path, new ImageCallback() {
            @Override
            public boolean isActive() {
                // Becomes false once the view is rebound to another entry or cleared, so late
                // results are dropped.
                return view.getTag() == entry;
            }

            @Override
            public void onImageLoaded(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onResult(ImageRequest request, ImageResult result) {
            }
        });
        // A URL source takes precedence over the file. With neither, the request carries only the
        // cache path.
        if (url != null) {
            request.fromUrl(new UrlSource(url));
        } else if (entry.item != null) {
            request.fromFile(new LocalFileSource(entry.item.getFullPath(), DownloadItem.isAudio(entry.item.getExtension())));
        }
        // A bitmap returned here is drawn at once. Pictures delivered through the callback go
        // through onImageLoaded instead.
        Bitmap bitmap = ImageDownloader.getInstance().load(request);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    protected int getSelectionMenu() {
        // The selection menu, the action clicks and the check changes all come from the
        // SelectionCallback.
        return selection.getSelectionMenu();
    }

    @Override
    protected boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions) {
        return selection.onActionItemClicked(mode, item, positions);
    }

    @Override
    protected void onSelectionChanged(ActionMode mode, int position, boolean checked, int count) {
        selection.onItemCheckedStateChanged(mode, position, checked, count);
    }
}
