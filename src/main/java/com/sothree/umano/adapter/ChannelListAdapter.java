/*
 * Backs a list of channels whose items are channel ids from a Catalog, resolved to Channel objects
 * through DataManager when a row is bound. getView picks one of three row layouts (the add row, a
 * detailed row or a compact tile), fills it from the Channel, and wires per-position click,
 * long-click and follow listeners. Those listeners call back into the ChannelActionListener held
 * in the package-visible listener field. An optional leading add row shifts every catalog index by
 * one, and a SparseBooleanArray of positions drives the selected overlay. Setters that change the
 * catalog, the add row or the selection call notifyDataSetChanged so the list rebinds.
 */
package com.sothree.umano.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.login.EllipsizeSpan;
import com.sothree.umano.util.FormatUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelListAdapter extends BaseAdapter implements ListAdapter {

	private final LayoutInflater inflater;
	private final UmanoApplication app;
	private final DataManager channelRepository;
	/**
	 * Fixed per adapter: true uses the row layout with username, description, hint and follow
	 * button; false uses the compact layout.
	 */
	private final boolean detailed;

	private Catalog catalog;
	private boolean showAddItem;
	private SparseBooleanArray selectedItems;
	/**
	 * Caps how many catalog entries count as rows; -1 means no cap.
	 */
	private int limit = -1;

	public ChannelListAdapter(Activity activity, boolean detailed) {
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		app = (UmanoApplication) activity.getApplication();
		channelRepository = DataManager.getInstance(app);
		this.detailed = detailed;
		this.selectedItems = new SparseBooleanArray();
	}

	public void setShowAddItem(boolean showAddItem) {
		this.showAddItem = showAddItem;
		notifyDataSetChanged();
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
		notifyDataSetChanged();
	}

	/**
	 * Package-visible so the click listener classes can read it at tap time; a null listener makes
	 * every tap a no-op.
	 */
	ChannelActionListener listener;

	public void setListener(ChannelActionListener listener) {
		this.listener = listener;
	}

	public boolean isDetailed() {
		return detailed;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		int result = 0;
		if (catalog != null) {
			result = catalog.size();
		}

		if (limit != -1) {
			result = Math.min(limit, result);
		}

		if (showAddItem) {
			result += 1;
		}

		return result;
	}

	@Override
	public Object getItem(int position) {

		// The add row occupies position 0, so the catalog index is position minus one; position 0
		// then becomes -1 and yields null.
		if (showAddItem) {
			position = position - 1;
		}

		return catalog != null && position >= 0 && position < catalog.size() ? catalog.get(position) : null;
	}

	public Channel getChannel(int position) {
		// Catalog entries are channel id strings; the Channel comes from DataManager and may still
		// be null if it is not known there.
		String channelId = (String) getItem(position);
		return channelId != null ? channelRepository.getChannel(channelId) : null;
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public void toggleSelection(final int position) {

		// Positions are removed rather than stored as false, so the array holds only selected
		// positions.
		if (selectedItems.get(position)) {
			selectedItems.delete(position);
		} else {
			selectedItems.put(position, true);
		}

		this.notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(SparseBooleanArray selectedItems) {
		this.selectedItems = selectedItems;
		this.notifyDataSetChanged();
	}

	public void clearSelection() {
		selectedItems.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Create a view for the list. Returns a cached view whenever possible.
	 *
	 * @param position the location item to view.
	 * @param convertView the current view.
	 * @param parent the parent for inflating.
	 * @return the current view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only position 0 is the add row, and only while a catalog is set.
		boolean addItem = showAddItem && catalog != null && position == 0;

		ChannelViewHolder holder;
		// A recycled view is reused only when its holder is of the same kind, add row or channel
		// row, since the two use different layouts.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ChannelViewHolder && ((ChannelViewHolder) convertView.getTag()).addItem == addItem) {
			holder = (ChannelViewHolder) convertView.getTag();
		} else {
			int normalLayoutId = detailed ? R.layout.include_list_item_channel_row : R.layout.include_list_item_channel;
			int layoutId = addItem ? R.layout.include_list_item_channel_add : normalLayoutId;
			convertView = inflater.inflate(layoutId, parent, false);

			holder = new ChannelViewHolder(this);
			// findViewById returns null for ids a layout lacks, so the label, button and overlay
			// fields may be null and are checked before use below.
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			holder.imageSize = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.channel_image_height);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.lbl_name);
			holder.usernameLabel = (TextView) convertView.findViewById(R.id.lbl_username);
			holder.descriptionLabel = (TextView) convertView.findViewById(R.id.lbl_channel_description);
			holder.hintLabel = (TextView) convertView.findViewById(R.id.lbl_channel_hint);
			holder.subscribeButton = convertView.findViewById(R.id.btn_subscribe);
			holder.subscribeLabel = (TextView) convertView.findViewById(R.id.txt_subscribe);
			holder.selector = convertView.findViewById(R.id.selector);
			holder.selectedView = convertView.findViewById(R.id.selected);
			holder.addItem = addItem;
			convertView.setTag(holder);
		}

		float density = convertView.getResources().getDisplayMetrics().density;

		// Compared with each channel below to tell the signed-in user's own channel apart.
		Channel userChannel = Channel.fromUser(app.getCurrentUser());

		if (!holder.addItem) {
			if (catalog != null && getChannel(position) != null) {
				Channel channel = getChannel(position);
				RequestCreator requestCreator = Picasso.with(convertView.getContext()).load(channel.getSizedImageUrl());
				if (detailed) {
					requestCreator.transform(new CircleTransform()).placeholder(R.drawable.placeholder_user_circle);
				} else {
					requestCreator.placeholder(R.drawable.placeholder_small);
				}
				requestCreator.into(holder.imageView);

				String name;
				if (!TextUtils.isEmpty(channel.getName())) {
					name = channel.getName();
				} else {
					name = convertView.getContext().getResources().getString(R.string.lbl_anonymous);
				}

				// Each line of the name that contains no whitespace gets an EllipsizeSpan:
				// "JaneDoe" is covered whole, while "Jane Doe" gets no span.
				SpannableStringBuilder ssb = new SpannableStringBuilder(name);
				String matchPattern = "^[^\\s]+?$";
				Pattern pcompile = Pattern.compile(matchPattern, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher matcher = pcompile.matcher(ssb);
				while (matcher.find()) {
					EllipsizeSpan span = new EllipsizeSpan();
					ssb.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.nameLabel.setText(ssb);

				if (detailed) {
					holder.nameLabel.setTypeface(app.getTypeface("Regular"));

					if (holder.usernameLabel != null) {
						holder.usernameLabel.setTypeface(app.getTypeface("Light"));
						// The count string comes from FormatUtils with 3 as its decimals argument
						// and is shown in small type after the handle and a middle dot.
						int decimals = 3;
						String subscriberCountStr = FormatUtils.formatCount(channel.getSubscriberCount(), decimals);
						holder.usernameLabel.setText(Html.fromHtml("@" + channel.getUsername() + " \u00b7 <small>" + subscriberCountStr + " Followers</small>"));
					}

					if (holder.descriptionLabel != null) {
						// Text is set only when present; an empty description hides the label
						// instead.
						if (!TextUtils.isEmpty(channel.getDescription())) {
							holder.descriptionLabel.setTypeface(app.getTypeface("Light"));
							holder.descriptionLabel.setText(channel.getDescription());
						}
						holder.descriptionLabel.setVisibility(!TextUtils.isEmpty(channel.getDescription()) ? View.VISIBLE : View.GONE);
					}

					if (holder.hintLabel != null) {
						// Hints show only in catalogs of type POPULAR, and only when the channel
						// has one.
						boolean hintApplicable =
								!TextUtils.isEmpty(channel.getHint()) &&
								catalog != null &&
								ChannelListType.POPULAR.equals(catalog.getType());

						if (hintApplicable) {
							holder.hintLabel.setTypeface(app.getTypeface("Light"));
							holder.hintLabel.setText(channel.getHint());
						}
						holder.hintLabel.setVisibility(hintApplicable ? View.VISIBLE : View.GONE);
					}

					if (holder.subscribeLabel != null) {
						// Three label states: the user's own channel, a channel already followed,
						// and one not yet followed.
						if (channel.equals(userChannel)) {
							holder.subscribeLabel.setText(R.string.lbl_thats_you);
							holder.subscribeLabel.setBackgroundResource(R.drawable.button_small_orange);
						} else if (channel.isSubscribed()) {
							holder.subscribeLabel.setText(R.string.lbl_subscribed);
							holder.subscribeLabel.setBackgroundResource(R.drawable.button_small_green);
						} else {
							holder.subscribeLabel.setText(R.string.lbl_subscribe);
							holder.subscribeLabel.setBackgroundResource(R.drawable.button_small_gray);
							holder.subscribeButton.setClickable(true);
						}
					}

					if (holder.subscribeButton != null) {
						// A recycled row may carry an earlier row's listener, so the own-channel
						// case clears it as well as disabling the button.
						if (!channel.equals(userChannel)) {
							holder.subscribeButton.setClickable(true);
							holder.subscribeButton.setOnClickListener(new ChannelFollowClickListener(this, position));
						} else {
							holder.subscribeButton.setClickable(false);
							holder.subscribeButton.setOnClickListener(null);
						}
					}
				} else {
					holder.nameLabel.setVisibility(View.VISIBLE);
					holder.nameLabel.setTypeface(app.getTypeface("Regular"));
					// The shadow is given in dp: at density 2 the radius is 2 px and both offsets
					// are 1 px.
					holder.nameLabel.setShadowLayer(1 * density, 0.5f * density, 0.5f * density, Color.BLACK);
				}
			} else {
				// No channel to show: leave the row without click handlers
				return convertView;
			}
		} else {
			holder.nameLabel.setTypeface(app.getTypeface("Light"));
		}

		// New listeners are made on every bind, so each one captures this row's current position.
		ChannelClickListener clickListener = new ChannelClickListener(this, holder, position);
		ChannelLongClickListener longClickListener = new ChannelLongClickListener(this, holder, position);
		// The click target is the selector view when the layout has one, otherwise the whole row.
		if (holder.selector != null) {
			holder.selector.setClickable(true);
			holder.selector.setOnClickListener(clickListener);
			holder.selector.setOnLongClickListener(longClickListener);
		} else {
			convertView.setClickable(true);
			convertView.setOnClickListener(clickListener);
			convertView.setOnLongClickListener(longClickListener);
		}

		if (holder.selectedView != null) {
			// The overlay follows selectedItems by adapter position, so it stays correct as
			// recycled views move between positions.
			if (selectedItems.get(position)) {
				holder.selectedView.setVisibility(View.VISIBLE);
			} else {
				holder.selectedView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
