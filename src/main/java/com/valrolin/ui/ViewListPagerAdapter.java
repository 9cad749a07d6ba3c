/*
 * Pages through a list of views, using each view as its own page object. Adding or removing a view
 * notifies the pager only after the pager has instantiated a page. getItemPosition reports each
 * view's current index, so removed views are dropped and shifted ones move to their new places.
 */
package com.valrolin.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.util.Logger;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter {
    private ArrayList<View> views;
    /**
     * Captured on the first instantiateItem; here it only marks that a pager is attached.
     */
    private ViewGroup container;

    public ViewListPagerAdapter() {
        views = new ArrayList<View>();
        container = null;
    }

    public void addView(View v) {
        Logger.debug("pos=%d", views.size());
        views.add(v);
        if (container != null) {
            notifyDataSetChanged();
        }
    }

    public void removeView(int pos) {
        Logger.debug("pos=%d", pos);
        // Out-of-range positions are ignored without notifying the pager.
        if (pos >= 0 && pos < views.size()) {
            views.remove(pos);
            if (container != null) {
                notifyDataSetChanged();
            }
        }
    }

    public View getView(int pos) {
        if (pos >= 0 && pos < views.size()) {
            return views.get(pos);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug("pos=%d", position);

        this.container = container;
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Example: after removing index 0 from [A, B], B reports 0 and A reports POSITION_NONE, so
        // the pager destroys A.
        int idx = views.indexOf(object);
        if (idx == -1) {
            idx = POSITION_NONE;
        }
        return idx;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug("pos=%d", position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

}
