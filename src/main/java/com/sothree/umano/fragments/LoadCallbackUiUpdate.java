/*
 * Posted to the UI thread after a notifications sync. It refreshes the fragment and asks for a
 * network reload only when the list exists but has no timestamp yet.
 */
package com.sothree.umano.fragments;

class LoadCallbackUiUpdate implements Runnable {

    final NotificationsLoadCallback callback;

    LoadCallbackUiUpdate(NotificationsLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.refresh(callback.fragment.notifications != null && !callback.fragment.notifications.hasTimestamp());
    }
}
