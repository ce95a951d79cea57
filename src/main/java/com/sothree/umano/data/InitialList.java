/*
 * List of playlist config listeners that starts out holding the listener given at construction.
 */
package com.sothree.umano.data;

import java.util.ArrayList;

class InitialList extends ArrayList<PlaylistConfigListener> {

	final DataManager owner;
	final PlaylistConfigListener first;

	InitialList(DataManager owner, PlaylistConfigListener first) {
		this.owner = owner;
		this.first = first;
		add(first);
	}
}
