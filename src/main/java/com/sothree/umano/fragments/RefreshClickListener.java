/*
 * Rebuilds the settings list from buildSettingsItems and then tells the adapter its data changed;
 * without that call the list would keep showing the old items.
 */
package com.sothree.umano.fragments;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    RefreshClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.settingsAdapter.setSettings(fragment.buildSettingsItems());
        fragment.settingsAdapter.notifyDataSetChanged();
    }
}
