/*
 * Builds a list dialog whose rows are the entries of the folder being browsed; entries backs the
 * ArrayAdapter directly. open is the only place that changes the folder: it sets current, rebuilds
 * entries, refreshes the adapter and retitles the dialog. Row clicks call open, and both dialog
 * buttons go to onClick, which reports current to the listener together with the unchanged action
 * code.
 */
package com.valrolin.util.directorychooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import zendenia.tubemate.beta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that walks the folders below the storage roots: a row opens a folder ("..", the one
 * above; at a root, the other roots are listed too), OK chooses the folder shown. The first root is
 * the device's main storage; a folder under any other root is reported as on external storage.
 */
public class DirectoryChooser implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * action is the value given to the constructor, passed back so one listener can tell choosers
     * apart; isExternalRoot is computed from the roots after the first.
     */
    public interface OnChooseListener {
        void onChoose(int action, String selected, boolean isExternalRoot);

        void onCancel(int action, String selected, boolean isExternalRoot);
    }

    private final int action;
    /**
     * Matched as exact path strings, so a root must be written the way File.getPath gives it.
     */
    private final List<String> roots;
    private final OnChooseListener listener;
    private final ArrayAdapter<String> adapter;
    private final List<String> entries = new ArrayList<String>();
    private AlertDialog dialog;
    private File current;

    public DirectoryChooser(Context context, int action, String folder, String[] roots, OnChooseListener listener) {
        this.action = action;
        this.roots = Arrays.asList(roots);
        this.listener = listener;
        // The adapter wraps entries itself, so open changes that list and calls
        // notifyDataSetChanged instead of making a new adapter.
        adapter = new ArrayAdapter<String>(context, R.layout.folderchooser_list_item, entries);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        dialog = new AlertDialog.Builder(context)
                .setView(list)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        File start = new File(folder);
        // A start folder that isn't an existing directory falls back to the first root.
        open(start.isDirectory() ? start : new File(roots[0]));
    }

    public AlertDialog show() {
        dialog.show();
        return dialog;
    }

    private void open(File folder) {
        current = folder;
        entries.clear();
        boolean isRoot = roots.contains(folder.getPath());
        // ".." is offered only below a root and when a parent exists, so it never climbs above a
        // root.
        if (!isRoot && folder.getParentFile() != null) entries.add("..");
        // first marks where the folder names begin, so the sort leaves ".." at the top.
        int first = entries.size();
        // listFiles gives null for an unreadable folder, which then shows only navigation rows.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) entries.add(child.getName());
            }
        }
        // Sorted in String order, so upper-case names come before lower-case ones, e.g. "Zeta"
        // before "alpha".
        Collections.sort(entries.subList(first, entries.size()));
        if (isRoot) {
            // The other roots are added after the sorted names as full paths, which onItemClick
            // tells apart by their leading "/".
            for (String root : roots) if (!root.equals(folder.getPath())) entries.add(root);
        }
        adapter.notifyDataSetChanged();
        dialog.setTitle(folder.getPath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String entry = entries.get(position);
        // Three cases: ".." goes up, an absolute entry is another root, and anything else is a
        // child of current.
        open(entry.equals("..") ? current.getParentFile() : entry.startsWith("/") ? new File(entry) : new File(current, entry));
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        String selected = current.getPath();
        boolean external = false;
        // Starts at 1 so the first root never counts; a prefix match on any later root marks the
        // choice external, e.g. roots ["/sdcard", "/storage/ext"] and "/storage/ext/Movies" give
        // true.
        for (int i = 1; i < roots.size(); i++) external |= selected.startsWith(roots.get(i));
        // Every button other than OK is reported as a cancel, still with the folder shown.
        if (which == DialogInterface.BUTTON_POSITIVE) listener.onChoose(action, selected, external);
        else listener.onCancel(action, selected, external);
    }
}
