/*
 * Shared base for downloaded-media lists. It builds a RecyclerView with a MediaAdapter over the
 * subclass's getItems and getListType, plus a search field, opened from a floating button, that
 * filters the adapter as the text changes. Taps go through ItemMenuHelper, which calls back into
 * handleItemAction. Selection-mode menu items map to numeric action codes, and both paths end at
 * the ActionListener supplied by a ListenerProvider host. Subclasses supply the items, list type
 * and selection menu, and replace adapter contents when their data changes.
 */
package zendenia.tubemate.v2.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.SelectionListener;
import com.valrolin.util.Logger;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.v2.ItemActionHandler;
import zendenia.tubemate.v2.ItemMenuHelper;
import zendenia.tubemate.v2.adapter.MediaAdapter;

import java.util.ArrayList;
import java.util.List;

abstract public class MediaListFragment extends BaseFragment implements View.OnClickListener,
        OnItemClickListener, SelectionListener, ItemActionHandler {
    /**
     * Created in onCreateView and set to null in onDestroyView; subclass callbacks check it for
     * null before touching it.
     */
    protected MediaAdapter adapter;
    protected View searchFab;
    protected SearchView searchView;
    protected ActionListener listener;
    /**
     * Rebuilt on every attach with this fragment as its action handler, so menu choices arrive at
     * handleItemAction.
     */
    private ItemMenuHelper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the search button registers this fragment as click listener.
        switch (v.getId()) {
            case R.id.media_search_fab:
                showSearch();
                break;
        }
    }

    private void showSearch() {
        // Selection is cleared first so that the action mode and the search field are never open
        // together.
        if (adapter.isSelecting()) {
            adapter.clearSelection();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        searchView.setVisibility(View.VISIBLE);
        searchFab.setVisibility(View.GONE);
        searchView.requestFocus();
        // Forces the soft keyboard open for the focused search field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideSearch() {
        // Clearing the query and the adapter filter restores the full list. Without this, the
        // adapter would keep its last filtered subset after search closes.
        searchView.setQuery("", false);
        searchView.setVisibility(View.GONE);
        searchFab.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        adapter.getFilter().filter("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Items come from the subclass before the adapter exists, so they must be ready by
        // onCreateView.
        List<DownloadItem> items = getItems();

        View view = inflater.inflate(R.layout.v3_fragment_media, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerview);
        searchFab = view.findViewById(R.id.media_search_fab);
        searchFab.setOnClickListener(this);

        searchView = (SearchView) view.findViewById(R.id.media_search);
        // Non-iconified, so the field shows a text box at once instead of a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.log(query);
                // Returning false keeps the SearchView's default submit handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.log(newText);
                // Every keystroke refilters, e.g. typing "ab" runs the filter for "a" and then for
                // "ab".
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(list.getContext());

        // getContext is cast to AppCompatActivity, so the host must be one.
        adapter = new MediaAdapter((AppCompatActivity) getContext(), items,
                getListType(), layoutManager, this, this, null, 1);

        list.setAdapter(adapter);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setLayoutManager(layoutManager);
        // Touches on the list are forwarded to the activity, which must implement
        // View.OnTouchListener. Returning false lets the list still scroll and handle the touch
        // itself.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((View.OnTouchListener) getActivity()).onTouch(v, event);
                return false;
            }
        });
        adapter.attachToRecyclerView(list, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        Logger.trace();
        // An open search is closed before the adapter is released, so the keyboard is hidden and
        // the filter reset while the views still exist.
        if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        adapter.release();
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a ListenerProvider host the listener stays null, and clicks and actions are then
        // dropped.
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider) context).provideListener(this);
        }
        helper = new ItemMenuHelper(context, this, true);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position -1 means there is no adapter position, so the tap is ignored.
        if (position != -1) {
            ((View.OnTouchListener) getActivity()).onTouch(view, null);

            // Without a listener, taps do nothing, since every helper path ends at
            // handleItemAction.
            if (listener != null) {
                DownloadItem item = adapter.getItem(position);
                switch (view.getId()) {
                    // The overflow button opens the item menu. Any other view in the row is
                    // interpreted by the helper according to which view was tapped.
                    case R.id.dw_list_btn_more:
                        helper.showMenu(item);
                        break;
                    default:
                        helper.handleClick(view, item);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        ((View.OnTouchListener) getActivity()).onTouch(view, null);
        // Returns false so the long press is not consumed here.
        return false;
    }


    @Override
    public boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions) {
        boolean processed = false;
        // Positions are converted to items before any action, so the listener receives
        // DownloadItems rather than adapter positions.
        List<DownloadItem> items = new ArrayList<>();
        for (int position : positions) {
            items.add(adapter.getItem(position));
        }
        // action code passed to the listener; 0 means unhandled
        int action = 0;

        // Each selection menu id maps to a fixed code. An unmatched id leaves the code at 0, and
        // then nothing is sent.
        switch (item.getItemId()) {
            case R.id.edit_selected:
                action = 2002;
                break;
            case R.id.move_selected:
                action = 1025;
                break;
            case R.id.delete_selected:
                action = 1020;
                break;
            case R.id.add_selected_to_playlist:
                action = 1008;
                break;
            default:
                break;
        }
        // The action mode is finished only once a listener has received the items; without a
        // listener the selection stays open and false is returned.
        if (action != 0 && listener != null) {
            listener.onItemsAction(this, action, items);
            processed = true;
            mode.finish();
        }
        return processed;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedItemCount) {
        mode.setTitle(String.valueOf(checkedItemCount));
    }


    @Override
    public void handleItemAction(final int id, DownloadItem item) {
        // Single-item actions from ItemMenuHelper are passed on as they are, tagged with this
        // fragment.
        if (listener != null) {
            listener.onItemAction(this, id, item);
        }
    }


    @Override
    public boolean handleBackPress() {
        boolean isHandled = true;
        // Back first clears selection, then closes search, and only otherwise returns false to the
        // host.
        if (adapter.isSelecting()) {
            adapter.clearSelection();
        } else if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    public void closeSelection() {
        // Unlike back handling, both selection and search are closed in the same call.
        if (adapter.isSelecting()) {
            adapter.clearSelection();
        }
        if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
    }

    @Override
    public void resetState() {
        closeSelection();
    }

    /**
     * Called once per onCreateView; the returned list becomes the adapter's initial data.
     */
    abstract List<DownloadItem> getItems();

    /**
     * Passed to MediaAdapter; subclasses return a fixed number.
     */
    abstract int getListType();
}
