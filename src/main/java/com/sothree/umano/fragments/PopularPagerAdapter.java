/*
 * Supplies the two pages of PopularFragment: position 0 is a clip list for the popular playlist
 * and position 1 is a channel list of popular channels, each built fresh with the owner's
 * resources. Page titles come from the owner's strings in the same order.
 */
package com.sothree.umano.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sothree.umano.R;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;

class PopularPagerAdapter extends FragmentStatePagerAdapter {

    final PopularFragment owner;

    PopularPagerAdapter(PopularFragment owner, FragmentManager fm) {
        super(fm);
        this.owner = owner;
    }

    /**
     * A position outside 0 and 1 returns null here, and getPageTitle returns null for it too.
     */
    @Override
    public Fragment getItem(int position) {
        ActivityAwareFragment currentFragment = null;

        switch (position) {
            case 0:

                PlaylistConfig config = new PlaylistConfig(
                        PlaylistType.POPULAR,
                        owner.getResources());

                currentFragment = ClipListFragment.newInstance(config);
                break;
            case 1:

                CatalogConfig catalogConfig = new CatalogConfig(
                        ChannelListType.POPULAR,
                        owner.getResources());

                currentFragment = ChannelListFragment.newInstance(catalogConfig);
                break;
        }

        return currentFragment;
    }

    /**
     * Must agree with the cases in getItem and getPageTitle; raising it without adding cases would
     * hand the pager null fragments.
     */
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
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
     * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged, so
     * each page is destroyed and rebuilt through getItem.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
