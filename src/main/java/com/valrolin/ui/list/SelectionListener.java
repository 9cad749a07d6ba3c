/*
 * SelectionAdapter calls getSelectionMenu when the action mode is created, the action with
 * positions in ascending order, and the change callback after each toggle with the new count.
 */
package com.valrolin.ui.list;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import java.util.List;

/**
 * The multi-selection of a list: its action menu, an action on the selected positions, and each
 * change of a row's checked state.
 */
public interface SelectionListener {
    int getSelectionMenu();

    boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions);

    void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedCount);
}
