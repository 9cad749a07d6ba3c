/*
 * Callback contract through which bookmark fragments report attachment, fragment-level actions
 * with a Bundle of parameters, and actions on one or several DownloadItems.
 */
package zendenia.tubemate.v2.bookmarks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import zendenia.tubemate.core.DownloadItem;

import java.util.List;

public interface ActionListener {
    void onFragmentAttached(Fragment fragment);
    void onFragmentAction(Fragment fragment, int action, Bundle params);
    void onItemAction(Fragment fragment, int action, DownloadItem item);
    void onItemsAction(Fragment fragment, int action, List<DownloadItem> items);
}
