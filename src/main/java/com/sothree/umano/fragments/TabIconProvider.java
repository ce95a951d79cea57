package com.sothree.umano.fragments;

/**
 * Pager adapters that also implement this get an icon on each tab from BasePagerFragment.
 */
interface TabIconProvider {

    /**
     * @param position Tab's position.
     * @return Tab's icon resource identifier.
     */
    int getTabIconResource(int position);
}
