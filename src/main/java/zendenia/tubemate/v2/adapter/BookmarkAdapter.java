/*
 * A RecyclerView adapter over a caller-owned list of HistoryItem that reuses HistoryAdapter's row
 * holder. Selection menus and actions go to the MultiSelectCallback, and dragging goes to the
 * ItemMoveListener. canMove asks the listener, moveItem swaps the rows in the list before telling
 * it, and onMoved reports that the drag ended. The list is changed in place, so the caller sees
 * removals and swaps.
 */
package zendenia.tubemate.v2.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.SelectionAdapter;
import com.valrolin.ui.recycler.ItemMoveListener;
import com.valrolin.ui.recycler.select.MultiSelectCallback;

import zendenia.tubemate.v2.model.HistoryItem;

import java.util.Collections;
import java.util.List;

/**
 * Rows of sites or bookmarks: icon, title, url and a delete button (hidden on a fixed list); rows
 * are dragged to reorder as the ItemMoveListener allows.
 */
public class BookmarkAdapter extends SelectionAdapter<HistoryAdapter.Holder> {
    /**
     * Shared with the caller, not copied. removeItem and moveItem write into it.
     */
    private final List<HistoryItem> items;
    private final MultiSelectCallback selectCallback;
    private final ItemMoveListener moveListener;
    private final int choiceMode;
    private final boolean fixed;

    /** choiceMode 0: rows are not selected; fixed: rows can't be deleted. */
    public BookmarkAdapter(AppCompatActivity activity, List<HistoryItem> items, LinearLayoutManager layoutManager, OnItemClickListener clickListener,
                           MultiSelectCallback selectCallback, ItemMoveListener moveListener, int choiceMode, boolean fixed) {
        super(activity, clickListener);
        this.items = items;
        this.selectCallback = selectCallback;
        this.moveListener = moveListener;
        this.choiceMode = choiceMode;
        this.fixed = fixed;
    }

    public void removeItem(int position) {
        items.remove(position);
        // Reports the single removal so only that row animates. A position out of range makes
        // List.remove throw before any notify.
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HistoryAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return HistoryAdapter.Holder.create(parent);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.Holder holder, int position) {
        holder.bind(items.get(position));
        // Set on every bind, because recycled holders keep the visibility they had for their
        // previous row.
        holder.delete.setVisibility(fixed ? View.GONE : View.VISIBLE);
        bindRow(holder, holder.delete);
    }

    @Override
    protected int getSelectionMenu() {
        // A menu id of 0 means no selection menu. Otherwise the callback supplies the menu.
        return choiceMode == 0 ? 0 : selectCallback.getActionMenuId();
    }

    @Override
    protected boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions) {
        return selectCallback.onActionItemClicked(mode, item, positions);
    }

    @Override
    protected void onSelectionChanged(ActionMode mode, int position, boolean checked, int count) {
        selectCallback.onItemCheckedStateChanged(mode, position, checked, count);
    }

    @Override
    protected boolean canMove(int from, int to) {
        return moveListener.canMoveItem(from, to);
    }

    @Override
    protected void moveItem(int from, int to) {
        // The list is updated before the listener is told, so the listener already sees the new
        // order.
        Collections.swap(items, from, to);
        moveListener.onItemMove(from, to);
    }

    @Override
    protected void onMoved(int from, int to) {
        moveListener.onItemMoved(from, to);
    }
}
