/*
 * After a sync, calls playClipAt on the home activity with the queue playlist name and the
 * application's current queue position.
 */
package com.sothree.umano.activities;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.PlaylistType;

import java.lang.ref.WeakReference;

class HomeQueueListener implements OnSyncFinishedListener {
    /**
     * Held weakly so a pending sync does not keep a closed activity in memory. onSyncFinished does
     * nothing once the activity is collected.
     */
    private final WeakReference<HomeActivity> activityRef;

    public HomeQueueListener(HomeActivity activity){
        super();

        activityRef = new WeakReference<HomeActivity>(activity);
    }

    @Override
    public void onSyncFinished() {
        if (activityRef == null || activityRef.get()==null)
            return;

        UmanoApplication app = (UmanoApplication)activityRef.get().getApplication();

        // Show the current position in the queue
        activityRef.get().playClipAt(PlaylistType.QUEUE.toString(),
                app.getCurrentQueuePosition());
    }
}
