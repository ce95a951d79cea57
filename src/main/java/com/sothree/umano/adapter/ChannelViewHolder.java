package com.sothree.umano.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches one channel row's views. It is stored as the row view's tag and reused when the view is
 * recycled; addItem tells the "add" row from channel rows, which use other layouts.
 */
final class ChannelViewHolder {

	final ChannelListAdapter adapter;
	public boolean addItem;
	public ImageView imageView;
	public int imageSize;
	public TextView nameLabel;
	public TextView usernameLabel;
	public TextView descriptionLabel;
	public TextView hintLabel;
	public View subscribeButton;
	public TextView subscribeLabel;
	public View selector;
	public View selectedView;

	ChannelViewHolder(final ChannelListAdapter adapter) {
		this.adapter = adapter;
	}
}
