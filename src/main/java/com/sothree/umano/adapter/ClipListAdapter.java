package com.sothree.umano.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.login.BrowseView;

/**
 * Adapter for the clips of a playlist (the feed, search results, a channel's clips and My
 * Playlist). Each row shows the clip's picture, title, source, length and hint, a bar while the clip
 * downloads, and is selected while its clip is the current one. With a BrowseView set, a tap on a
 * row opens the clip's card; without one, taps are left to the list's own item clicks.
 */
public class ClipListAdapter extends BaseAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final UmanoApplication app;
    private final DataManager dataManager;
    private final ClipDownloader downloader;

    private Playlist playlist;
    private int layoutResId;
    private Clip currentClip;
    private BrowseView browseView;

    public ClipListAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        app = (UmanoApplication) activity.getApplication();
        dataManager = DataManager.getInstance(app);
        downloader = ClipDownloader.getInstance(app);
    }

    /**
     * Rows are inflated from the given layout from now on.
     */
    public void setPlaylist(Playlist playlist, int layoutResId) {
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        notifyDataSetChanged();
    }

    /**
     * The current clip's row is shown selected; callers redraw the list afterwards.
     */
    public void setClip(Clip clip) {
        currentClip = clip;
    }

    public void setBrowseView(BrowseView browseView) {
        this.browseView = browseView;
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The clip id at the position; null when out of range.
     */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Playlist entries are clip ids resolved through the data manager. Returns null for
     * out-of-range positions and for clips not in memory.
     */
    public Clip getClip(int position) {
        String clipId = (String) getItem(position);
        return clipId != null ? dataManager.getClip(clipId) : null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClipViewHolder holder;
        // A recycled view is reused only if it was inflated from the current row layout.
        if (convertView != null && convertView.getTag() instanceof ClipViewHolder
                && ((ClipViewHolder) convertView.getTag()).rowType == layoutResId) {
            holder = (ClipViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ClipViewHolder(this);
            holder.rowType = layoutResId;
            holder.rootView = convertView;
            holder.iconImage = (ImageView) convertView.findViewById(R.id.image);
            holder.titleLabel = (TextView) convertView.findViewById(R.id.lbl_title);
            holder.subtitleLabel = (TextView) convertView.findViewById(R.id.lbl_source_name);
            holder.timeLabel = (TextView) convertView.findViewById(R.id.lbl_duration);
            holder.hintLabel = (TextView) convertView.findViewById(R.id.lbl_hint);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(holder);
        }

        Clip clip = getClip(position);
        // A clip that is not in memory leaves an empty slot rather than another clip's row.
        convertView.setVisibility(clip != null ? View.VISIBLE : View.INVISIBLE);
        if (clip == null) {
            return convertView;
        }
        holder.text = clip.getId();

        Picasso.with(convertView.getContext()).load(clip.getThumbnailUrl(app))
                .placeholder(R.drawable.placeholder_small).into(holder.iconImage);

        holder.titleLabel.setTypeface(app.getTypeface("Regular"));
        holder.titleLabel.setText(clip.getTitle());
        holder.subtitleLabel.setTypeface(app.getTypeface("Light"));
        holder.subtitleLabel.setText(clip.getSourceChannelName());

        // findViewById returns null when the row layout lacks the view, so each optional view is
        // checked first.
        if (holder.timeLabel != null) {
            holder.timeLabel.setText(clip.getDurationText());
        }
        if (holder.hintLabel != null) {
            holder.hintLabel.setText(clip.getHint());
            holder.hintLabel.setVisibility(TextUtils.isEmpty(clip.getHint()) ? View.GONE : View.VISIBLE);
        }
        if (holder.progressBar != null) {
            // The bar shows only while the clip is partly downloaded.
            int progress = downloader.getProgress(clip);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
        }

        convertView.setSelected(clip.equals(currentClip));

        if (browseView != null) {
            convertView.setOnClickListener(this);
        }

        return convertView;
    }

    /**
     * Opens the card of the tapped row's clip at its current place in the playlist.
     */
    @Override
    public void onClick(View v) {
        int position = playlist != null ? playlist.indexOf(((ClipViewHolder) v.getTag()).text) : -1;
        if (browseView != null && position != -1) {
            browseView.previewClipAt(playlist.getPlaylistId(), position);
        }
    }
}
