/*
 * An adapter that reads history rows straight from a Cursor. getItem moves the cursor to a
 * position and builds a HistoryItem from its named columns, and every bind does this afresh. The
 * adapter closes a cursor once setItems replaces it. Its static Holder also serves
 * BookmarkAdapter.
 */
package zendenia.tubemate.v2.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.SelectionAdapter;
import com.valrolin.ui.list.SelectionListener;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.v2.model.HistoryItem;

/**
 * Rows of the visited pages over a TubeDatabase history cursor (_id, url, title, timestamp):
 * title, url and a delete button; selection handed to the SelectionListener.
 */
public class HistoryAdapter extends SelectionAdapter<HistoryAdapter.Holder> {
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private Cursor cursor;

    public HistoryAdapter(Activity activity, OnItemClickListener clickListener, SelectionListener selectionListener, Cursor cursor) {
        super((AppCompatActivity) activity, clickListener, selectionListener);
        this.cursor = cursor;
    }

    /** Shows another cursor and closes the one shown before. */
    public void setItems(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        // A cursor passed in again is not closed, so refreshing with the current cursor leaves it
        // usable.
        if (old != null && old != cursor) old.close();
        notifyDataSetChanged();
    }

    public HistoryItem getItem(int position) {
        // Moves the one shared cursor. Columns are found by name, so their order in the query
        // doesn't matter, and a missing column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        cursor.moveToPosition(position);
        return new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("url")), cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return Holder.create(parent);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(getItem(position));
        bindRow(holder, holder.delete);
    }

    /** A row of row_url: the item's icon (its type, for sites and bookmarks), title, url and delete button. */
    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, url;
        final View delete;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.row_icon);
            title = (TextView) view.findViewById(R.id.row_title);
            url = (TextView) view.findViewById(R.id.row_url);
            delete = view.findViewById(R.id.delete);
        }

        static Holder create(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_url, parent, false));
        }

        void bind(HistoryItem item) {
            // item.type is used directly as a drawable resource id.
            icon.setImageResource(item.type);
            title.setText(item.title);
            url.setText(item.url);
        }
    }
}
