/*
 * Shows a list of Comment objects in reverse list order, binding each row's user name, message,
 * date and avatar, and its remove, reply and report buttons. Rows are inflated once and then
 * recycled through a CommentViewHolder tag. Each bind creates click listeners that capture the
 * position and the row view and forward to the CommentActionListener in the package-visible
 * listener field, so callbacks receive adapter positions, not list indices. Button visibility
 * depends on whether the comment belongs to the current user from UmanoApplication.
 */
package com.sothree.umano.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Comment;
import com.sothree.umano.data.User;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.login.ColorFilterTouchListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Held weakly so the adapter does not keep the activity alive; getView stops binding once the
	 * reference has been cleared.
	 */
	private final WeakReference<Context> contextRef;
	private final UmanoApplication app;
	private final ColorFilterTouchListener touchListener;

	private List<Comment> comments;

	public CommentAdapter(Activity activity) {
		contextRef = new WeakReference<Context>(activity);
		app = (UmanoApplication) activity.getApplication();
		comments = null;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		touchListener = new ColorFilterTouchListener();
	}

	/**
	 * Package-visible so the click listener classes read it at tap time; when it is null, taps do
	 * nothing.
	 */
	CommentActionListener listener;

	public void setListener(CommentActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions run from the end of the list: with 5 comments, position 0 shows index 4 and
		// position 4 shows index 0.
		return comments != null && position >= 0 && position < comments.size() ? comments.get(comments.size() - 1 - position) : null;
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		// Typefaces and touch listeners are applied only when a row is first inflated; recycled
		// rows keep them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.include_list_item_comment, parent, false);

			holder = new CommentViewHolder(this);
			holder.userNameLabel = (TextView) convertView.findViewById(R.id.lbl_user_name);
			holder.userNameLabel.setTypeface(app.getTypeface("Light"));
			holder.userNameLabel.setOnTouchListener(touchListener);
			holder.messageLabel = (TextView) convertView.findViewById(R.id.lbl_message);
			holder.messageLabel.setTypeface(app.getTypeface("Light"));
			holder.dateLabel = (TextView) convertView.findViewById(R.id.lbl_posted_date);
			holder.dateLabel.setTypeface(app.getTypeface("Light"));
			holder.avatarImage = (ImageView) convertView.findViewById(R.id.image);
			holder.avatarImage.setOnTouchListener(touchListener);
			holder.removeButton = (ImageButton) convertView.findViewById(R.id.btn_comment_remove);
			holder.replyButton = (ImageButton) convertView.findViewById(R.id.btn_comment_reply);
			holder.reportButton = (ImageButton) convertView.findViewById(R.id.btn_comment_report);

			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}

		// Without a signed-in user the row is returned unbound, since ownership decides which
		// buttons show.
		if (app == null || app.getCurrentUser() == null) {
			return convertView;
		}

		User currentUser = app.getCurrentUser();
		Context context = contextRef.get();

		if (context == null) {
			return convertView;
		}

		Comment comment = (Comment) getItem(position);
		if (comment == null) {
			return convertView;
		}

		User user = comment.getUser();

		holder.messageLabel.setText(comment.getMessage());
		// Runs after setText so that web addresses, emails, phone numbers and map addresses in the
		// message become links.
		Linkify.addLinks(holder.messageLabel, Linkify.ALL);

		holder.dateLabel.setText(comment.getPostedText());

		// Listeners are replaced on every bind, and each carries the whole row view rather than
		// the tapped button.
		holder.removeButton.setOnClickListener(new RemoveClickListener(this, position, convertView));
		holder.replyButton.setOnClickListener(new ReplyClickListener(this, position, convertView));
		holder.reportButton.setOnClickListener(new ReportClickListener(this, position, convertView));

		// The author sees only remove; others see reply, and report only when the comment has a
		// non-empty id.
		if (currentUser.equals(user)) {
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.replyButton.setVisibility(View.GONE);
			holder.reportButton.setVisibility(View.GONE);
		} else {
			holder.removeButton.setVisibility(View.GONE);
			holder.replyButton.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(comment.getId())) {
				holder.reportButton.setVisibility(View.GONE);
			} else {
				holder.reportButton.setVisibility(View.VISIBLE);
			}
		}

		if (user != null) {
			// A reply names both users through a formatted string resource; otherwise the author's
			// name is shown in bold.
			if (comment.getReplyUser() != null && comment.getReplyUser().getName() != null) {
				holder.userNameLabel.setText(Html.fromHtml(context.getString(R.string.lbl_replied_to, user.getName(), comment.getReplyUser().getName())));
			} else {
				holder.userNameLabel.setText(Html.fromHtml("<b>" + user.getName() + "</b>"));
			}
			holder.userNameLabel.requestLayout();

			Picasso.with(context)
					.load(user.getImageUrl())
					.transform(new CircleTransform())
					.into(holder.avatarImage);

			holder.avatarImage.setOnClickListener(new UserClickListener(this, user));
		} else {
			// Cancels any image load still aimed at this recycled view so an earlier row's avatar
			// cannot land here, then clears the avatar, its click listener and the name.
			Picasso.with(context).cancelRequest(holder.avatarImage);
			holder.avatarImage.setImageResource(android.R.color.transparent);
			holder.avatarImage.setOnClickListener(null);
			holder.userNameLabel.setText("");
		}

		return convertView;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
		this.notifyDataSetChanged();
	}

	public List<Comment> getComments() {
		return comments;
	}
}
