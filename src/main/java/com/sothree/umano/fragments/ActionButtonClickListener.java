/*
 * Handles a tap on the contextual action button. It copies the adapter's selected positions into a
 * bundle, starts the activity's refresh indicator, and restarts the bulk subscription loader on
 * the owning fragment; that loader builds an unsubscribe request from the selection.
 */
package com.sothree.umano.fragments;

import android.os.Bundle;
import android.view.View;

import com.sothree.umano.util.SparseBooleanArrayParcelable;

class ActionButtonClickListener implements View.OnClickListener {
    final ActionModeCallback callbacks;

    ActionButtonClickListener(ActionModeCallback callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View v) {
        if (callbacks.fragment.channelAdapter != null) {
            Bundle b = new Bundle();
            b.putParcelable(ChannelListFragment.ARG_SELECTED_CHANNELS, new SparseBooleanArrayParcelable(callbacks.fragment.channelAdapter.getSelectedItems()));
            if (callbacks.fragment.activityRef != null && callbacks.fragment.activityRef.get() != null) {
                callbacks.fragment.activityRef.get().startRefreshing();
            }
            callbacks.fragment.getLoaderManager().restartLoader(ChannelListFragment.BULK_SUBSCRIPTION_LOADER, b, callbacks.fragment);
        }
        // Runs even when there is no adapter, so the mode always closes. Finishing triggers
        // onDestroyActionMode, which clears the selection and nulls the fragment's actionMode.
        callbacks.fragment.actionMode.finish();
    }
}
