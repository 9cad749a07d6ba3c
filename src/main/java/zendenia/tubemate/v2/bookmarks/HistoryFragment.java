/*
 * Shows browsing history from TubeDatabase in a RecyclerView. The user can tap entries, delete
 * one, delete several through selection mode, or clear them all. After every change the adapter is
 * reloaded from the database rather than edited in place. If the hosting context is a
 * ListenerProvider, it supplies an ActionListener on attach. Item taps forward the entry URL to
 * that listener as fragment action 1, or as action 4 after a delete.
 */
package zendenia.tubemate.v2.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.SelectionListener;
import com.valrolin.util.Logger;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.TubeDatabase;
import zendenia.tubemate.v2.adapter.HistoryAdapter;
import zendenia.tubemate.v2.model.HistoryItem;

import java.util.List;

public class HistoryFragment extends BaseFragment implements View.OnClickListener,
        OnItemClickListener, SelectionListener {
    HistoryAdapter adapter;
    TubeDatabase store;
    /**
     * Stays null when the host is not a ListenerProvider, and is cleared again on detach.
     */
    private ActionListener listener = null;


    @Override
    public void onClick(View v) {
        // Only the delete-all button registers this fragment as its click listener, so any click
        // here empties the history and reloads the now-empty list.
        store.clearHistory();
        adapter.setItems(store.getHistory());
    }

    public static class Builder {
        Bundle args;

        public Builder() {
            args = new Bundle();
        }

        public HistoryFragment build() {
            HistoryFragment instance = new HistoryFragment();
            instance.setArguments(args);
            return instance;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // store must be set before onCreateView, which reads the initial history from it.
        store = TubeDatabase.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace();

        // The fragment serves as both the item-click and the selection listener, so row taps and
        // selection-mode events come back to the methods below.
        adapter = new HistoryAdapter(getActivity(), this, this, store.getHistory());
        View v = inflater.inflate(R.layout.v3_fragment_history, container, false);
        RecyclerView historyList = (RecyclerView) v.findViewById(R.id.recyclerview);
        historyList.setAdapter(adapter);
        historyList.setItemAnimator(new DefaultItemAnimator());
        historyList.setLayoutManager(new LinearLayoutManager(historyList.getContext()));
        // The delete-all button is wired to onClick.
        v.findViewById(R.id.btn_history_delete_all).setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no provider the listener stays null, and onItemClick then ignores every tap.
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider) context).provideListener(this);
        }
        if (listener != null) {
            // The host is told about attachment only when it actually supplied a listener.
            listener.onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that taps arriving after detach are not sent to the old host.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getSelectionMenu() {
        return R.menu.selected_menu;
    }

    @Override
    public boolean onSelectionAction(ActionMode mode, MenuItem item, List<Integer> positions) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.delete_selected:
                // All ids are looked up and deleted before the list is reloaded. getItem resolves
                // positions against the adapter's current data, so reloading inside the loop would
                // shift them. For example, after deleting position 0, old position 2 would become
                // 1.
                for (int position : positions) {
                    store.deleteHistory(adapter.getItem(position).id);
                }
                adapter.setItems(store.getHistory());
                // Ending the action mode leaves selection mode once the rows are gone.
                mode.finish();
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, boolean checked, int checkedItemCount) {
        // The title shows the selected count, e.g. "3" when three rows are checked.
        mode.setTitle(String.valueOf(checkedItemCount));
    }

    @Override
    public void onItemClick(View view, int position) {
        // -1 means the row has no adapter position (RecyclerView.NO_POSITION), so there is no item
        // to act on.
        if (position == -1) return;

        if (listener != null) {
            HistoryItem item = adapter.getItem(position);
            Bundle results = new Bundle();
            // The entry URL travels to the listener under the key "data" for both actions.
            results.putString("data", item.url);
            // The row's delete button has its own view id, and any other view counts as a plain
            // tap on the entry.
            if (view.getId() == R.id.delete) {
                final long id = item.id;
                store.deleteHistory(id);
                adapter.setItems(store.getHistory());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
                listener.onFragmentAction(this, 4, results);
            } else {
                listener.onFragmentAction(this, 1, results);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Long presses are not consumed here.
        return false;
    }


    @Override
    public boolean handleBackPress() {
        boolean isHandled = true;
        // Back first leaves selection mode. Only when nothing is selected does it return false, so
        // the host can handle the press.
        if (adapter.isSelecting()) {
            adapter.clearSelection();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    public void closeSelection() {
        if (adapter.isSelecting()) {
            adapter.clearSelection();
        }
    }

    @Override
    public void resetState() {
        // History has no search field, so resetting only closes selection.
        closeSelection();
    }
}
