/*
 * Lists the main pager tabs in display order; each position equals its ordinal, and titleResId is
 * the tab's title string.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.R;

enum PagerTab {
	MY_CHANNELS(0, R.string.lbl_my_channels_fragment),
	FEED(1, R.string.app_name),
	NOTIFICATIONS(2, R.string.lbl_notifications_fragment);

	public int position;
	public int titleResId;

	PagerTab(final int position, final int titleResId) {
		this.position = position;
		this.titleResId = titleResId;
	}
}
