/*
 * Tapping a row records that jingle's name as the dialog's pending choice and plays its preloaded
 * sound once, at full volume on both channels with no loop and normal rate.
 */
package com.sothree.umano.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.sothree.umano.UmanoApplication;

class JingleItemClickListener implements AdapterView.OnItemClickListener {

    final JingleSelectionDialog dialog;

    JingleItemClickListener(JingleSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        dialog.selectedJingle = UmanoApplication.jingles.get(i).first;
        dialog.soundPool.play(dialog.soundIds.get(dialog.selectedJingle), 1, 1, 1, 0, 1f);
    }
}
