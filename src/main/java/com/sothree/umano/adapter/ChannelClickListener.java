/*
 * Routes a tap on a channel row to the adapter's listener: the add row calls onAddClick, and other
 * rows call onChannelClick only when a channel resolves at the bound position.
 */
package com.sothree.umano.adapter;

import android.view.View;

class ChannelClickListener implements View.OnClickListener {

	final ChannelListAdapter adapter;
	final ChannelViewHolder holder;
	final int position;

	ChannelClickListener(ChannelListAdapter adapter, ChannelViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		if (adapter.listener != null) {
			if (holder.addItem) {
				adapter.listener.onAddClick();
			} else if (adapter.getChannel(position) != null) {
				adapter.listener.onChannelClick(position);
			}
		}
	}
}
