/*
 * Callbacks for a whole list being loaded or changed, or for one item changing at a position.
 */
package zendenia.tubemate.v2.callback;

import java.util.List;

/**
 * Told of a list's changes; may be called on any thread.
 */
public interface ListCallback {
    void onListLoaded(List items);

    void onListChanged();

    void onItemChanged(int position);
}
