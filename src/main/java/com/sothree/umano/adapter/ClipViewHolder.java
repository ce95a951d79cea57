/*
 * Holds references to the views of one clip list row, plus a row type and a text value, tied to
 * the owning ClipListAdapter passed at construction. It has no behaviour of its own; every field
 * except owner is public and mutable.
 */
package com.sothree.umano.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class ClipViewHolder {

    final ClipListAdapter owner;
    public int rowType;
    public TextView titleLabel;
    public TextView subtitleLabel;
    public TextView valueLabel;
    public TextView hintLabel;
    public TextView summaryLabel;
    public TextView counterLabel;
    public TextView timeLabel;
    public TextView countLabel;
    public TextView statusLabel;
    public ProgressBar progressBar;
    public View rootView;
    public ImageView iconImage;
    public ImageButton deleteButton;
    public ImageButton moreButton;
    public ImageView arrowImage;
    public TextView badgeLabel;
    public String text;

    ClipViewHolder(final ClipListAdapter owner) {
        this.owner = owner;
    }
}
