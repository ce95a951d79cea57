/*
 * List fragment whose header is a tab strip fed by the subclass's getPagerAdapter. The selected
 * index, currentTab, is restored in onCreate and saved in onSaveInstanceState. In onCreate, before
 * super.onCreate runs, that tab's PlaylistConfig is put into the arguments. addHeaders builds the
 * strip, and addFooters builds an error footer that starts invisible. showList, showErrorHeader
 * and updateEmptyState then switch that footer's visibility.
 */
package com.sothree.umano.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Playlist.PlaylistConfig;

/**
 * A list fragment with a tab strip header above its list.
 */
public abstract class TabbedListFragment extends ClipListFragment {
    private View errorFooter;
    protected PagerSlidingTabStrip tabStrip;
    protected int currentTab;
    
    protected boolean showTabStrip() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Load latest tab if any, otherwise initialize to 0
        Bundle args = savedInstanceState != null
                ? savedInstanceState : getArguments();
        // Saved state takes precedence over arguments: a saved tab 2 wins over an argument tab 0,
        // and a missing key in both gives 0.
        currentTab = 0;
        if (args != null && args.containsKey("state_last_tab_pos")) {
            currentTab = args.getInt("state_last_tab_pos");
        }
        
        // Instantiate playlist config for current tab
        getArguments().putParcelable("extra_playlist_config",
                (PlaylistConfig) getPagerAdapter().instantiateItem(null, currentTab));
        
        // Two preconditions hold at this point: getArguments() must be non-null even when saved
        // state exists, and getPagerAdapter must already work, because both are used before
        // super.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save latest tab
        outState.putInt("state_last_tab_pos",
                currentTab);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void addHeaders(LayoutInflater inflater, ListView listView) {
        // With a missing inflater or list, no header is added and tabStrip stays null, so
        // updateTabs does nothing.
        if (inflater == null || listView == null) {
            return;
        }
        
        View header = inflater.inflate(
                R.layout.include_header_pager, null);

        // Init page strip
        tabStrip = (PagerSlidingTabStrip) header.findViewById(R.id.tabs);
        
        tabStrip.a(
                null,
                getPagerAdapter());
        
        // Restores the selection chosen in onCreate.
        tabStrip.setCurrentItem(currentTab);
        
        // A single-tab adapter gets a gray transparent indicator color.
        if (getPagerAdapter() != null
                && getPagerAdapter().getCount() == 1) {
            tabStrip.setIndicatorColorResource(
                    R.color.umano_gray_transparent);
        }    
        
        listView.addHeaderView(header);
        
        // If tab indicators are available, display them
        updateTabs();
    }
    
    @Override
    protected void addFooters(LayoutInflater inflater, ListView listView) {    
        // Initialize empty view
        UmanoApplication application =
                (UmanoApplication) getActivity().getApplication();
        
        // The footer is inflated without a parent and is not added to the list here.
        errorFooter = inflater.inflate(R.layout.include_empty_search, null);
        
        ((TextView) errorFooter.findViewById(R.id.error_header))
                .setTypeface(application.getTypeface("Light"));
        
        errorFooter.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void showErrorHeader() {
        // showList hides errorFooter first, so the footer must be shown again after it. This order
        // leaves the error header visible.
        showList();
        setFooterVisible(true, errorFooter);
    }
    
    @Override
    protected void showList() {
        super.showList();
        setFooterVisible(false, errorFooter);
    }
    
    @Override
    protected void updateEmptyState() {
        super.updateEmptyState();
        // While the loading footer is visible, the error footer is hidden so both never show at
        // once.
        if (loadingFooter != null && loadingFooter.getVisibility() == View.VISIBLE) {
            setFooterVisible(false, errorFooter);
        }
    }
    
    protected void updateTabs() {
        // If tab indicators are available, display them
        if (tabStrip != null) {
            TabPagerAdapter adapter = getPagerAdapter();
            if (adapter != null && adapter.getCount() != 0) {
                // The strip is hidden when there is one tab or the subclass turns it off, yet
                // icons are still set for every position. For example, a count of 3 with
                // showTabStrip true leaves the strip visible with icons for 0, 1 and 2, while a
                // count of 0 skips everything.
                if (adapter.getCount() == 1 || !showTabStrip()) {
                    tabStrip.setVisibility(View.GONE);
                }
                
                for (int i = 0; i < adapter.getCount(); i++) {
                    tabStrip.a(i, adapter.getTabIconRes(i));
                }
            }
        }
    }
    
    /**
     * Called from onCreate before super.onCreate, so it must not depend on views or on state set
     * later.
     */
    protected abstract TabPagerAdapter getPagerAdapter();
}
