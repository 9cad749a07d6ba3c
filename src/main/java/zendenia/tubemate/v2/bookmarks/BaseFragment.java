package zendenia.tubemate.v2.bookmarks;

import android.support.v4.app.Fragment;

/**
 * Contract the host uses for back handling and resetting; handleBackPress returns true when
 * consumed.
 */
public abstract class BaseFragment extends Fragment {
    public abstract boolean handleBackPress();
    public abstract void closeSelection();
    public abstract void resetState();
}
