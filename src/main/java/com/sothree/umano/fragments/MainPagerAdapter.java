/*
 * Supplies the three tab pages of MainPagerFragment, building each one from PagerTab order and
 * caching live instances by position. getItem creates a ChannelListFragment, a HomeFragment or a
 * NotificationsFragment, and getItemPosition maps those instances back to positions 0 to 2.
 * instantiateItem returns the cached fragment when one exists, so MainPagerFragment and method c
 * reach the live page instead of a new one. Method a returns a drawable for the FEED tab, chosen
 * by the user's premium status, and -1 for any other tab.
 */
package com.sothree.umano.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.User;

class MainPagerAdapter extends FragmentPagerAdapter implements com.astuetz.viewpager.extensions.d, com.astuetz.viewpager.extensions.g {
	/**
	 * Live pages keyed by position; filled in instantiateItem and removed in destroyItem.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	final MainPagerFragment fragment;

	public MainPagerAdapter(final MainPagerFragment fragment, final FragmentManager fragmentManager) {
		super(fragmentManager);
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return PagerTab.values().length;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		Object item;
		if(fragments.get(position) != null) {
			item = fragments.get(position);
		} else {
			item = (Fragment) super.instantiateItem(container, position);

			fragments.put(position, (Fragment) item);
		}


		return item;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(final int position) {
		Fragment fragment = null;

		// Returns null when detached, because the pages need the activity's resources and
		// application.
		if(this.fragment.getActivity() == null) { return null; }

		if(position >= 0 && position < PagerTab.values().length) {
			PagerTab tab = PagerTab.values()[position];

			switch(tab) {
			case MY_CHANNELS:
				CatalogConfig config = new CatalogConfig(ChannelListType.MY_CATALOG, this.fragment.getResources());
				fragment = ChannelListFragment.newInstance(config, false);
				break;
			case FEED:
				UmanoApplication umanoApp = (UmanoApplication) this.fragment.getActivity().getApplication();
				fragment = HomeFragment.newInstance(umanoApp);
				break;
			case NOTIFICATIONS:
				fragment = new NotificationsFragment();
				break;
			}
		}

		return fragment;
	}

	@Override
	public int getItemPosition(final Object object) {
		int pos = POSITION_NONE;

		// These positions must match PagerTab order. Any other object gets POSITION_NONE, which
		// tells the pager to remove it.
		if(object instanceof ChannelListFragment) {
			pos = 0;
		} else if(object instanceof HomeFragment) {
			pos = 1;
		} else if(object instanceof NotificationsFragment) {
			pos = 2;
		}


		return pos;
	}

	/**
	 * Positions outside 0 to 2 return null.
	 */
	public String getPageTitleText(final int position) {
		String title = null;
		switch(position) {
		case 0:
			title = fragment.getString(PagerTab.MY_CHANNELS.titleResId);
			break;
		case 1:
			title = fragment.getString(PagerTab.FEED.titleResId);
			break;
		case 2:
			title = fragment.getString(PagerTab.NOTIFICATIONS.titleResId);
			break;
		}

		return title;
	}

	@Override
	public int a(final int position) {
		int resourceId = -1;

		if(position >= 0 && position < PagerTab.values().length) {
			if(PagerTab.values()[position]==PagerTab.FEED) {
				User user = ((UmanoApplication)fragment.getActivity().getApplication()).getCurrentUser();
				// A null or non-premium user gets the plain title drawable.
				resourceId = (user!=null && user.isPremium()) ? R.drawable.navtitle_premium : R.drawable.navtitle;
			}
		}

		return resourceId;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return getPageTitleText(position);
	}


	@Override
    public void b(final int position) {}
    
    
    @Override
    public void c(final int position) {
		// Takes the cached page when there is one, resets it if it is Resettable, then asks the
		// activity to show its player panel if the activity is still referenced.
		Fragment fragment = (Fragment) instantiateItem(this.fragment.pager, position);
		if(fragment instanceof Resettable) {
			((Resettable)fragment).reset();
		}

        if(this.fragment.activityRef != null && this.fragment.activityRef.get() != null) {
            this.fragment.activityRef.get().showPlayerPanel();
        }
    }
}
