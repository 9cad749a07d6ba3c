/*
 * Array-backed list adapter that gives the row at selectedPosition the bg_list_item_default
 * background color.
 */
package zendenia.tubemate.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import zendenia.tubemate.beta.R;

import java.util.List;

public class SelectableAdapter<T> extends ArrayAdapter<T> {
	private LayoutInflater	inflater;
	private int layoutResId;
	/**
	 * -1 matches no row, so no background is set until a caller assigns a position.
	 */
	public int selectedPosition = -1; // init value for not-selected
	
	public SelectableAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = resource;
	}
	
	public SelectableAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Here the single int serves both as ArrayAdapter's resource and as the layout to inflate.
		layoutResId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh layout is inflated on each call instead of reusing convertView, so a background
		// set on the selected row never carries over to another row.
		View view = super.getView(position, inflater.inflate(layoutResId, null), parent);
		if (position == selectedPosition) {
			view.setBackgroundResource(R.color.bg_list_item_default);
		}
		return view;
	}
	
}
