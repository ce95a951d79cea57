/*
 * Runs when the data manager finishes loading notifications. It moves the fragment's change
 * listener from the old list to the manager's current one and invalidates that list. If the
 * fragment is still attached and has a view, it posts a UI-thread refresh.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.OnSyncFinishedListener;

class NotificationsLoadCallback implements OnSyncFinishedListener {

    final NotificationsFragment fragment;

    NotificationsLoadCallback(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncFinished() {
        // Unregistering first stops change callbacks from a list the fragment no longer shows.
        if (fragment.notifications != null) fragment.notifications.removeListener(fragment);
        fragment.notifications = fragment.dataManager.getNotifications();
        fragment.notifications.invalidate();
        fragment.notifications.addListener(fragment);

        if (!fragment.isDetached() && fragment.getActivity() != null && fragment.getView() != null) {
            fragment.getActivity().runOnUiThread(new LoadCallbackUiUpdate(this));
        }
    }
}
