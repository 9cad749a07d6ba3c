/*
 * An adapter over a list of DownloadItem with a name filter. items holds the full list and shown
 * holds the rows on screen: that is items itself when no query is set, or a filtered copy
 * otherwise. setItems re-applies the last published query. The Filter computes matches from the
 * full list, then publishes the query and the result together. Moves are forwarded to the
 * OnItemMoveListener, which owns the list order.
 */
package zendenia.tubemate.v2.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.OnItemMoveListener;
import com.valrolin.ui.list.SelectionAdapter;
import com.valrolin.ui.list.SelectionListener;

import zendenia.tubemate.beta.DownloadService;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of downloads (list type 0) or audio files (list type 2): name, size or progress, and a more
 * button; a filter on the name; selection handed to the SelectionListener.
 */
public class MediaAdapter extends SelectionAdapter<MediaAdapter.Holder> implements Filterable {
    private final int listType;
    private final OnItemMoveListener moveListener;
    private final int choiceMode;
    private List<DownloadItem> items, shown;
    /**
     * The last published query. It starts empty, so the first setItems shows every item.
     */
    private CharSequence query = "";

    /** moveListener null: rows are not dragged; choiceMode 0: rows are not selected. */
    public MediaAdapter(AppCompatActivity activity, List<DownloadItem> items, int listType, LinearLayoutManager layoutManager,
                        OnItemClickListener clickListener, SelectionListener selectionListener, OnItemMoveListener moveListener, int choiceMode) {
        super(activity, clickListener, selectionListener);
        this.listType = listType;
        this.moveListener = moveListener;
        this.choiceMode = choiceMode;
        setItems(items);
    }

    public void setItems(List<DownloadItem> items) {
        this.items = items;
        // Keeps the current filter when the list is replaced. Otherwise new data would show
        // unfiltered while a query is still set.
        shown = match(items, query);
    }

    public DownloadItem getItem(int position) {
        // Positions index shown, not items, so a position taken while filtered does not index the
        // full list.
        return shown.get(position);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    private static List<DownloadItem> match(List<DownloadItem> items, CharSequence query) {
        // A null or empty query returns the same list object rather than a copy, so shown then
        // follows changes to items.
        if (query == null || query.length() == 0) return items;
        // The match is a case-insensitive substring test: "cat" matches "My Cat Video".
        String q = query.toString().toLowerCase();
        List<DownloadItem> found = new ArrayList<DownloadItem>();
        // Walks a snapshot of items, because Android runs performFiltering on a worker thread
        // while the list may change.
        for (DownloadItem item : new ArrayList<DownloadItem>(items)) {
            if (item.getDisplayName().toLowerCase().contains(q)) found.add(item);
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Runs off the main thread. It reads items but changes no adapter field.
                results.values = match(items, constraint);
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // query and shown change together on the main thread, so a later setItems
                // re-applies this same constraint.
                query = constraint;
                shown = (List<DownloadItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_media_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DownloadItem item = shown.get(position);
        // Audio lists (type 2) prefer the tag's title, and every other case uses the display name.
        holder.title.setText(listType == 2 && item.mediaTag != null && item.mediaTag.title != null ? item.mediaTag.title : item.getDisplayName());
        String info = Formatter.formatShortFileSize(activity, item.totalSize);
        // The failed flag is tested first, so a failed item shows only the failure text even if it
        // is also marked running. Example: a running item with 1.2 MB of 5 MB downloaded shows
        // something like "1.2 MB / 5.0 MB".
        if ((item.flags & DownloadService.FLAG_FAILED) != 0) {
            info = activity.getString(R.string.download_failed);
        } else if ((item.flags & DownloadService.FLAG_RUNNING) != 0) {
            info = Formatter.formatShortFileSize(activity, item.downloaded) + " / " + info;
        }
        if (listType == 2 && item.mediaTag != null && item.mediaTag.artist != null) {
            // Audio rows prefix the artist, giving for example "Artist - 5.0 MB".
            info = item.mediaTag.artist + " - " + info;
        }
        holder.info.setText(info);
        bindRow(holder, holder.more);
    }

    @Override
    protected int getSelectionMenu() {
        return choiceMode == 0 ? 0 : super.getSelectionMenu();
    }

    @Override
    protected boolean canMove(int from, int to) {
        // With no listener, every move is refused.
        return moveListener != null && moveListener.canMove(from, to);
    }

    @Override
    protected void moveItem(int from, int to) {
        // Unlike BookmarkAdapter, no list is swapped here; reordering is left entirely to the
        // listener.
        moveListener.onItemMove(from, to);
    }

    @Override
    protected void onMoved(int from, int to) {
        moveListener.onItemMoved(from, to);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, info;
        final View more;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.dw_list_title);
            info = (TextView) view.findViewById(R.id.dw_list_info);
            more = view.findViewById(R.id.dw_list_btn_more);
        }
    }
}
