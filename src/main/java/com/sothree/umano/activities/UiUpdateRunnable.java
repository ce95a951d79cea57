/*
 * Posted to the UI thread by CatalogLoadCallback to redraw the channels through showChannels.
 */
package com.sothree.umano.activities;

class UiUpdateRunnable implements Runnable {
    final CatalogLoadCallback owner;

    UiUpdateRunnable(CatalogLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.showChannels();
    }
}
