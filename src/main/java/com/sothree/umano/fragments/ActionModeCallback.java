/*
 * Drives the contextual action mode used to multi-select channels. On creation it inflates the
 * menu and installs a custom action view whose layout taps go to ActionButtonClickListener. It
 * also writes the menu item, layout and label views back into the fragment's fields. On
 * destruction it clears the adapter selection and nulls the fragment's actionMode, which the
 * fragment checks to tell whether selection mode is active.
 */
package com.sothree.umano.fragments;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sothree.umano.R;

class ActionModeCallback implements ActionMode.Callback {
    final ChannelListFragment fragment;

    ActionModeCallback(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.fragment_channels, menu);
        fragment.actionItem = menu.findItem(R.id.menu_item_action);
        // The action view must be set before the lookups below, since they search inside it. The
        // listener goes on the surrounding layout rather than the text view.
        fragment.actionItem.setActionView(R.layout.include_action_button);

        fragment.actionLayout = (FrameLayout) fragment.actionItem.getActionView().findViewById(R.id.layout_action);
        fragment.actionButton = (TextView) fragment.actionItem.getActionView().findViewById(R.id.btn_action);
        fragment.actionLayout.setOnClickListener(new ActionButtonClickListener(this));
        fragment.actionButton.setText(R.string.lbl_unsubscribe);
        fragment.actionButton.setBackgroundResource(R.drawable.button_small_gray);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu needed no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Nothing is handled here; taps on the action item reach the listener attached in
        // onCreateActionMode.
        return false;
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (fragment.channelAdapter != null) {
            fragment.channelAdapter.clearSelection();
        }
        fragment.actionMode = null;
    }
}
