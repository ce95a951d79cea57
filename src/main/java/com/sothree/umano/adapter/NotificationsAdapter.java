/*
 * Rows are built from the list handed to setNotifications, which also tells the list view to
 * redraw. getView binds each row to its Alert, stores that Alert in the row's tag and makes this
 * adapter the row's click listener. onClick reads the Alert back from the tapped row and sends it
 * to the BrowseView. Until setBrowseView has been given a view, rows still show but taps do
 * nothing.
 */
package com.sothree.umano.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Alert;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.NotificationList;
import com.sothree.umano.data.User;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.login.BrowseView;

/**
 * Adapter for the notifications list. A row shows the clip's picture, else the friend's, else the
 * notification type's icon, with the title, the summary and how long ago it came; unread rows are
 * selected. A tap opens the clip, or else the friend's channel, as the push notification does.
 */
public class NotificationsAdapter extends BaseAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final UmanoApplication app;

    private NotificationList notifications;
    private BrowseView browseView;

    public NotificationsAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        app = (UmanoApplication) activity.getApplication();
    }

    public void setNotifications(NotificationList notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    public void setBrowseView(BrowseView browseView) {
        this.browseView = browseView;
    }

    @Override
    public int getCount() {
        return notifications != null ? notifications.size() : 0;
    }

    @Override
    public Alert getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the one layout, so any recycled row is reused as is; its child views are
        // found by id on each bind rather than kept in a holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.include_list_item_notification, parent, false);
        }
        Alert alert = getItem(position);

        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // The picture is chosen in order: the attached item's thumbnail, else the friend's image
        // cut to a circle, else the icon of the alert's type.
        if (alert.getAttachedItem() != null) {
            Picasso.with(convertView.getContext()).load(alert.getAttachedItem().getThumbnailUrl(app))
                    .placeholder(R.drawable.placeholder_small).into(image);
        } else if (alert.getFriendId() != null) {
            Picasso.with(convertView.getContext()).load(User.getImageUrlForId(alert.getFriendId()))
                    .transform(new CircleTransform()).placeholder(R.drawable.placeholder_user_circle).into(image);
        } else {
            // A recycled row may still have a Picasso load pending for its earlier alert;
            // cancelling it keeps that image from landing over the type icon set next.
            Picasso.with(convertView.getContext()).cancelRequest(image);
            image.setImageResource(alert.getType().getIconRes());
        }

        TextView title = (TextView) convertView.findViewById(R.id.lbl_title);
        title.setTypeface(app.getTypeface("Regular"));
        title.setText(alert.getHtmlTitle(convertView.getResources()));

        TextView summary = (TextView) convertView.findViewById(R.id.lbl_message);
        CharSequence summaryText = alert.getHtmlSummary(convertView.getResources());
        summary.setTypeface(app.getTypeface("Light"));
        summary.setText(summaryText);
        // A null summary hides the line, so the row shrinks to title and date.
        summary.setVisibility(summaryText != null ? View.VISIBLE : View.GONE);

        TextView date = (TextView) convertView.findViewById(R.id.lbl_posted_date);
        date.setTypeface(app.getTypeface("Light"));
        date.setText(alert.getCreatedText());

        convertView.setSelected(alert.isUnread());
        // The tag is the only link from a tapped view back to its Alert; onClick depends on it
        // being set on every bind.
        convertView.setTag(alert);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Alert alert = (Alert) v.getTag();
        if (browseView == null) {
            return;
        }
        // The clip id comes before the friend, so an alert with both opens the clip; an alert with
        // neither is ignored.
        if (alert.getClipId() != null) {
            browseView.previewClip(alert.getClipId(), "notification");
        } else if (alert.getFriendId() != null) {
            browseView.showChannel(Channel.fromUserId(alert.getFriendId(), alert.getFriendName()));
        }
    }
}
