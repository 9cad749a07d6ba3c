/*
 * Lets a host context give each attaching fragment its ActionListener.
 */
package zendenia.tubemate.v2.bookmarks;

import android.support.v4.app.Fragment;

public interface ListenerProvider {
    ActionListener provideListener(Fragment fragment);
}
