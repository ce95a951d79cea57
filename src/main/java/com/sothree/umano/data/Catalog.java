package com.sothree.umano.data;

public class Catalog extends ObservableList<String> {
    private final Catalog$CatalogConfig config;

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

    public Catalog(Catalog$CatalogConfig config) {
        // All three config fields must be set, because the getters and toString read them without
        // null checks.
        if (config == null || config.id == null || config.type == null || config.title == null)
            throw new IllegalArgumentException("One of id, type or title was null.");

        this.config = config;

        // A new catalog starts with no name and id -1. copy() overwrites both after construction.
        setName((String) null);
        setId(-1);
    }

    @Override
    public String toString() {
        return "Catalog {ID: " + config.id + ", Title: " + config.title + ", Size: " + this.size() + ", Last Network Fetch Time: " + timestamp + "}";
    }
    
    public Catalog(String name, ChannelListType type, String title) {
        this(new Catalog$CatalogConfig(name, type, title));
    }

    public static boolean isBrowsableType(ChannelListType type) {
    	return type != ChannelListType.SEARCH;
    }

	/**
	 * True for every type except SEARCH, so search results alone do not notify.
	 */
	public boolean notifyListeners() {
		return isBrowsableType(config.type);
	}

    @Override
    public Object clone() {
        return copy();
    }
}
