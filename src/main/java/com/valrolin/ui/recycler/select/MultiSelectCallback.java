/*
 * Matches SelectionListener method for method, with the menu resource given by getActionMenuId and
 * the action's positions named checkedPositions.
 */
package com.valrolin.ui.recycler.select;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import java.util.List;

/**
 * The multi-selection of a list: its action menu (0 for none), an action on the selected
 * positions, and each change of a row's checked state.
 */
public interface MultiSelectCallback {
    int getActionMenuId();

    boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> checkedPositions);

    void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedCount);
}
