/*
 * Forwards a tap on a comment's avatar to the adapter's listener with the user captured at bind
 * time; without a listener it does nothing.
 */
package com.sothree.umano.adapter;

import android.view.View;

import com.sothree.umano.data.User;

class UserClickListener implements View.OnClickListener {

	final CommentAdapter adapter;
	final User user;

	UserClickListener(CommentAdapter adapter, User user) {
		this.adapter = adapter;
		this.user = user;
	}

	@Override
	public void onClick(View view) {
		if (adapter.listener != null) {
			adapter.listener.onUserClick(user);
		}
	}
}
