package com.sothree.umano.data;

import com.sothree.umano.UmanoApplication;

/**
 * Brings up the data layer when an activity starts: the DataManager (database, sync receiver,
 * action queue) and the ClipDownloader, whose scan of the download folder then finds the
 * downloaded clips before playback asks for them. Later calls find both already there.
 */
public class DataInitializer {

    public static void initialize(UmanoApplication application) {
        DataManager.getInstance(application);
        ClipDownloader.getInstance(application);
    }
}
