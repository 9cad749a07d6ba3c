/*
 * Matches OnItemMoveListener method for method, with canSwipeItem and canMoveItem as the checks
 * made before a swipe or a move step.
 */
package com.valrolin.ui.recycler;

/**
 * Reordering a list by dragging: onItemMove for each step, onItemMoved once the row is dropped.
 */
public interface ItemMoveListener {
    boolean canSwipeItem(int position);

    void onItemMove(int fromPosition, int toPosition);

    boolean canMoveItem(int from, int to);

    void onItemMoved(int from, int to);
}
