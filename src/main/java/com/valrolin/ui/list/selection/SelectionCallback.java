/*
 * Matches SelectionListener method for method, with the action callback named onActionItemClicked
 * and its positions named selected.
 */
package com.valrolin.ui.list.selection;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import java.util.List;

/**
 * The multi-selection of a list: its action menu, an action on the selected positions, and each
 * change of a row's checked state.
 */
public interface SelectionCallback {
    int getSelectionMenu();

    boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selected);

    void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedCount);
}
