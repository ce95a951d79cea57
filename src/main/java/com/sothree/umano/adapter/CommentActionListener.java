/*
 * Callbacks a comment list raises for taps on a user, and for removing, replying to or reporting
 * the comment at a position.
 */
package com.sothree.umano.adapter;

import android.view.View;

import com.sothree.umano.data.User;

public interface CommentActionListener {

	void onUserClick(User user);

	boolean onRemoveClick(int position, View view);

	boolean onReplyClick(int position, View view);

	boolean onReportClick(int position, View view);
}
