/*
 * Shows a settings list made of heading rows and setting rows, taking each SettingItem from the
 * list given to setSettings. getView inflates a fresh row on every call instead of reusing
 * convertView, and picks the header or setting layout by the item's key. Setting rows show an
 * optional left icon, a right icon that is either an on/off latch or a fixed image, and a cover
 * over disabled items. isEnabled keeps headings and disabled items from being clicked.
 */
package com.sothree.umano.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.SettingItem;
import com.sothree.umano.data.SettingKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class SettingsAdapter extends BaseAdapter {

    /**
     * Held weakly; once the activity is gone, getView returns null instead of a row.
     */
    private final WeakReference<Context> contextRef;
    private final UmanoApplication app;
    private ArrayList<SettingItem> settings;

    /**
     * Create a new adapter with the given activity.
     *
     * @param activity the activity to use.
     */
    public SettingsAdapter(Activity activity) {
        contextRef = new WeakReference<>(activity);
        app = (UmanoApplication) activity.getApplication();
    }

    /**
     * Sets the individual settings for this section
     *
     * @param settings the settings items.
     */
    public void setSettings(final ArrayList<SettingItem> settings) {
        this.settings = settings;
    }

    /**
     * The lint suppression covers toUpperCase, which uses the device's default locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View result;
        // Ten dp in pixels: at density 3 this is 30.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 10);
        SettingItem setting = settings.get(position);
        if (setting.getKey() == SettingKey.HEADING) {
            result = inflater.inflate(R.layout.include_list_item_setting_header, parent, false);
            TextView textView = (TextView) result.findViewById(R.id.lbl_setting_name);
            textView.setText(setting.getName().toUpperCase());
            textView.setTypeface(app.getTypeface("Light"));
            // Every heading but the first gets double top padding, for example 60 px instead of 30
            // at density 3.
            if (position > 0) {
                textView.setPadding(padding, padding * 2, padding, padding);
            } else {
                textView.setPadding(padding, padding, padding, padding);
            }

        } else { /* not header */
            result = inflater.inflate(R.layout.include_list_item_setting, parent, false);

            TextView textView = (TextView) result.findViewById(R.id.lbl_setting_name);
            textView.setText(setting.getName());
            textView.setTypeface(app.getTypeface("Light"));
            textView.setSelected(true);

            ImageView imageView = (ImageView) result.findViewById(R.id.setting_image);
            // getIntValue is used as a drawable resource id for the left icon; without one the
            // icon is hidden.
            if (setting.getIntValue() != null && imageView != null) {
                imageView.setImageResource(setting.getIntValue());
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            ImageView rightImageView = (ImageView) result.findViewById(R.id.setting_right_image);
            // Latchable items show an on or off icon according to their active state; others show
            // the drawable id from getMaxValue, or keep an invisible placeholder that still takes
            // up its space.
            if (setting.isLatchable()) {
                rightImageView.setVisibility(View.VISIBLE);
                if (setting.isActive()) {
                    rightImageView.setImageResource(R.drawable.icon_setting_on);
                } else {
                    rightImageView.setImageResource(R.drawable.icon_setting_off);
                }
            } else if (setting.getMaxValue() != null) {
                rightImageView.setVisibility(View.VISIBLE);
                rightImageView.setImageResource(setting.getMaxValue());
            } else {
                rightImageView.setVisibility(View.INVISIBLE);
            }

            View disabledCover = result.findViewById(R.id.disabled_cover);
            if (setting.isEnabled()) {
                disabledCover.setVisibility(View.GONE);
            } else {
                disabledCover.setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

    @Override
    public int getCount() {
        return settings != null ? settings.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return settings != null ? settings.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headings are never clickable; other rows follow the item's enabled flag, the same flag
        // that decides the cover drawn in getView.
        SettingItem item = settings.get(position);
        return item.getKey() != SettingKey.HEADING && item.isEnabled();
    }

}
