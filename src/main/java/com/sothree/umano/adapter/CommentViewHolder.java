/*
 * Caches a comment row's views, looked up once when the row is inflated, so CommentAdapter can
 * rebind recycled rows without finding them again.
 */
package com.sothree.umano.adapter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class CommentViewHolder {

	final CommentAdapter adapter;
	public TextView userNameLabel;
	public TextView messageLabel;
	public TextView dateLabel;
	public ImageView avatarImage;
	public ImageButton removeButton;
	public ImageButton replyButton;
	public ImageButton reportButton;

	CommentViewHolder(final CommentAdapter adapter) {
		this.adapter = adapter;
	}
}
