package com.sothree.umano.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.sothree.umano.R;

public class Catalog extends ObservableList<String> {
    private final CatalogConfig config;

    public String getCatalogId() {
        return config.id;
    }

    /**
     * Returns the name without the corresponding ChannelListType identifier
     *
     * @return name stripped of whatever ChannelListType identifier was
     * specified in the CatalogConfig
     */
    public String getContentId() {
        // Relies on id starting with the type's string form and returns the rest. For an id built
        // as type.toString() + "abc", this gives "abc". An id shorter than that prefix makes
        // substring throw.
        return config.id.substring(config.type.toString().length());
    }

    public ChannelListType getType() {
        return config.type;
    }

    /**
     * Returns a user-friendly label for this catalog that should be suitable
     * for displaying to an end-user
     *
     * @return A user-friendly label describing this catalog
     */
    public String getTitle() {
        return config.title;
    }

    /**
     * Creates a copy of this catalog allowing theoretical copies to be
     * "manipulated" without having to worry about messing up the cache.
     * Listeners are not copied and must be added to the new copy if they are
     * desired.
     *
     * @return a copy of this catalog
     */
    public Catalog copy() {
        // The copy shares this same config instance, so changes to its public fields show in both
        // catalogs.
        Catalog copy = new Catalog(config);
        copy.setName(name);
        copy.addAll(this);
        copy.setId(id);
        copy.timestamp = timestamp;
        return copy;
    }

    public Catalog(CatalogConfig config) {
        // All three config fields must be set, because the getters and toString read them without
        // null checks.
        if (config == null || config.id == null || config.type == null || config.title == null)
            throw new IllegalArgumentException("One of id, type or title was null.");

        this.config = config;

        // A new catalog starts with no name and id -1. copy() overwrites both after construction.
        setName(null);
        setId(-1);
    }

    @Override
    public String toString() {
        return "Catalog {ID: " + config.id + ", Title: " + config.title + ", Size: " + this.size() + ", Last Network Fetch Time: " + timestamp + "}";
    }
    
    public Catalog(String name, ChannelListType type, String title) {
        this(new CatalogConfig(name, type, title));
    }

    public static boolean isBrowsableType(ChannelListType type) {
    	return type != ChannelListType.SEARCH;
    }

	/**
	 * True for every type except SEARCH, so search results alone are not cached.
	 */
	public boolean isCacheable() {
		return isBrowsableType(config.type);
	}

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Each constructor builds id as the type's string form followed by a type-specific suffix.
     * Catalog.getContentId strips that prefix off again.
     */
    public static class CatalogConfig implements Parcelable {
        public static final Parcelable.Creator<CatalogConfig> CREATOR = new CatalogConfigCreator();
        public String id;
        public ChannelListType type;
        public String title;

        public CatalogConfig(Label label) {
            this(ChannelListType.LABEL.toString() + label.getId(), ChannelListType.LABEL, label.getName());
        }
    
        public CatalogConfig(Channel channel, Resources resources) {
            this(ChannelListType.SUBSCRIBERS.toString() + channel.getId(), ChannelListType.SUBSCRIBERS, resources.getString(R.string.lbl_subscribers));
        }

        /**
         * A search uses the query both as the id suffix and as the title.
         */
        public CatalogConfig(String query) {
            this(ChannelListType.SEARCH.toString() + query, ChannelListType.SEARCH, query);
        }
    
        /**
         * The query becomes the id suffix, while the title is the fixed listeners label.
         */
        public CatalogConfig(String query, Resources resources) {
            this(ChannelListType.FOLLOW_UPS.toString() + query, ChannelListType.FOLLOW_UPS, resources.getString(R.string.lbl_listeners));
        }
    
        public CatalogConfig(String id, ChannelListType type, String title) {
            this.id = id;
            this.type = type;
            this.title = title;
        }
    
        public CatalogConfig(ChannelListType type, Resources resources) {
        	this(type, resources, "");
        }
    
        public CatalogConfig(ChannelListType type, Resources resources, String data) {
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
}
