package com.sothree.umano.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

/**
 * Simple adapter for displaying beautified sort options
 *
 */
class SortSpinnerAdapter extends ArrayAdapter<CharSequence> {
	private UmanoApplication app;
	
	/**
	 * Create a new instance of the adapter
	 * @param activity The activity providing the sort options and the application
	 */
	public SortSpinnerAdapter(final Activity activity) {
		// Rows use R.layout.include_list_item_sort and the sort_options text array. The order of
		// that array defines the spinner positions the listeners rely on.
		super(activity, R.layout.include_list_item_sort, activity.getResources().getTextArray(R.array.sort_options));
		
		app = (UmanoApplication)activity.getApplication();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Only the collapsed view gets the light typeface. Drop-down rows use the standard
		// resource set in HomeFragment.addHeaders.
		View view = super.getView(position, convertView, parent);
		
		if(view instanceof TextView) {
			((TextView)view).setTypeface(app.getTypeface("Light"));
		}
		
		return view;
	}
}
