/*
 * When a sync finishes, marks the owner's catalog for this config stale via invalidate and stores
 * it back, skipping a missing catalog.
 */
package com.sothree.umano.data;

class CatalogLoader implements OnSyncFinishedListener {

	final DataManager owner;
	final Catalog.CatalogConfig config;

	CatalogLoader(DataManager owner, Catalog.CatalogConfig config) {
		this.owner = owner;
		this.config = config;
	}

	@Override
	public void onSyncFinished() {
		Catalog catalog = owner.getCatalogForConfig(config);
		
		if (catalog != null) {
			catalog.invalidate();
			owner.putCatalog(catalog, null);
		}
	}
}
