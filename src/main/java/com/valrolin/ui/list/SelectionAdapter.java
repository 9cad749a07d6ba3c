/*
 * Adapter base class that keeps the selected positions and the open ActionMode. It wires each
 * bound row's clicks into either the click listener or the selection. Toggling the first row opens
 * the action mode, and emptying the selection finishes it; its destruction then clears the set and
 * rebinds all rows. Dragging uses an ItemTouchHelper whose callback asks canMove, applies each
 * step through moveItem, and reports the whole drag once through onMoved.
 */
package com.valrolin.ui.list;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A RecyclerView adapter whose rows are clicked, long-pressed into a multi-selection shown as a
 * support ActionMode, and, once attached, dragged to reorder. Subclasses hold the items and hand
 * the selection and move events on under their listeners' names.
 */
public abstract class SelectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements ActionMode.Callback {
    protected final AppCompatActivity activity;
    private final OnItemClickListener clickListener;
    /**
     * Sorted, so the selected positions always come out in ascending order.
     */
    private final TreeSet<Integer> selected = new TreeSet<Integer>();
    /**
     * Non-null exactly while a selection is open; onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    private ItemTouchHelper touchHelper;

    private final SelectionListener selectionListener;

    /**
     * With no SelectionListener, a subclass must override getSelectionMenu, onSelectionAction and
     * onSelectionChanged, since the defaults call the listener.
     */
    protected SelectionAdapter(AppCompatActivity activity, OnItemClickListener clickListener) {
        this(activity, clickListener, null);
    }

    /** The selection goes to selectionListener, unless a subclass hands it on under other names. */
    protected SelectionAdapter(AppCompatActivity activity, OnItemClickListener clickListener, SelectionListener selectionListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.selectionListener = selectionListener;
    }

    /** The selection's action menu; 0 means rows can't be selected. */
    protected int getSelectionMenu() {
        return selectionListener.getSelectionMenu();
    }

    protected boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions) {
        return selectionListener.onSelectionAction(mode, item, positions);
    }

    protected void onSelectionChanged(ActionMode mode, int position, boolean checked, int count) {
        selectionListener.onItemCheckedStateChanged(mode, position, checked, count);
    }

    /** Whether the row at from may be dragged to to; no drag unless a subclass allows it. */
    protected boolean canMove(int from, int to) {
        return false;
    }

    /** Moves the item in the subclass's list during a drag. */
    protected void moveItem(int from, int to) {
    }

    /** A drag ended: the row that was at from is now at to. */
    protected void onMoved(int from, int to) {
    }

    /**
     * Call from onBindViewHolder. A click on the row or one of the given views goes to the click
     * listener, or toggles the row while selecting; a long press the listener leaves starts the
     * selection. A selected row is shown activated.
     */
    protected void bindRow(final VH holder, View... clickable) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so a row that has moved since
                // binding reports where it is now.
                int position = holder.getAdapterPosition();
                // While selecting, a click on the row toggles it, but a click on an inner view
                // still reaches the click listener.
                if (actionMode != null && v == holder.itemView) toggle(position);
                else clickListener.onItemClick(v, position);
            }
        };
        holder.itemView.setOnClickListener(click);
        for (View v : clickable) v.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // A long press starts or extends the selection only if the listener declines it
                // and a menu exists.
                if (!clickListener.onItemLongClick(v, position) && getSelectionMenu() != 0) toggle(position);
                return true;
            }
        });
        // Rebinding after toggle or onDestroyActionMode refreshes this state.
        holder.itemView.setActivated(selected.contains(holder.getAdapterPosition()));
    }

    public boolean isSelecting() {
        return actionMode != null;
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<Integer>(selected);
    }

    /** Checks or unchecks a row, starting the action mode at the first and ending it after the last. */
    public void toggle(int position) {
        // A row being removed has no adapter position and is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        // Starting the mode calls onCreateActionMode, which inflates the menu before the first row
        // is checked.
        if (actionMode == null) actionMode = activity.startSupportActionMode(this);
        // add returns false for a row already selected, which is then unchecked instead.
        boolean checked = selected.add(position);
        if (!checked) selected.remove(position);
        // with a payload the row is rebound in place, so a drag that the long press started goes on
        notifyItemChanged(position, Boolean.TRUE);
        onSelectionChanged(actionMode, position, checked, selected.size());
        // Finishing calls onDestroyActionMode, which clears the set and the mode.
        if (selected.isEmpty()) actionMode.finish();
    }

    public void clearSelection() {
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(getSelectionMenu(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the mode the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return onSelectionAction(mode, item, getSelectedPositions());
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        selected.clear();
        // Every row is rebound, so none stays shown as activated.
        notifyDataSetChanged();
    }

    /** Lets rows be dragged to reorder; rows are not swiped, whatever swipe says. */
    public void attachToRecyclerView(RecyclerView view, boolean swipe) {
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            private int dragFrom = RecyclerView.NO_POSITION;

            @Override
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
                int position = holder.getAdapterPosition();
                // Asking canMove with the row's own position as both ends decides whether the row
                // may be picked up at all.
                int drag = canMove(position, position) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
                // Swipe flags are always 0.
                return makeMovementFlags(drag, 0);
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition(), toPosition = to.getAdapterPosition();
                if (!canMove(fromPosition, toPosition)) return false;
                // Only the first step of a drag records where it began.
                if (dragFrom == RecyclerView.NO_POSITION) dragFrom = fromPosition;
                moveItem(fromPosition, toPosition);
                // The subclass's list is changed before the adapter is told, so rebinding sees the
                // new order.
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                // A row picked up but never moved leaves dragFrom unset, so no onMoved is sent.
                // Steps 2→3, 3→4 and 4→5 send onMoved(2, 5) once.
                if (dragFrom != RecyclerView.NO_POSITION) {
                    SelectionAdapter.this.onMoved(dragFrom, holder.getAdapterPosition());
                    dragFrom = RecyclerView.NO_POSITION;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }
        });
        touchHelper.attachToRecyclerView(view);
    }

    public void release() {
        clearSelection();
        // Detaching stops the touch helper from acting on the list.
        if (touchHelper != null) touchHelper.attachToRecyclerView(null);
    }
}
