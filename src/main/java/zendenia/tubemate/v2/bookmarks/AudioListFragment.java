/*
 * Lists audio items from the shared MediaLibrary. The fragment is a library listener from onCreate
 * to onDestroy, and each library change reloads the adapter on the UI thread. The options menu
 * adds a sort entry whose dialog passes the chosen row to the library. The inherited
 * MediaListFragment builds the list from getItems and list type 2.
 */
package zendenia.tubemate.v2.bookmarks;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.v2.download.MediaLibrary;

import java.util.List;

public class AudioListFragment extends MediaListFragment implements MediaLibrary.LibraryListener {
    MediaLibrary library;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered here and removed in onDestroy, so library notifications reach
        // this fragment only while it exists.
        library = MediaLibrary.getInstance(getActivity());
        library.addListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort entry is added in code rather than inflated; onOptionsItemSelected recognises
        // it by R.id.audio_sort.
        menu.add(Menu.NONE, R.id.audio_sort, Menu.NONE, R.string.sort);
    }

    /** Sort asks for one of the DownloadItem sort modes. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item returns false, leaving it to the host activity or other fragments.
        if (item.getItemId() != R.id.audio_sort) return false;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort)
                .setItems(R.array.sort_modes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index in R.array.sort_modes, and it is passed
                        // unchanged as the sort mode.
                        library.sortAudios(which);
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onDestroy() {
        library.removeListener(this);
        super.onDestroy();
    }

    @Override
    List<DownloadItem> getItems() {
        return library.getAudios();
    }

    @Override
    int getListType() {
        return 2;
    }

    @Override
    public int getSelectionMenu() {
        return R.menu.selected_menu_audio;
    }

    @Override
    public void onLibraryChanged() {
        // RecyclerView adapters must be changed on the main thread, hence runOnUiThread. The
        // adapter is null before onCreateView and after onDestroyView, and then the update is
        // skipped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setItems(library.getAudios());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static class Builder {
        Bundle args;

        public Builder() {
            args = new Bundle();
        }

        public MediaListFragment build() {
            MediaListFragment instance = new AudioListFragment();
            instance.setArguments(args);
            return instance;
        }
    }
}
