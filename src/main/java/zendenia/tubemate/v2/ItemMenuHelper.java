/*
 * Turns a list item's menu choice or row click into a call of handleItemAction with an action
 * code. The menu shows either the first two labels or all five, and the chosen position indexes
 * ACTIONS directly.
 */
package zendenia.tubemate.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import zendenia.tubemate.beta.R;
import zendenia.tubemate.core.DownloadItem;

/**
 * A list item's menu and click: each becomes an action code for the handler, the same codes the
 * selection actions use (1001 play, 1008 add to playlist, 2002 edit, 1025 move, 1020 delete).
 */
public class ItemMenuHelper {
    /**
     * ACTIONS and LABELS are parallel arrays: index i labels action i. Play and add-to-playlist
     * must stay first, because a menu without file actions shows only indices 0 and 1.
     */
    private static final int[] ACTIONS = {1001, 1008, 2002, 1025, 1020};
    private static final int[] LABELS = {R.string.item_play, R.string.item_add_to_playlist, R.string.item_edit, R.string.item_move, R.string.item_delete};

    private final Context context;
    private final ItemActionHandler handler;
    private final boolean fileActions;

    /** fileActions: the menu also offers edit, move and delete. */
    public ItemMenuHelper(Context context, ItemActionHandler handler, boolean fileActions) {
        this.context = context;
        this.handler = handler;
        this.fileActions = fileActions;
    }

    public void showMenu(final DownloadItem item) {
        // Example: fileActions false gives two labels (play, add to playlist), and true gives all
        // five.
        String[] labels = new String[fileActions ? ACTIONS.length : 2];
        for (int i = 0; i < labels.length; i++) labels[i] = context.getString(LABELS[i]);
        new AlertDialog.Builder(context)
                .setTitle(item.getDisplayName())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped label. It is always valid in
                        // ACTIONS, because the labels are a prefix of it.
                        handler.handleItemAction(ACTIONS[which], item);
                    }
                })
                .show();
    }

    /** A click on the row plays the item. */
    public void handleClick(View view, DownloadItem item) {
        handler.handleItemAction(1001, item);
    }
}
