/*
 * Runs once the clip queue sync finishes and looks up the clip for the stored id at the fragment's
 * current index. It refreshes the fragment only when that lookup finds a clip; otherwise it logs a
 * warning.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.OnSyncFinishedListener;

/** sync listener to run after we load the clip queue */
class ClipQueueLoadListener implements OnSyncFinishedListener {

    final ClipFragment fragment;
    final DataManager clipRepository;
    final String clipId;

    ClipQueueLoadListener(ClipFragment f, DataManager cr, String ci) {
        fragment = f;
        clipRepository = cr;
        clipId = ci;
    }

    @Override
    public void onSyncFinished() {
        // The fragment's clipIndex is read here, when the sync ends, not when the listener was
        // built.
        if (clipRepository.getClipAt(clipId, fragment.clipIndex) == null) {
            Log.w("ClipFragment", "mClip is still NULL after getQueueAsync!");
        } else {
            fragment.updateClip();
        }
    }
}
