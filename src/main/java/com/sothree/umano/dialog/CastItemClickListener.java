/*
 * Selects the clicked cast route on the manager, logs the selection, and closes the chooser.
 */
package com.sothree.umano.dialog;

import android.support.v7.b.af;
import android.view.View;
import android.widget.AdapterView;

import com.sothree.umano.util.MixpanelTracker;

class CastItemClickListener implements AdapterView.OnItemClickListener {

    final CastChooserDialog dialog;

    CastItemClickListener(CastChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Bounds are checked because a reload may replace routes after the list was drawn; an
        // out-of-range click does nothing.
        if (dialog.routes != null && position >= 0 && position < dialog.routes.size()) {
            MixpanelTracker.getInstance(dialog.getContext()).track("cast.dialog.select.selectdevice");
            af route = dialog.routes.get(position);
            dialog.mediaRouter.selectRoute(route);
            dialog.dismiss();
        }
    }
}
