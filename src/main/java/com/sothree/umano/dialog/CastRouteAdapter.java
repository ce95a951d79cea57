/*
 * Adapts the chooser dialog's routes list to a ListView, with one text row per route showing
 * route.b() in the Light typeface. It holds no data of its own: count, items and rows all read
 * dialog.routes, so it reflects whatever list the dialog last loaded.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.b.af;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

import java.lang.ref.WeakReference;

public final class CastRouteAdapter extends BaseAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive; getView returns null once the
     * reference is cleared.
     */
    private final WeakReference<Context> contextRef;
    private final UmanoApplication application;

    final CastChooserDialog dialog;

    public CastRouteAdapter(CastChooserDialog dialog, Activity context) {
        this.dialog = dialog;
        contextRef = new WeakReference<>(context);
        application = (UmanoApplication) context.getApplication();
    }

    @Override
    public int getCount() {
        return dialog.routes.size();
    }

    public af getRoute(int position) {
        if (position >= 0 && position < dialog.routes.size()) {
            return dialog.routes.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return getRoute(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        af route = dialog.routes.get(position);
        // A new row is inflated on every call; convertView is not reused.
        TextView textView = (TextView) inflater.inflate(R.layout.include_list_item_media_route, parent, false);
        textView.setTypeface(application.getTypeface("Light"));
        textView.setText(route.b());
        return textView;
    }
}
