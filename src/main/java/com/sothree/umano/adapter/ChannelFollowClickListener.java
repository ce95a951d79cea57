/*
 * Forwards a tap on a row's follow button to the adapter's listener, with the position captured at
 * bind time; without a listener it does nothing.
 */
package com.sothree.umano.adapter;

import android.view.View;

class ChannelFollowClickListener implements View.OnClickListener {

	final ChannelListAdapter adapter;
	final int position;

	ChannelFollowClickListener(ChannelListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		if (adapter.listener != null) {
			adapter.listener.onSubscribeClick(position);
		}
	}
}
