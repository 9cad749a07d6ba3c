/*
 * Lists video items supplied by DownloadService. onCreate binds to the service through EventBus.
 * Once the service is connected and ready, a ListCallback is registered whose events replace or
 * refresh the adapter contents via this fragment's Handler. Until the first onListLoaded, the list
 * shown is the empty one created in onCreate. Unbinding happens in onDestroy.
 */
package zendenia.tubemate.v2.bookmarks;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;

import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.SelectionListener;
import com.valrolin.util.Logger;
import com.valrolin.util.service.EventBus;
import zendenia.tubemate.beta.DownloadService;
import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.v2.ItemActionHandler;
import zendenia.tubemate.v2.callback.ListCallback;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends MediaListFragment implements EventBus.ConnectionListener<DownloadService>,
        OnItemClickListener, SelectionListener, ItemActionHandler {
    private EventBus serviceBinder;
    private DownloadService service;
    private List<DownloadItem> items;
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so the
     * posted adapter updates below run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();
        super.onCreate(savedInstanceState);

        // Starts empty so that onCreateView has a list before the service delivers one.
        items = new ArrayList<>();
        serviceBinder = new EventBus(getContext(), this);
        serviceBinder.bind(DownloadService.class);
    }

    @Override
    List<DownloadItem> getItems() {
        return items;
    }

    @Override
    int getListType() {
        // Video list type passed to MediaAdapter.
        return 0;
    }

    @Override
    public int getSelectionMenu() {
        return R.menu.selected_menu_video;
    }

    @Override
    public void onDestroy() {
        Logger.trace();
        // The binding is released even when the service never connected or already disconnected.
        if (serviceBinder != null) {
            serviceBinder.unbind();
        }
        super.onDestroy();
    }

    public void loadItems() {
        // Needs a connected service; it is only reached from onServiceConnected or the service's
        // ready callback.
        service.registerListCallback(new ListCallback() {
            @Override
            public void onListLoaded(List items) {
                // The field is replaced even when no adapter exists, so a later onCreateView picks
                // up the loaded list through getItems.
                VideoListFragment.this.items = items;
                if (adapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(VideoListFragment.this.items);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onListChanged() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // The stored list reference is handed back, so the refresh shows
                            // whatever that list holds now.
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onItemChanged(final int position) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // Only the one row is rebound, which avoids redrawing the whole list
                            // for a single item's change.
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, DownloadService service) {
        Logger.trace();
        this.service = service;
        // If the service is already ready, loading starts at once; otherwise it waits for the
        // ready callback.
        if (this.service.ready) {
            loadItems();
        } else {
            this.service.setOnReadyCallback(new DownloadService.ReadyCallback() {
                @Override
                public void onReady() {
                    Logger.trace();
                    loadItems();
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.trace();
        // Clearing the reference stops later code from using a disconnected service.
        service = null;
    }

    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static class Builder {
        Bundle args;

        public Builder() {
            args = new Bundle();
        }

        public VideoListFragment build() {
            VideoListFragment instance = new VideoListFragment();
            instance.setArguments(args);
            return instance;
        }
    }
}
