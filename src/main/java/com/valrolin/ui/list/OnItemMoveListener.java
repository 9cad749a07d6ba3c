/*
 * Splits a drag into checks (canSwipe, canMove) and events, with positions given as from and to.
 */
package com.valrolin.ui.list;

/**
 * Reordering a list by dragging: onItemMove for each step, onItemMoved once the row is dropped.
 */
public interface OnItemMoveListener {
    boolean canSwipe(int position);

    void onItemMove(int from, int to);

    boolean canMove(int from, int to);

    void onItemMoved(int from, int to);
}
