package com.sothree.umano.fragments;

import android.support.v4.view.PagerAdapter;

/**
 * Pager adapter for tabs that carry icons. It keeps the fragment it serves in pager.
 */
public abstract class TabPagerAdapter extends PagerAdapter {
    final TabbedListFragment pager;
    
    public TabPagerAdapter(TabbedListFragment pager) {
        super();
        this.pager = pager;
    }
    
    /**
     * Returns the resource of icon drawable to be shown for the given position.
     * 
     * @param position The tab position.
     * @return The resource ID of the icon.
     */
    public abstract int getTabIconRes(int position);

}
