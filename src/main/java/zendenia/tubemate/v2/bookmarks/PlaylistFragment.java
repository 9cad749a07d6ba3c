/*
 * Shows the shared playlists as a list and, after a tap, a details pane with the entries of one
 * playlist. The field selectedIndex is the mode switch: -1 means the playlist list is showing, and
 * any other value is the index in playlists whose details are open. openDetails sets it, and
 * closeDetails resets it only when its fade-out ends. All edits (add, rename, remove, move, save)
 * go through the shared PlayerController, which calls back into onPlaylistsChanged while the view
 * exists. The host activity must implement View.OnTouchListener and may supply a listener that is
 * cast to a player callback to start playback.
 */
package zendenia.tubemate.v2.bookmarks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrolin.ui.image.ImageCallback;
import com.valrolin.ui.image.ImageDownloader;
import com.valrolin.ui.image.ImageRequest;
import com.valrolin.ui.image.ImageResult;
import com.valrolin.ui.image.LocalFileSource;
import com.valrolin.ui.image.UrlSource;
import com.valrolin.ui.list.OnItemClickListener;
import com.valrolin.ui.list.OnItemMoveListener;
import com.valrolin.ui.list.selection.SelectionCallback;
import com.valrolin.util.Logger;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.beta.TubeMate;
import zendenia.tubemate.core.DownloadItem;
import zendenia.tubemate.core.Playlist;
import zendenia.tubemate.core.PlaylistEntry;
import zendenia.tubemate.core.SiteRegistry;
import zendenia.tubemate.v2.adapter.PlaylistAdapter;
import zendenia.tubemate.v2.adapter.PlaylistItemAdapter;
import zendenia.tubemate.v2.player.PlayerController;
import zendenia.tubemate.v2.player.VideoPlayerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener, OnItemClickListener,
        SelectionCallback, OnItemMoveListener, VideoPlayerFragment {

    /**
     * Adapter positions and selectedIndex are indexes into this list, and index 0 is special: it
     * can't be deleted and is offered as "save new playlist". The list is replaced in onCreateView
     * and onPlaylistsChanged.
     */
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Shared singleton fetched in onCreate, so it is set before onCreateView reads playlists from
     * it.
     */
    private PlayerController playlistManager;
    private PlaylistAdapter playlistAdapter;
    /**
     * Shows the entries of the open playlist; it starts empty and is filled by openDetails through
     * setPlaylist.
     */
    private PlaylistItemAdapter detailsAdapter;
    private RecyclerView playlistList, detailsList;
    private View detailsLayout;
    private TextView titleView;
    /**
     * -1 means no playlist is open; see isPlaylistSelected.
     */
    private int selectedIndex = -1;
    /**
     * Set only after the slide animation started by a row tap; openPlaylistById clears it, and
     * back press closes details only while it is true.
     */
    private boolean detailsPending;
    /**
     * Header image for the details pane, taken from the tapped row's image or loaded in
     * openPlaylistById.
     */
    private Bitmap thumbnail;
    /**
     * Set in onAttach from a ListenerProvider host and cleared in onDetach; playback calls cast it
     * to the player callback.
     */
    private ActionListener listener;
    /**
     * Floating menu placed by showMenu; hidden on item click, on a menu action, or on the next
     * touch of the list.
     */
    private LinearLayout menuLayout;
    private TextView menuRename;
    private View menuDelete, menuPlayAsAudio;
    private View fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace();
        playlistManager = PlayerController.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.trace();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Logger.trace();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace();

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.v3_fragment_playlist, container, false);
        playlistList = (RecyclerView) v.findViewById(R.id.recyclerview);
        detailsLayout = v.findViewById(R.id.playlist_details_layout);
        titleView = (TextView) v.findViewById(R.id.playlist_title);
        v.findViewById(R.id.playlist_back).setVisibility(View.VISIBLE);
        // A tap that reaches the root view fades the details out and returns to the playlist list.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetails();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        playlists = playlistManager.getPlaylists();
        // The fragment serves as the click, selection and move callback for the adapter, and the
        // adapter shares this list instance until setPlaylists replaces it.
        playlistAdapter = new PlaylistAdapter((AppCompatActivity) getContext(), playlists, layoutManager, this, this, this, 1);
        playlistList.setAdapter(playlistAdapter);
        playlistList.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        playlistList.setItemAnimator(itemAnimator);
        playlistAdapter.attachToRecyclerView(playlistList, false);
        // Touches are forwarded to the activity, which must implement View.OnTouchListener or the
        // cast throws. Returning false leaves scrolling and clicks to the RecyclerView.
        playlistList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((View.OnTouchListener)getActivity()).onTouch(v, event);
                return false;
            }

        });

        // A second layout manager is needed because one LayoutManager can serve only one
        // RecyclerView.
        layoutManager = new LinearLayoutManager(getContext());
        detailsAdapter = new PlaylistItemAdapter((AppCompatActivity)getContext(), new ArrayList<>(), layoutManager, this, this, this, 1);
        detailsList = (RecyclerView) detailsLayout.findViewById(R.id.playlist_details_recyclerview);
        // Starts transparent so openDetails can fade it in with alpha(1).
        detailsList.setAlpha(0);
        detailsList.setAdapter(detailsAdapter);
        detailsList.setLayoutManager(layoutManager);
        detailsList.setItemAnimator(new DefaultItemAnimator());
        detailsAdapter.attachToRecyclerView(detailsList, false);
        detailsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((View.OnTouchListener)getActivity()).onTouch(v, event);
                return false;
            }
        });
        fab = v.findViewById(R.id.playlist_fab);
        fab.setOnClickListener(this);

        menuLayout = (LinearLayout) v.findViewById(R.id.playlist_menu_layout);
        menuRename = (TextView) v.findViewById(R.id.playlist_menu_rename);
        menuDelete = v.findViewById(R.id.playlist_menu_delete);
        menuPlayAsAudio = v.findViewById(R.id.playlist_play_as_audio);
        menuLayout.setVisibility(View.GONE);

        // selectedIndex lives on the fragment instance, so if the view is recreated while a
        // playlist is open, the details pane is rebuilt.
        if (isPlaylistSelected())
            openDetails(selectedIndex);
        // Registered here and removed in onDestroyView, so controller callbacks only arrive while
        // the views exist.
        playlistManager.addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        Logger.trace();
        playlistManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null unless the host implements ListenerProvider.
        if (context instanceof ListenerProvider)
            listener = ((ListenerProvider)context).provideListener(this);
        if (listener != null)
            listener.onFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        Logger.trace();
        listener = null;
        super.onDetach();
    }

    @Override
    public int getSelectionMenu() {
        // In details mode the action menu acts on entries; otherwise it acts on playlists.
        return isPlaylistSelected() ? R.menu.action_menu_playlist : R.menu.selected_menu;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selected) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.delete_selected:
                if (isPlaylistSelected()) {
                    // selected holds entry positions in the open playlist. The entries are
                    // collected before anything is removed, so the positions don't shift during
                    // the loop.
                    Playlist playlist = playlists.get(selectedIndex);
                    List<PlaylistEntry> removedEntries = new ArrayList<>();
                    for (int index: selected) {
                        removedEntries.add(playlist.get(index));
                    }
                    playlistManager.removeItems(playlist, removedEntries);
                    detailsAdapter.notifyDataSetChanged();
                } else {
                    // the first playlist can't be deleted
                    final List<Playlist> removedPlaylists = new ArrayList<>();
                    // For example, selected [0, 2, 3] removes only the playlists at 2 and 3.
                    for (int index : selected) {
                        if (index != 0)
                            removedPlaylists.add(playlists.get(index));
                    }
                    playlistManager.removePlaylists(removedPlaylists);
                }
                mode.finish();
                done = true;
                break;

            case R.id.move_selected:
                // Entries are looked up in the open playlist and handed to the controller, which
                // also receives the activity.
                List<PlaylistEntry> movedEntries = new ArrayList<>();
                for (int index: selected) {
                    movedEntries.add(playlists.get(selectedIndex).get(index));
                }
                playlistManager.moveItems(getActivity(), movedEntries);
                mode.finish();
                done = true;
                break;

            default:
                break;
        }
        // True only for the two handled ids, so any other menu item is reported as not handled.
        return done;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, boolean checked, int checkedCount) {
        // The action bar title shows how many items are checked, e.g. "3".
        actionMode.setTitle(String.valueOf(checkedCount));
    }

    @Override
    public void onItemClick(View v, final int position) {
        // Clicks that arrive while a row has no adapter position are ignored.
        if (position == RecyclerView.NO_POSITION)
            return;
        ((View.OnTouchListener)getActivity()).onTouch(v, null);
        if (menuLayout.getVisibility() == View.VISIBLE)
            menuLayout.setVisibility(View.GONE);
        // In details mode, position is an entry index and playback starts from that entry.
        if (isPlaylistSelected()) {
            final Playlist playlist = playlists.get(selectedIndex);
            if (listener != null)
                ((TubeMate.PlayerCallback)listener).playFromList(playlist, position, playlist.type);
        } else {
            final Playlist playlist = playlists.get(position);
            switch (v.getId()) {
                // The row's play button passes -1 as the start position, while the details play
                // button passes 0.
                case R.id.playlist_play:
                    ((TubeMate.PlayerCallback)listener).playFromList(playlist, -1, playlist.type);
                    break;

                case R.id.playlist_more:
                    showMenu(v, position, playlist);
                    break;

                // A tap elsewhere on a row keeps its bitmap for the header and slides the list up
                // by the row's y, e.g. a row at y=300 gives translationY -300, so the row reaches
                // the top. When the slide ends, details open.
                default: {
                    ImageView imageView = (ImageView) v.findViewById(R.id.playlist_image);
                    // The row image must hold a BitmapDrawable, or this cast throws.
                    thumbnail = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    playlistList.animate().translationY(-v.getY()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            openDetails(position);
                            // Set after openDetails so that a back press from this state closes
                            // the details.
                            detailsPending = true;
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Fills and places the floating menu for one playlist, binding fresh click handlers to that
     * playlist on every call. Position 0 gets "save new playlist" and no delete button; other
     * positions get edit and delete.
     */
    private void showMenu(View v, int position, final Playlist playlist) {
        final boolean isNew = (position == 0);

        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        if (isNew) {
            menuRename.setText(R.string.save_new_playlist);
            menuDelete.setVisibility(View.GONE);
        } else {
            menuRename.setText(R.string.edit);
            menuDelete.setVisibility(View.VISIBLE);
        }
        // Only type 1 playlists offer play-as-audio, which replays the same playlist with type 0
        // from start position -1.
        if (playlist.type == 1) {
            menuPlayAsAudio.setVisibility(View.VISIBLE);
            menuPlayAsAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TubeMate.PlayerCallback)listener).playFromList(playlist, -1, 0);
                    menuLayout.setVisibility(View.GONE);
                }
            });
        } else
            menuPlayAsAudio.setVisibility(View.GONE);
        // Placed two row heights above the row's screen top, e.g. a row at screen y 800 with
        // height 100 puts the menu at y 600.
        menuLayout.setY(xy[1] - v.getHeight() * 2);
        menuLayout.setVisibility(View.VISIBLE);
        menuRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.v3_playlist_new, null);
                final RadioGroup typeGroup = (RadioGroup) dialogView.findViewById(R.id.type);
                final TextView titleInput = (TextView) dialogView.findViewById(R.id.new_playlist_title);
                final TextView descInput = (TextView) dialogView.findViewById(R.id.new_playlist_desc);
                // For a new playlist, title and description start blank.
                if (isNew) {
                    // With type 0 the type buttons are disabled. If none is checked, the type check
                    // below is not R.id.audio, so type becomes 1.
                    if (playlist.type == 0) {
                        for (int i = 0; i < typeGroup.getChildCount(); i++)
                            typeGroup.getChildAt(i).setEnabled(false);
                    } else {
                        typeGroup.check(R.id.video);
                    }
                } else {
                    // Editing pre-fills the fields and hides the type choice, so an existing
                    // playlist keeps its type.
                    titleInput.setText(playlist.getTitle());
                    descInput.setText(playlist.getSubtitle());
                    typeGroup.setVisibility(View.GONE);
                    ((TextView)dialogView.findViewById(R.id.new_playlist_header)).setText(R.string.edit);
                }
                new AlertDialog.Builder(getContext()).setView(dialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String title = titleInput.getText().toString();
                                        String desc = descInput.getText().toString();
                                        if (isNew) {
                                            // The audio button gives type 0, and any other state,
                                            // including none checked, gives type 1.
                                            int type = (typeGroup.getCheckedRadioButtonId() == R.id.audio) ? 0 : 1;
                                            // The tapped playlist is passed to the constructor
                                            // along with the typed title, description and type.
                                            Playlist newPlaylist = new Playlist(title, desc, playlist, type);
                                            playlistManager.addPlaylist(newPlaylist);
                                        } else {
                                            // The controller is told about the rename first, then
                                            // the in-memory title and subtitle are updated to
                                            // match the dialog.
                                            playlistManager.renamePlaylist(playlist, title);
                                            playlist.title = title;
                                            playlist.subtitle = descInput.getText().toString();
                                            // The details header is updated only while a playlist
                                            // is open.
                                            if (isPlaylistSelected())
                                                titleView.setText(title);
                                        }
                                        // Runs after both the add and the edit branch, so the list
                                        // shows the new name or playlist.
                                        playlistAdapter.notifyDataSetChanged();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }
                        )
                        .setCancelable(true)
                        .show();
                // The menu hides as soon as the dialog is shown, without waiting for the user's
                // answer.
                menuLayout.setVisibility(View.GONE);

            }
        });
        menuDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.do_you_really_want_remove_it)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // removePlaylists takes a list, so the single playlist is
                                        // wrapped.
                                        playlistManager.removePlaylists(Collections.singletonList(playlist));
                                        playlistAdapter.notifyDataSetChanged();
                                        // If details are open, they are closed, since the pane may
                                        // be showing the playlist just removed.
                                        if (isPlaylistSelected())
                                            closeDetails();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }
                        )
                        .setCancelable(true)
                        .show();
                menuLayout.setVisibility(View.GONE);
            }
        });
        // One-shot listener on whichever list is visible: the first touch hides the menu, then
        // clears the list's touch listener to null. It replaces the listener set in onCreateView.
        if (!isPlaylistSelected()) {
            playlistList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuLayout.setVisibility(View.GONE);
                    playlistList.setOnTouchListener(null);
                    return false;
                }
            });
        } else {
            detailsList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuLayout.setVisibility(View.GONE);
                    detailsList.setOnTouchListener(null);
                    return false;
                }
            });
        }
    }

    @Override
    public void onPlaylistsChanged() {
        Logger.trace();
        if (playlistManager != null) {
            playlists = playlistManager.getPlaylists();
            playlistAdapter.setPlaylists(playlists);
            playlistAdapter.notifyDataSetChanged();
            if (isPlaylistSelected()) {
                detailsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the playlist whose title equals playlistId, loading a header thumbnail from its first
     * entry first. The loop does not stop at a match, so with duplicate titles each one is opened
     * in turn and the last one stays open.
     */
    public void openPlaylistById(String playlistId) {
        // Cleared so that a back press after this call is left to the host (handleBackPress
        // returns false).
        detailsPending = false;
        for (int i = 0; i < playlists.size(); i++) {
            final Playlist playlist = playlists.get(i);
            if (playlist.title.equals(playlistId)) {
                if (isPlaylistSelected())
                    closeDetails();
                if (!playlist.isEmpty()) {
                    PlaylistEntry entry = playlist.get(0);
                    final DownloadItem item = entry.item;
                    String url = null, imageUri = null;
                    // A downloaded entry gives its local image path and image URL. An entry with
                    // only a source gives a URL from SiteRegistry and a path built from its
                    // videoId.
                    if (item != null) {
                        imageUri = item.getImagePath();
                        url = item.getImageUrl();
                    } else if (entry.source != null) {
                        url = SiteRegistry.getSiteUrl(entry.siteId, 4, entry.videoId);
                        // Cached under imageDir; imageDir "d" and videoId "s" give "d/s.jpg".
                        imageUri = String.format("%s/%s.jpg", DownloadItem.imageDir, entry.videoId);
                    }
                    // A thumbnail is requested only when both the URL and the local path are
                    // known.
                    if (url != null && imageUri != null) {
                        try {
                            // query thumbnail
                            ImageRequest request = new ImageRequest(imageUri, new ImageCallback() {
                                @Override
                                public boolean isActive() {
                                    return true;
                                }

                                @Override
                                public void onImageLoaded(Bitmap bitmap) {
                                    thumbnail = bitmap;
                                    ((ImageView) detailsLayout.findViewById(R.id.playlist_image)).setImageBitmap(thumbnail);
                                }

                                @Override
                                public void onResult(ImageRequest downloader, ImageResult result) {

                                }
                            }).fromUrl(new UrlSource(url));
                            if (false) {
                                boolean isAudio = DownloadItem.isAudio(item.getExtension());
                                request.fromFile(new LocalFileSource(null, isAudio));
                            }
                            // The value returned by load is kept as thumbnail, and openDetails
                            // below shows it if it is not null.
                            thumbnail = ImageDownloader.getInstance().load(request);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
                openDetails(i);
            }
        }
    }

    /**
     * Switches to details mode for the playlist at position: sets selectedIndex, shows the
     * thumbnail, rebinds the play and more buttons to this playlist, hides the list and fab, and
     * fades in the entries. It needs the views from onCreateView.
     */
    private void openDetails(int position) {
        final Playlist playlist = playlists.get(position);
        selectedIndex = position;
        if (thumbnail != null)
            ((ImageView)detailsLayout.findViewById(R.id.playlist_image)).setImageBitmap(thumbnail);
        detailsLayout.findViewById(R.id.playlist_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TubeMate.PlayerCallback)listener).playFromList(playlist, 0, playlist.type);
            }
        });
        detailsLayout.findViewById(R.id.playlist_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedIndex is passed as the position, so the first playlist gets the "save
                // new playlist" menu here too.
                showMenu(v, selectedIndex, playlist);
            }
        });
        playlistList.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        titleView.setText(playlist.title);
        detailsAdapter.setPlaylist(playlist);
        detailsLayout.setVisibility(View.VISIBLE);
        // view.animate() returns the same animator that closeDetails gave an end listener.
        // Clearing that listener stops the fade-in's end from hiding the pane again.
        detailsList.animate().alpha(1).setListener(null);
    }

    @Override
    public void onClick(View v) {
        // The fab opens the controller's playlist dialog.
        playlistManager.showPlaylistDialog(getActivity(), -1, null, false);
    }

    @Override
    public boolean handleBackPress() {
        if (detailsAdapter.isSelecting()) {
            detailsAdapter.clearSelection();
        } else if (isDetailsPending()) {
            closeDetails();
        } else
            return false;
        return true;
    }

    public boolean isPlaylistSelected() {
        return (selectedIndex >= 0);
    }

    public boolean isDetailsPending() {
        // Both must hold: a playlist is open, and it was opened by a row tap.
        return isPlaylistSelected() && detailsPending;
    }

    @Override
    public boolean canSwipe(int position) {
        // Swiping is off for every row.
        return false;
    }

    @Override
    public void onItemMove(int from, int to) {

    }

    @Override
    public boolean canMove(int from, int to) {
        return true;
    }

    @Override
    public void onItemMoved(int from, int to) {
        // The drag itself is not handled here; once it ends, the whole open playlist is handed to
        // the controller to save.
        Logger.debug("%s", selectedIndex);
        // A drag is saved only into the open playlist
        if (!isPlaylistSelected())
            return;
        Playlist playlist = playlists.get(selectedIndex);
        playlistManager.savePlaylist(playlist);
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        ((View.OnTouchListener)getActivity()).onTouch(v, null);
        return false;
    }

    @Override
    public void closeSelection() {
        // Clears the selection in whichever list is showing.
        if (isPlaylistSelected()) {
            detailsAdapter.clearSelection();
        } else {
            playlistAdapter.clearSelection();
        }
    }

    @Override
    public void resetState() {
        closeSelection();
        // Details are closed only while the fragment is visible; otherwise only the selection is
        // cleared.
        if (isVisible() && isPlaylistSelected()) {
            closeDetails();
        }
    }

    /**
     * Fades the entries out. At the end of the fade it hides the pane, shows the list and fab, and
     * slides the list back if it was moved. selectedIndex stays set until then, so
     * isPlaylistSelected stays true during the fade.
     */
    private void closeDetails() {
        detailsList.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                detailsLayout.setVisibility(View.GONE);
                playlistList.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);
                // getY includes translation, so this is non-zero after the slide started by a row
                // tap.
                if (playlistList.getY() != 0) {
                    playlistList.animate().translationY(0).setListener(null);
                }
                selectedIndex = -1;
            }
        });
    }

    /**
     * Creates fragments with an argument bundle that nothing here fills, so it starts empty.
     */
    public static class Builder {
        Bundle arguments = new Bundle();

        public PlaylistFragment build() {
            PlaylistFragment f = new PlaylistFragment();
            f.setArguments(arguments);
            return f;
        }
    }
}
