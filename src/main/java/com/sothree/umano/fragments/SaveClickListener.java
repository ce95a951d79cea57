/*
 * On click, rebuilds and redraws the settings list first and then asks the fragment to download
 * its playlist.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SaveClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    SaveClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.settingsAdapter.setSettings(fragment.buildSettingsItems());
        fragment.settingsAdapter.notifyDataSetChanged();
        fragment.downloadMyPlaylist();
    }
}
