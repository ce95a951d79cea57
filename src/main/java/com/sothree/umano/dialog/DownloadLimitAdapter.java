/*
 * Supplies the rows of the download limit dialog, one checkable row per entry in the dialog's
 * shared option list, with -1 shown as "All".
 */
package com.sothree.umano.dialog;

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

public final class DownloadLimitAdapter extends BaseAdapter {

    private final UmanoApplication app;
    final DownloadLimitDialog dialog;
    /**
     * Held weakly; once the context is gone, getView returns null for every row.
     */
    private final WeakReference<Context> contextRef;

    public DownloadLimitAdapter(DownloadLimitDialog downloadLimitDialog, Activity context) {
        dialog = downloadLimitDialog;
        contextRef = new WeakReference<Context>(context);
        app = ((UmanoApplication)context.getApplication());
    }

    @Override
    public int getCount() {
        return DownloadLimitDialog.limitOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return DownloadLimitDialog.limitOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, matching the index into the option list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Context context = contextRef.get();

        if (context == null) {
            view = null;
        } else{
            // A fresh row is inflated on every call; convertView is not reused.
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.include_list_item_checkable_generic, parent, false);

            // Each row's tag holds its option value, e.g. 20 for the row at position 2.
            view.setTag(DownloadLimitDialog.limitOptions.get(position));

            CheckedTextView label = (CheckedTextView) view.findViewById(R.id.lbl_text);

            // -1 means no limit and reads "All"; other values fill the string resource's format
            // argument, e.g. 10.
            label.setText( DownloadLimitDialog.limitOptions.get(position) == -1 ?
                    "All" : context.getString(R.string.lbl_settings_number_of_clips_first, DownloadLimitDialog.limitOptions.get(position)));
            label.setTypeface(app.getTypeface("Light"));

        }

        return view;
    }

}
