package com.sothree.umano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.sothree.umano.R;

/**
 * Abstract fragment class that hosts content in a ViewPager with a tab strip.
 * @see android.support.v4.view.PagerAdapter
 */
public abstract class BasePagerFragment extends ActivityAwareFragment implements ViewPager.OnPageChangeListener, Refreshable {

    /**
     * Abstract base for fragments that show pages in a ViewPager with a tab strip. pager and
     * pagerAdapter are set only in onCreateView, so refresh() and subclass code that uses them
     * must run after the view exists.
     */
    protected PagerAdapter pagerAdapter;
    protected ViewPager pager;

    private ViewPager.OnPageChangeListener pageChangeListener;
    private PagerSlidingTabStrip tabStrip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no host activity there is no view to build, so callers get null.
        if (getActivity() == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // keep two pages on either side of the current page
        pager.setOffscreenPageLimit(2);
        // The adapter is created once per view, so a recreated view gets a fresh adapter.
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);

        // check if a custom tab strip is used
        if (getTabStrip() != null && getTabStrip() instanceof PagerSlidingTabStrip) {
            // A subclass strip replaces the one in the layout, and the layout's own strip is
            // hidden.
            tabStrip = getTabStrip();
            hideTabs(rootView);
        } else {
            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        }

        // Style the strip before binding it to the pager.
        tabStrip.setTextSize((int) getResources().getDimension(R.dimen.pager_tab_font_size));
        tabStrip.setIndicatorColor(getResources().getColor(R.color.umano_orange));
        tabStrip.a(pager, null);

        // make sure to hide tabs when there is only one page in the adapter
        if (pagerAdapter.getCount() <= 1 || shouldHideTabs()) {
            hideTabs(rootView);
        }

        // Page events come through this fragment's listener methods and are forwarded to
        // pageChangeListener when one is set.
        tabStrip.setOnPageChangeListener(this);
        // The initial page is set after the adapter is attached, so the position is checked
        // against a real page count.
        pager.setCurrentItem(getInitialPage());
        updateTabTitles();

        return rootView;
    }

    /**
     * @return The tab strip that is to be used instead of the default one.
     */
    public PagerSlidingTabStrip getTabStrip() {
        return null;
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    protected boolean shouldHideTabs() {
        return false;
    }

    /**
     * Hides the tab strip.
     */
    private void hideTabs(View rootView) {
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        tabStrip.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pager.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        pager.setLayoutParams(layoutParams);
    }

    /**
     * Returns the initial page to be shown when the fragment is first initialized.
     *
     * @return The initial page's position.
     */
    protected abstract int getInitialPage();

    /**
     * Creates the pager adapter to be used with the view.
     *
     * @return The pager adapter to be used with the view.
     */
    protected abstract PagerAdapter createPagerAdapter();

    /**
     * Refreshes the tab strip.
     */
    public void refreshTabs() {
        if (tabStrip != null) {
            tabStrip.a();
        }
    }

    @Override
    public void refresh(Boolean refresh) {
        // instantiateItem gives the fragment already shown at the current position. If that
        // fragment can't refresh, the host activity refreshes its content instead.
        final Fragment sub = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        if (sub != null && sub instanceof Refreshable) {
            ((Refreshable) sub).refresh(refresh);
        } else if (activityRef != null && activityRef.get() != null) {
            activityRef.get().stopRefreshing();
        }
        updateTabTitles();
    }

    /**
     * Updates each tab's title with its respective icon, if such exists.
     */
    private void updateTabTitles() {
        // Update tab icons
        final PagerAdapter adapter = createPagerAdapter();
        if (adapter instanceof TabIconProvider && adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                tabStrip.a(i, ((TabIconProvider) adapter).getTabIconResource(i));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards only when a listener is set, so a missing listener is harmless.
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }
}
