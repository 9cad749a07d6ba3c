/*
 * Shows a list of HistoryItem entries in a RecyclerView: either the fixed site list from
 * SiteRegistry (type 0) or the user's bookmarks (type 1), which are read from Preferences when the
 * fragment is created. Clicks, deletes and moves go through BookmarkAdapter back to this fragment.
 * The fragment then reports them to an ActionListener that the host activity supplies through
 * ListenerProvider. Bookmark changes are written back as two pipe-separated strings on short-lived
 * background threads. The type must be set, through the Builder or saved state, before onCreate
 * runs, because onCreate decides from it which list to load.
 */
package zendenia.tubemate.v2.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valrolin.ui.recycler.ItemMoveListener;
import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.recycler.select.MultiSelectCallback;
import com.valrolin.util.Logger;
import com.valrolin.util.Preferences;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.v2.adapter.BookmarkAdapter;
import zendenia.tubemate.v2.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BookmarkFragment extends Fragment implements
        OnItemClickListener,
        MultiSelectCallback,
        ItemMoveListener {

    /**
     * Set only in onAttach, when the host implements ListenerProvider, and cleared in onDetach;
     * while it is null, onItemClick does nothing.
     */
    private ActionListener listener = null;

    public BookmarkAdapter adapter;
    // 0: built-in sites, 1: bookmarks
    private int type;
    private List<HistoryItem> items;

    private Preferences prefs;

    public int getType() { return type; }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.trace();
        super.onSaveInstanceState(outState);
        // A fragment recreated by the framework does not pass through the Builder, so the type
        // must come back from this bundle in onCreate.
        outState.putInt("type", type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the key is absent, getInt falls back to the current type, which is the value set by
        // the Builder.
        if (savedInstanceState != null)
            type = savedInstanceState.getInt("type", type);

        prefs = Preferences.getInstance();
        Logger.trace("%d, %s", type, getTag());

        items = new ArrayList<>();
        // Row 0 of siteUrls is skipped. For every other row, column 0 becomes the title and column
        // 1, with each "%s" removed, becomes the url, so "x?q=%s" turns into "x?q=".
        if (type == 0) {
            for (int i=1; i
                    < SiteRegistry.siteUrls.length; i++)
                items.add(new HistoryItem(SiteRegistry.siteUrls[i][0], SiteRegistry.siteUrls[i][1].replace("%s", ""), SiteRegistry.siteIcons[i]));
        }
        else if (type == 1)
            loadBookmarks();
    }

    @Override
    public void onDestroy() {
        Logger.trace();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace("%d", type);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_dummy, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        // The adapter shares the items list itself, so later changes to items appear once the
        // adapter is notified. The fragment serves as all three callbacks.
        adapter = new BookmarkAdapter((AppCompatActivity) getContext(), items, layoutManager, this, this, this, 2, type == 0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        adapter.attachToRecyclerView(recyclerView, false);
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        Logger.trace();
        // A new adapter is created in every onCreateView, so the old one is released here before
        // the view goes away.
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListenerProvider)
            listener = ((ListenerProvider) context).provideListener(this);

        if (listener != null)
            listener.onFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean canSwipeItem(int position) {
        return false;
    }

    @Override
    public void onItemClick(View v, int position) {
        // A position of -1 means the click no longer maps to a row.
        if (position == -1 || listener == null)
            return;

        Bundle args = new Bundle();
        // The url is read before any removal below, so the action reports the url of the deleted
        // item.
        args.putString("data", items.get(position).url);

        // The delete button removes the row and saves the list. It then reports action 3 for
        // bookmarks or 4 for type 2. Any other click reports action 1 with the url under "data".
        if (v.getId() == R.id.delete) {
            adapter.removeItem(position);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    saveBookmarks();
                }
            })).start();
            if (type == 1)
                listener.onFragmentAction(this, 3, args);
            else if (type == 2)
                listener.onFragmentAction(this, 4, args);
        }
        else
            listener.onFragmentAction(this, 1, args);
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        return false;
    }

    public void addBookmark(final HistoryItem bookmark) {
        // Duplicates are found through HistoryItem equality. The toast goes through runOnUiThread,
        // so this works when the method is called off the main thread.
        if (items.contains(bookmark)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.already_exist, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // keep the list bounded by dropping the last entry
        if (items.size() > 100)
            items.remove(items.get(items.size() - 1));

        // With 100 items nothing is dropped and the add makes 101. With 101 items the last entry
        // is dropped first, so the list stays at 101 and the new bookmark replaces the previous
        // last entry.
        items.add(bookmark);
        // The adapter is still null until onCreateView has run; the list is updated either way.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The save runs off the UI thread; only the confirmation toast is posted back to
                // it.
                saveBookmarks();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        })).start();
    }

    private void loadBookmarks() {
        // If l.bm_urls has never been written, the built-in sites are used as the first bookmarks.
        // StringTokenizer skips empty tokens, so the trailing "|" written by saveBookmarks yields
        // no empty entry.
        String urls = prefs.getString("l.bm_urls", null);
        String titles = prefs.getString("l.bm_titles", null);
        if (urls == null) {
            for (int i=1; i
                    < SiteRegistry.siteUrls.length; i++)
                items.add(new HistoryItem(SiteRegistry.siteUrls[i][0], SiteRegistry.siteUrls[i][1].replace("%s", ""), SiteRegistry.siteIcons[i]));
        }
        else {
            StringTokenizer urlTokens = new StringTokenizer(urls, "|"), titleTokens = null;
            if (titles != null)
                titleTokens = new StringTokenizer(titles, "|");
            while (urlTokens.hasMoreTokens()) {
                String url = urlTokens.nextToken();
                // Titles are paired with urls by position. When titles run out or were never
                // stored, a name is derived from the url.
                String title = titleTokens != null && titleTokens.hasMoreTokens() ? titleTokens.nextToken() : SiteRegistry.getSiteNameFromUrl(url);
                items.add(new HistoryItem(title, url, SiteRegistry.getSiteIcon(url)));
            }
        }

        // bookmarks stored under the older keys are appended as well
        urls = prefs.getString("l.url_list", null);
        StringTokenizer titleTokens = null;
        // The same parsing is applied to the older keys, and the results are added after the
        // current entries.
        if (urls != null) {
            titles = prefs.getString("l.bookmark_titles", null);
            StringTokenizer urlTokens = new StringTokenizer(urls, "|");
            if (titles != null)
                titleTokens = new StringTokenizer(titles, "|");
            while (urlTokens.hasMoreTokens()) {
                String url = urlTokens.nextToken();
                String title = titleTokens != null && titleTokens.hasMoreTokens() ? titleTokens.nextToken() : SiteRegistry.getSiteNameFromUrl(url);
                items.add(new HistoryItem(title, url, SiteRegistry.getSiteIcon(url)));
            }
        }
    }

    /**
     * Every entry is followed by "|", so items a and b give "a|b|". This runs on background
     * threads started by the click, add and move handlers.
     */
    public void saveBookmarks() {
        if (items != null) {
            String urlList = "", titleList = "";
            for (int i=0; i
                    < items.size(); i++) {
                HistoryItem item = items.get(i);
                urlList += item.url + "|";
                // A "|" in a title would split it on loading, so it is kept as a broken bar
                titleList += item.title.replace('|', '\u00a6') + "|";
            }

            // Removing the older keys here keeps loadBookmarks from appending those entries again
            // on the next load.
            prefs.putString("l.bm_urls", urlList)
                    .putString("l.bm_titles", titleList)
                    .remove("l.url_list")
                    .remove("l.bookmark_titles")
                    .apply();
        }
    }

    @Override
    public int getActionMenuId() {
        return 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public boolean canMoveItem(int from, int to) {
        // Only the built-in list (type 0) refuses reordering.
        return type != 0;
    }

    @Override
    public void onItemMoved(int from, int to) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                saveBookmarks();
            }
        })).start();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> checkedPositions) {
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedCount) {
    }


    /**
     * Builds a fragment and writes the type and the arguments bundle straight into the new
     * instance before it is attached.
     */
    public static class Builder {
        Bundle arguments;
        private List<HistoryItem> items;
        private int type;

        public Builder() {
            arguments = new Bundle();
        }

        public BookmarkFragment build() {
            BookmarkFragment fragment = new BookmarkFragment();
            fragment.setArguments(arguments);
            fragment.items = items;
            fragment.type = type;
            return fragment;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }
    }
}
