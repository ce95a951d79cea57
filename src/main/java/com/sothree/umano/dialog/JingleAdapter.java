/*
 * Supplies rows for the jingle list in the selection dialog, reading from the application's static
 * jingles list, where each entry's first part is the jingle name. Each row is inflated fresh from
 * a layout and labelled with the name in a light typeface. The count and the items come straight
 * from the same list, and each item id is the row position.
 */
package com.sothree.umano.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

import java.lang.ref.WeakReference;

/**
 * Adapter listing the available jingles
 */
public final class JingleAdapter extends BaseAdapter {

    final JingleSelectionDialog dialog;

    private final UmanoApplication app;

    /**
     * The activity is held weakly, so the adapter does not keep it alive; getView returns null
     * once it has been collected.
     */
    private final WeakReference<Context> contextRef;

    public JingleAdapter(JingleSelectionDialog dialog, Activity activity) {
        this.dialog = dialog;
        contextRef = new WeakReference<Context>(activity);
        this.app = (UmanoApplication) activity.getApplication();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a new row.
        View result = null;
        Context context = contextRef.get();
        if (context == null) {
            result = null;
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String jingle = UmanoApplication.jingles.get(position).first;

            // Inflating against parent without attaching gives the row the list's layout params
            // while leaving the ListView to add it.
            View layout = inflater.inflate(R.layout.include_list_item_jingle, parent, false);

            CheckedTextView jingleLabel = (CheckedTextView) layout.findViewById(R.id.lbl_jingle);
            jingleLabel.setText(jingle);
            jingleLabel.setTypeface(app.getTypeface("Light"));
            result = layout;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return UmanoApplication.jingles.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return UmanoApplication.jingles.get(position).first;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Because ids are positions, they change if the jingles list is reordered.
        return position;
    }
}
