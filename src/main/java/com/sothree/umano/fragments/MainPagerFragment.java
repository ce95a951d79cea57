/*
 * Hosts the three main tabs in a pager with a tab strip header. It starts on Notifications when
 * the arguments set extra_start_notifications, and on Feed otherwise. The header and its tab strip
 * are inflated in onCreateView and handed out through getHeaderView and getTabStrip. Notifications
 * are cleared when the user leaves their tab: onPageSelected marks them pending when Notifications
 * is shown, then calls clearNotifications on the next change to another tab.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.sothree.umano.R;

/**
 * Main app feature navigation fragment.
 */
public class MainPagerFragment extends BasePagerFragment {
	private View headerView;
	private PagerSlidingTabStrip headerTabStrip;
	private boolean notificationsPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			if(args.getBoolean("extra_start_notifications", false)) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and before the base view is built; getHeaderView and
		// getTabStrip return it and its tab strip.
		headerView = inflater.inflate(R.layout.action_bar_pager_tab_strip, null);
		headerTabStrip = (PagerSlidingTabStrip) headerView.findViewById(R.id.actionbar_tabs);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected int getInitialPage() {
		return getArguments() != null && getArguments().getBoolean("extra_start_notifications", false) ? PagerTab.NOTIFICATIONS.ordinal() : PagerTab.FEED.ordinal();
	}
	
	@Override
	public View getHeaderView() {
		return headerView;
	}
	
	public String getFeedTitle() {
		// instantiateItem returns the adapter's cached page, so this reads the live feed. The
		// result is null when that page is not a HomeFragment.
		Fragment feedFragment = (Fragment) pagerAdapter.instantiateItem(pager, PagerTab.FEED.ordinal());
		
		return feedFragment instanceof HomeFragment ? ((HomeFragment)feedFragment).getPlaylistId() : null;
	}
	
	public void updateTabTitles() {
		if(pager!=null) {
			pager.setCurrentItem(PagerTab.NOTIFICATIONS.ordinal());
		}
	}
	
	@Override
	public String getTitle(Context context) {
		return null;
	}
	
	@Override
	public String getSubtitle(Context context) {
		return null;
	}
	
	@Override
	public PagerSlidingTabStrip getTabStrip() {
		return headerTabStrip;
	}
	
	@Override
	protected PagerAdapter createPagerAdapter() {
		return new MainPagerAdapter(this, getChildFragmentManager());
	}
	
	public void updateNotificationCount(int count) {
		if(headerTabStrip != null && getActivity() != null) {
			headerTabStrip.a(PagerTab.NOTIFICATIONS.position, count);
		}
	}
	
	public boolean returnToFeed() {
		boolean shown = false;
		
		// Returns true only when it actually switched pages, and false if the pager is already on
		// Feed or the fragment has no activity.
		if(getActivity() != null && !isDetached()) {
			if(pager.getCurrentItem() != PagerTab.FEED.position) {
				pager.setCurrentItem(PagerTab.FEED.position);
				shown = true;
			}
		}
		
		return shown;
	}
	
	@Override
	public void onPageSelected(final int position) {
		super.onPageSelected(position);
		
		// Ignores positions that do not map to a PagerTab.
		if (position < 0 || position >= PagerTab.values().length) {
			return;
		}
		
		if(PagerTab.values()[position] == PagerTab.NOTIFICATIONS) {
			notificationsPending = true;
		} else if(notificationsPending) {
			// Fetches the cached page, so the existing notifications fragment is cleared rather
			// than a new one.
			Fragment notificationsFragment = (Fragment) pagerAdapter.instantiateItem(pager, PagerTab.NOTIFICATIONS.ordinal());
			if(notificationsFragment instanceof NotificationsFragment) {
				((NotificationsFragment)notificationsFragment).clearNotifications();
			}
			
			notificationsPending = false;
		}
	}
}
