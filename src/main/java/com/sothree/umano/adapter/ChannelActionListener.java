/*
 * Callbacks a channel list raises for the add row, follow buttons and row taps.
 */
package com.sothree.umano.adapter;

public interface ChannelActionListener {

	void onAddClick();

	void onSubscribeClick(int position);

	void onChannelClick(int position);

	boolean onChannelLongClick(int position);
}
