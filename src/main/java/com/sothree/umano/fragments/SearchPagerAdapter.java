/*
 * Builds the result pages for SearchResultsFragment from the owner's search type, query and label.
 * A combined search has two pages, clips and then channels. A clips-only or channels-only search
 * has one page, whose content is chosen by the type rather than by the position.
 */
package com.sothree.umano.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sothree.umano.R;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Playlist.PlaylistConfig;

class SearchPagerAdapter extends FragmentStatePagerAdapter {

    final SearchResultsFragment owner;

    SearchPagerAdapter(SearchResultsFragment owner, FragmentManager fm) {
        super(fm);
        this.owner = owner;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageName(position);
    }

    /**
     * For example, a CHANNELS or CLIPS search gives a count of 1.
     */
    @Override
    public int getCount() {
        return owner.searchType == SearchType.CLIPS_AND_CHANNELS ? 2 : 1;
    }

    @Override
    public Fragment getItem(int position) {
        // A single-type search overrides the position: CLIPS maps to 0 and CHANNELS to 1, so the
        // lone page of a channels search, requested at position 0, becomes a channel list.
        switch (owner.searchType) {
            case CLIPS:
                position = 0;
                break;
            case CHANNELS:
                position = 1;
                break;
        }

        ActivityAwareFragment currentFragment = null;

        switch (position) {
            case 0:
                currentFragment = ClipListFragment.newInstance(new PlaylistConfig(owner.query));
                break;
            case 1:
                // When a label is set it takes priority over the query for the channel search.
                currentFragment = ChannelListFragment.newInstance(
                        owner.label != null ? new CatalogConfig(owner.label) : new CatalogConfig(owner.query));
                break;
        }

        return currentFragment;
    }

    /**
     * Names pages by position: 0 gets the articles label, 1 the channels label, and any other
     * position null.
     */
    public String getPageName(int position) {
        String title = null;
        switch (position) {
            case 0:
                title = owner.getString(R.string.lbl_pager_articles);
                break;
            case 1:
                title = owner.getString(R.string.lbl_pager_channels);
                break;
        }

        return title;
    }

    /**
     * POSITION_NONE makes every page rebuild on notifyDataSetChanged, which is how a query set
     * through setQuery reaches new result lists.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
