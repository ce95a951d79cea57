/*
 * Single-page adapter for a ChannelFragment that is used as a factory of PlaylistConfig objects
 * rather than of pager views. instantiateItem ignores its container, so callers pass null, and it
 * returns a config built from the fragment's channel for position 0. isViewFromObject always
 * returns false, and getItemPosition always returns POSITION_NONE. b switches the fragment to the
 * playlist for a chosen position.
 */
package com.sothree.umano.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.sothree.umano.data.Playlist.PlaylistConfig;

class ChannelPagerAdapter extends TabPagerAdapter implements com.astuetz.viewpager.extensions.g {
    final ChannelFragment fragment;
    
    ChannelPagerAdapter(ChannelFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleText(position);
    }
    
    @Override
    public int getCount() {
        return 1;
    }
    
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return false;
    }

    @Override         
    public Object instantiateItem(ViewGroup container, int position) {                
        PlaylistConfig config = null;
        // With no channel, or for any position other than 0, the result is null.
        if (fragment.channel != null) {
            switch (position) {
                case 0:
                    config = new PlaylistConfig(
                            fragment.channel, fragment.getResources());
                    break;
                default:
                    break;
            }
        }
        
        return config;
    }
    
    @Override
    public int getTabIconRes(int position) {
        return 0;
    }
    
    public String getPageTitleText(int position) {
        String title = null;
        switch (position) {
            // Position 0 gets an empty title and every other position gets null.
            case 0: title = ""; break;
            default: break;
        }
        return title;
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    
    @Override
    public void c(int state) {
        
    }
    
    /**
     * Uses tabStrip unchecked, so it must run only after addHeaders has set it. currentTab is
     * updated so a later save records the new tab.
     */
    @Override
    public void b(int position) {
        // The empty state is refreshed first, then the playlist for the position is loaded, and
        // only then is the tab recorded and selected on the strip.
        fragment.updateEmptyState();
        fragment.loadPlaylist((PlaylistConfig)
                fragment.getPagerAdapter().instantiateItem(null, position));
        fragment.currentTab = position;
        fragment.tabStrip.setCurrentItem(position);
    }
}
