/*
 * Forwards a remove tap to the adapter's listener with the bound position and the row view
 * captured at bind time, not the tapped button.
 */
package com.sothree.umano.adapter;

import android.view.View;

class RemoveClickListener implements View.OnClickListener {

	final CommentAdapter adapter;
	final int position;
	final View view;

	RemoveClickListener(CommentAdapter adapter, int position, View view) {
		this.adapter = adapter;
		this.position = position;
		this.view = view;
	}

	@Override
	public void onClick(View view) {
		if (adapter.listener != null) {
			adapter.listener.onRemoveClick(position, this.view);
		}
	}
}
