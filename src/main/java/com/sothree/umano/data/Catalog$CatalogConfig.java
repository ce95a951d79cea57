package com.sothree.umano.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.sothree.umano.R;

/**
 * Each constructor builds id as the type's string form followed by a type-specific suffix.
 * Catalog.getContentId strips that prefix off again.
 */
public class Catalog$CatalogConfig implements Parcelable {
    public static final Parcelable.Creator<Catalog$CatalogConfig> CREATOR = new CatalogConfigCreator();
    public String id;
    public ChannelListType type;
    public String title;

    public Catalog$CatalogConfig(Label label) {
        this(ChannelListType.LABEL.toString() + label.getId(), ChannelListType.LABEL, label.getName());
    }
    
    public Catalog$CatalogConfig(Channel channel, Resources resources) {
        this(ChannelListType.SUBSCRIBERS.toString() + channel.getId(), ChannelListType.SUBSCRIBERS, resources.getString(R.string.lbl_subscribers));
    }

    /**
     * A search uses the query both as the id suffix and as the title.
     */
    public Catalog$CatalogConfig(String query) {
        this(ChannelListType.SEARCH.toString() + query, ChannelListType.SEARCH, query);
    }
    
    /**
     * The query becomes the id suffix, while the title is the fixed listeners label.
     */
    public Catalog$CatalogConfig(String query, Resources resources) {
        this(ChannelListType.FOLLOW_UPS.toString() + query, ChannelListType.FOLLOW_UPS, resources.getString(R.string.lbl_listeners));
    }
    
    public Catalog$CatalogConfig(String id, ChannelListType type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }
    
    public Catalog$CatalogConfig(ChannelListType type, Resources resources) {
    	this(type, resources, "");
    }
    
    public Catalog$CatalogConfig(ChannelListType type, Resources resources, String data) {
    	// The title is empty when the type has no label resource (labelResId <= 0) or when no
    	// Resources are given.
    	this(type.toString() + data, type, type.labelResId > 0 && resources != null ? resources.getString(type.labelResId) : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, type, title must match the order in which CREATOR reads them back.
        dest.writeString(id);
        dest.writeSerializable(type);
        dest.writeString(title);
    }
}
