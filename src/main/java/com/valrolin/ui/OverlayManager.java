/*
 * Shows overlay layouts in a container, each layout id at most once, with the ids remembered
 * across runs in a preference string such as "3;7;". The constructor loads those ids and makes the
 * container dismiss on the back key or on any touch release. show() posts its work to the
 * container. If an overlay is already visible, the request is parked in a single pending slot, and
 * dismiss() shows it after clearing. saveShownLayouts must be called to persist newly shown ids.
 */
package com.valrolin.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.util.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class OverlayManager {

    public interface OnDismissListener {
        void onDismiss();
    }

    private ViewGroup container;
    private LayoutInflater inflater;
    private ArrayList<Integer> shownLayouts;
    private final String prefKey;
    private OnDismissListener dismissListener;
    /**
     * Zero means nothing pending, so a layout id of 0 cannot be queued.
     */
    private int pendingLayoutId = 0;

    public OverlayManager(Context context, ViewGroup container, String prefKey) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shownLayouts = new ArrayList<Integer>();
        this.prefKey = prefKey;

        // Both ';' and space are separators; for example, "3;7;" loads [3, 7], and a non-numeric
        // token throws a NumberFormatException.
        StringTokenizer stok = new StringTokenizer(Preferences.getInstance().getString(this.prefKey, ""), "; ");
        while (stok.hasMoreTokens()) {
            shownLayouts.add(Integer.valueOf(stok.nextToken()));
        }

        this.container = container;
        this.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returning false lets the back key still reach other handlers.
                return false;
            }
        });
        this.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                // Every touch is consumed, so the views under the overlay get none while it is up.
                return true;
            }
        });
    }

    public void dismiss() {
        container.setVisibility(View.GONE);
        container.removeAllViews();

        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissListener = null;
        }

        // show() only posts work, so the pending slot is reset here before that work runs, and the
        // container is already GONE when it does.
        if (pendingLayoutId != 0) {
            show(pendingLayoutId);
            pendingLayoutId = 0;
        }
    }

    public void show(final int layoutId) {
        container.post(new Runnable() {
            @Override
            public void run() {
                // An already-shown layout counts as an immediate dismissal for the listener.
                if (shownLayouts.contains(layoutId)) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                        dismissListener = null;
                    }
                    return;
                }

                // Only one request can wait, so a later one replaces an earlier one.
                if (container.getVisibility() == View.VISIBLE) {
                    pendingLayoutId = layoutId;
                    return;
                }

                View overlay = inflater.inflate(layoutId, null);
                container.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.setVisibility(View.VISIBLE);
                container.requestFocus();

                // Recorded in memory only; it reaches preferences through saveShownLayouts.
                shownLayouts.add(layoutId);
            }
        });
    }

    public void saveShownLayouts() {
        Iterator<Integer> iterator = shownLayouts.iterator();
        String shown = "";
        while (iterator.hasNext()) {
            // For example, [3, 7] becomes "3;7;", which the constructor's tokenizer reads back.
            shown = String.format("%s%s;", shown, iterator.next().toString());
        }

        Preferences.getInstance().edit().putString(prefKey, shown).commit();
    }
}
