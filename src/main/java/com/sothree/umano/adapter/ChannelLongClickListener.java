/*
 * Forwards a long press on a channel row to the adapter's listener and returns its answer as
 * whether the press was consumed; the add row or a missing listener yields false.
 */
package com.sothree.umano.adapter;

import android.view.View;

class ChannelLongClickListener implements View.OnLongClickListener {

	final ChannelListAdapter adapter;
	final ChannelViewHolder holder;
	final int position;

	ChannelLongClickListener(ChannelListAdapter adapter, ChannelViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}

	@Override
	public boolean onLongClick(View view) {
		if (adapter.listener != null && !holder.addItem) {
			return adapter.listener.onChannelLongClick(position);
		}
		return false;
	}
}
