/*
 * Called by SelectionAdapter: outside a selection every click arrives here; during one, only
 * clicks on views other than the row itself.
 */
package com.valrolin.ui.list;

import android.view.View;

/**
 * Clicks on a list row, or on a view inside it; position is the row's adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);

    /** True when the long press was taken; otherwise it starts or extends the selection. */
    boolean onItemLongClick(View view, int position);
}
