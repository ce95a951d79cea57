/*
 * Redraws the account header and the list when the notification list reports a change. Nothing
 * happens until onCreateView has created the adapter.
 */
package com.sothree.umano.fragments;

class NotificationsChangedRunnable implements Runnable {

    final NotificationsFragment fragment;

    NotificationsChangedRunnable(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.adapter != null) {
            fragment.updateAccountHeader();
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
