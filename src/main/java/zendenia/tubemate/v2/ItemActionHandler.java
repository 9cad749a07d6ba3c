/*
 * The callback that item menus use to run an action code on one download item.
 */
package zendenia.tubemate.v2;

import zendenia.tubemate.core.DownloadItem;

/**
 * Takes an action on one list item; id is the action code the host's ActionListener acts on.
 */
public interface ItemActionHandler {
    void handleItemAction(int id, DownloadItem item);
}
