/*
 * Pages through a Playlist with one ClipFragment per position, built from the playlist's config
 * and that position. Created fragments are cached in a SparseArray by position: instantiateItem
 * fills it and destroyItem empties it, so getFragment returns only the pages the pager currently
 * holds. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged, such as the
 * one after setPlaylist, makes the pager drop and rebuild its pages. Errors from the base class
 * while destroying a page or making it primary are logged rather than thrown.
 */
package com.sothree.umano.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.fragments.ClipFragment;

public class PlaylistPagerAdapter extends FragmentStatePagerAdapter {

	private Playlist playlist;
	private SparseArray<ClipFragment> fragments;

	public PlaylistPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragments = new SparseArray<>();
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cache entry is dropped before the base call, so it is gone even if that call throws.
		fragments.remove(position);
		try {
			super.destroyItem(container, position, object);
		} catch (Exception e) {
			Log.e("MediaPlayerFragment", "Failed to destroy pager item.", e);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		try {
			super.setPrimaryItem(container, position, object);
		} catch (Exception e) {
			Log.e("MediaPlayerFragment", "Failed to set primary pager item.", e);
		}
	}

	@Override
	public Fragment getItem(int position) {

		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("ClipFragmentPagerAdapter", "getItem()");
		}
		// Each page gets a new fragment for the playlist config and its position; with no playlist
		// the result is null.
		return playlist == null ? null : ClipFragment.newInstance(playlist.getConfig(), position);
	}

	public ClipFragment getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("ClipFragmentPagerAdapter", "instantiateItem()");
		}
		Object o;
		// A cached fragment is returned as is, without going through the base class again.
		if (fragments.get(position) != null) {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("ClipFragmentPagerAdapter", "Returning saved fragment from SparseArray");
			}
			o = fragments.get(position);
		} else {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("ClipFragmentPagerAdapter", "Calling super.instantiateItem");
			}
			o = super.instantiateItem(container, position);
			fragments.put(position, (ClipFragment) o);
		}

		return o;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone forces the pager to recreate all pages whenever the data
		// changes.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

}
