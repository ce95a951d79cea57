/*
 * Refreshes the fragment's playback controls whenever the sleep timer starts or stops, skipped
 * while the fragment has no activity.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.dialog.SleepTimerCallback;

class ReloadOnStateListener implements SleepTimerCallback {
    final ClipFragment fragment;

    ReloadOnStateListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSleepTimerChanged(boolean running) {
        if (fragment.getActivity() != null) {
            fragment.refreshPlaybackControls();
        }
    }
}
