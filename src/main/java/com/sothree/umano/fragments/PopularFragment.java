/*
 * Shows popular content in a two-page pager built by PopularPagerAdapter, opening on the first
 * page. A page change goes through the base class's listener forwarding and then logs an analytics
 * event for the chosen page. The fragment reports itself as searchable, uses a localized title and
 * has no header view or subtitle.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

/**
 * Fragment class for popular articles and channels.
 */
public class PopularFragment extends BasePagerFragment {

    @Override
    protected int getInitialPage() {
        return 0;
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new PopularPagerAdapter(this, getChildFragmentManager());
    }

    @Override
    public void onPageSelected(int position) {
        // Forwards to the base class first, so any listener it holds also sees the change.
        super.onPageSelected(position);

        // Positions 0 and 1 match the adapter's two pages; any other position logs nothing.
        switch (position) {
            case 0:
                MixpanelTracker.getInstance(getActivity()).track("popular.clips");
                break;
            case 1:
                MixpanelTracker.getInstance(getActivity()).track("popular.channels");
                break;
        }
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.lbl_pager_popular);
    }

    @Override
    public View getHeaderView() {
        return null;
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }
}
