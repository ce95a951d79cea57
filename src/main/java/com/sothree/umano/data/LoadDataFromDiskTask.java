/*
 * Loads one Playlist, Catalog or NotificationList target from the SQLite database on a pool
 * thread, then merges the loaded data into that same target on the main thread. doInBackground and
 * onPostExecute both hold dataManager.lock, so the disk read and the merge cannot interleave with
 * other code that synchronizes on that lock. startSync runs the task at most once; later calls are
 * logged and ignored. Listeners added before completion are called after the merge, and then the
 * listener list is set to null, so listeners must be registered before the task finishes.
 */
package com.sothree.umano.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import com.sothree.umano.AppEnvironment;

/**
 * Loads a playlist, catalog or notification list from the database into memory.
 */
class LoadDataFromDiskTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "DataManager | LoadDataFromDiskTask";

    /**
     * The in-memory object whose runtime type picks the branch in doInBackground; onPostExecute
     * overwrites its contents in place rather than replacing it.
     */
    private final Object target;
    final DataManager dataManager;
    /**
     * Set when the lock is taken in doInBackground and read in onPostExecute to log how long the
     * load and merge took.
     */
    private long syncStartTime;
    /**
     * Cleared and set to null at the end of onPostExecute, so each listener is called at most
     * once.
     */
    public List<OnSyncFinishedListener> listeners;

    public LoadDataFromDiskTask(DataManager dataManager, Object target) {
        this.dataManager = dataManager;
        this.target = target;
        this.listeners = new ArrayList<>();
    }

    public void addListener(OnSyncFinishedListener listener) {
        listeners.add(listener);
    }

    @SuppressLint("NewApi")
    protected void startSync() {
        if (AppEnvironment.isDevModeEnabled()) {
            android.util.Log.d(TAG, "Trying to execute UpdateCacheDataTask for "
                  + this.target);
        }

        // An AsyncTask can run only once, and executing it again when it is RUNNING or FINISHED
        // throws IllegalStateException, so any state other than PENDING returns early instead.
        if (getStatus() != AsyncTask.Status.PENDING) {
            if (AppEnvironment.isDevModeEnabled()) {
                android.util.Log.i(TAG, "Tried to execute UpdateCacheDataTask, "
                      + "but it was already running. Object: " + this.target);
            }

            return;
        }
        try {
            // THREAD_POOL_EXECUTOR lets this load run alongside other tasks instead of queueing
            // behind them on the default serial executor.
            this.executeOnExecutor(THREAD_POOL_EXECUTOR);

            if (AppEnvironment.isDevModeEnabled()) {
                android.util.Log.i(TAG, "Executing LoadDataFromDiskTask for Object: " + this.target);
            }
        } catch (RejectedExecutionException e) {
            // A rejected start is only logged, not rethrown; in that case onPostExecute never runs
            // and the registered listeners are never called.
            android.util.Log.e(TAG, "Failed to start LoadDataFromDiskTask", e);
        }
    }

    @Override
    protected Object doInBackground(Void[] params) {
        // A positive Linux nice value lowers this worker thread's scheduling priority, so disk
        // loading competes less with the main thread.
        android.os.Process.setThreadPriority(9);
        if (AppEnvironment.isDevModeEnabled()) {
            android.util.Log.d(TAG, "doInBackground for " + this.target + " started." +
                    " mDataManagerLock: " + this.dataManager.lock);
        }
        // The whole read, including the writes into allClips, allChannels and notificationsList,
        // happens under the lock that onPostExecute also takes.
        synchronized (this.dataManager.lock) {
            // Get the start time.
            this.syncStartTime = System.currentTimeMillis();
            
            // Sync the in-memory object with the database, if present.
            if (AppEnvironment.isDevModeEnabled()) {
                android.util.Log.i(TAG, "*** *** *** *** Syncing in-memory data object(s) with " +
                        "database.");
            }

            // One readable database handle is shared by all three branches below.
            SQLiteDatabase playlistDatabase = this.dataManager.database.getReadableDatabase();

            // Restore the playlist.
            if (this.target instanceof Playlist) {
                Playlist playlistObject = (Playlist) this.target;

                if (AppEnvironment.isDevModeEnabled()) {
                    android.util.Log.i(TAG, "\n*** *** Syncing Playlist\n" + playlistObject);
                }

                // The stored playlist is looked up by the target's id, and null means nothing is
                // stored for that id. In that case the target itself is returned, so onPostExecute
                // copies it onto itself.
                final Playlist playlist = DataManager.loadPlaylistFromDatabase(playlistDatabase,
                        playlistObject.getPlaylistId());
                if (playlist != null) {
                    // Now load all the clips. They have to match up with IDs inside the playlist.
                    final List<Clip> loadedClipList = DataManager.loadClipsFromDatabase(
                            playlistDatabase, playlistObject.getPlaylistId());
                    // A null result is replaced with an empty list, so the size check and both
                    // loops below can run without a null check.
                    final List<Clip> cachedClipList = loadedClipList != null ? loadedClipList
                            : new ArrayList<Clip>();

                    // Check if the amount of clips loaded from disk equals the amount of clips in the playlist loaded from disk.
                    if (cachedClipList == null || cachedClipList.size() != playlist.size()) {
                        // Something is wrong, remove clips that couldn't be loaded from disk.
                        if (AppEnvironment.isDevModeEnabled()) {
                            android.util.Log.d(TAG, "Couldn't find all clips in DB for given " +
                                    "playlist." +
                                    "Playlist is being cleaned of clips that aren't loaded on disk.");
                        }

                        // For example, if the stored playlist lists 5 ids but only 3 clips load,
                        // the playlist is cleared and rebuilt from those 3 clip ids in load order,
                        // so its ids match the clips that were loaded.
                        playlist.clear();
                        for (Clip clip : cachedClipList) {
                            playlist.add(clip.getId());
                        }
                    }

                    // The clip map is created lazily here, before any clip is handed to
                    // putClipInternal.
                    if (this.dataManager.allClips == null) {
                        this.dataManager.allClips = new HashMap<>();
                    }

                    for (Clip clip : cachedClipList) {
                        dataManager.putClipInternal(clip, false);
                    }

                    if (playlist.isMyPlaylist()) {
                        // When isMyPlaylist is true, the playlist's items are replaced with the
                        // stored playlist actions from loadPlaylistActions.
                        playlist.setItems(DataManager.loadPlaylistActions(playlistDatabase));
                    }

                    if (AppEnvironment.isDevModeEnabled()) {
                        android.util.Log.i(TAG, "Found and loading playlist from database: " +
                                playlist);
                    }

                    // The returned object is what onPostExecute copies into the target. Returning
                    // playlist.copy() means the target receives the copy, not the instance just
                    // built here.
                    return playlist.copy();
                }
                // Nothing stored on disk, hand back the in-memory playlist.
                return playlistObject;
            } else if (this.target instanceof Catalog) {
                Catalog catalogObject = (Catalog) this.target;

                if (AppEnvironment.isDevModeEnabled()) {
                    android.util.Log.i(TAG, "\n*** *** Syncing Catalog\n" + catalogObject);
                }

                // Unlike the playlist branch, the catalog keeps its stored contents with no count
                // check against the channels; each loaded channel is registered through
                // putChannelInternal.
                final Catalog catalog = DataManager.loadCatalogFromDatabase(playlistDatabase,
                        catalogObject.getCatalogId());
                if (catalog != null) {
                    final List<Channel> cachedChannelList = DataManager.loadChannelsFromDatabase(
                            playlistDatabase, catalogObject.getCatalogId());

                    if (dataManager.allChannels == null) {
                        dataManager.allChannels = new HashMap<>();
                    }

                    for (Channel channel : cachedChannelList) {
                        dataManager.putChannelInternal(channel, false);
                    }

                    if (AppEnvironment.isDevModeEnabled()) {
                        android.util.Log.i(TAG, "Found and loading catalog from database: " +
                                catalog);
                    }

                    return catalog.copy();
                }
                // Nothing stored on disk, hand back the in-memory catalog.
                return catalogObject;
            } else if (this.target instanceof NotificationList) {
                if (AppEnvironment.isDevModeEnabled()) {
                    android.util.Log.i(TAG, "\n*** *** Syncing Notifications\n");
                }

                // Reads the "blob" column of every notifications row, sorted by idx. Each blob
                // holds one alert as JSON text.
                Cursor summaryCursor = null;
                try {
                    // Notifications.
                    summaryCursor = playlistDatabase.query(
                            "notifications",
                            new String[]{"blob"},
                            null,
                            null,
                            null,
                            null,
                            "idx");
                    final int columnIndex = summaryCursor.getColumnIndex("blob");
                    if (summaryCursor.getCount() == 0) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            android.util.Log.i(TAG, "No Notifications were found in the Database.");
                        }
                    } else if (AppEnvironment.isDevModeEnabled()) {
                        android.util.Log.i(TAG, "Found and loading NotificationsList from Database.");
                    }

                    // Rows are added onto the existing dataManager.notificationsList, which is not
                    // cleared first; ensureCapacity only presizes it for the row count.
                    if (dataManager.notificationsList == null) {
                        dataManager.notificationsList = new NotificationList();
                    }

                    dataManager.notificationsList.ensureCapacity(summaryCursor.getCount());

                    while (summaryCursor.moveToNext()) {
                        try {
                            // A row whose blob is not valid JSON is logged and skipped, and the
                            // remaining rows still load.
                            final JSONObject summaryJson = new JSONObject(summaryCursor.getString(columnIndex));
                            final Alert summary = Alert.fromJson(summaryJson);
                            dataManager.notificationsList.add(summary);
                        } catch (JSONException e) {
                            android.util.Log.e(TAG, "Failed to parse the notification from the " +
                                    "database.", e);
                        }
                    }
                    // Returns the shared list itself, already filled in place, so onPostExecute
                    // only stamps its timestamp. The finally block still closes the cursor after
                    // this return.
                    return dataManager.notificationsList;
                } catch (SQLException sqlEx) {
                    // On SQLException the method falls through to return null, so onPostExecute
                    // merges nothing but still calls the listeners.
                    if (AppEnvironment.isDevModeEnabled()) {
                        android.util.Log.e(TAG,
                                "Failed to get Notifications from the Database.",
                                sqlEx);
                    }
                } finally {
                    if (summaryCursor != null) {
                        summaryCursor.close();
                    }
                }
            }
        }
        // Reached after a failed notifications query, or when the target is none of the three
        // handled types.
        return null;
    }

    @Override
    protected void onPostExecute(Object dataFromDisk) {
        // The merge runs on the main thread under the same lock as the load, so no other holder of
        // the lock sees a half-merged target.
        synchronized (dataManager.lock) {
            if (AppEnvironment.isDevModeEnabled()) {
                android.util.Log.i(TAG, "*** *** *** *** Finished syncing with database " +
                      "(onPostExecute()).");
            }

            // Should merge local playlist with new data loaded from the disk.
            if (target instanceof Playlist &&
                  dataFromDisk instanceof Playlist) {

                // Passed to putPlaylistInternal; it becomes true only when mergePlaylistActions
                // reports local changes made while the load ran.
                boolean hasLocalChangedWhileSyncing = false;
                if (((Playlist) dataFromDisk).isMyPlaylist()) {
                    // Add the items held in the temporary playlist and empty it.
                    synchronized (dataManager.tmpPlaylist) {
                        // Items collected in tmpPlaylist during the load are appended to the
                        // loaded playlist. tmpPlaylist is then reset, so those items are not
                        // appended again by a later sync.
                        if (dataManager.tmpPlaylist != null && !dataManager.tmpPlaylist.isEmpty()) {
                            ((Playlist) dataFromDisk).addItems(dataManager.tmpPlaylist.getItems());
                            dataManager.tmpPlaylist.reset();
                        }
                    }

                    // A true result marks the playlist as changed locally during the sync.
                    if (dataManager.mergePlaylistActions((Playlist) dataFromDisk)) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            android.util.Log.i(TAG, "Local playlist changes during sync merged.");
                        }
                        hasLocalChangedWhileSyncing = true;
                    } else if (AppEnvironment.isDevModeEnabled()) {
                        android.util.Log.i(TAG,
                              "No local playlist changes were made during sync.");
                    }
                }

                final Playlist t = (Playlist) target;
                // copyFrom writes the loaded data into the existing target object, so any
                // references to the target held elsewhere see the new contents.
                t.copyFrom((Playlist) dataFromDisk);
                dataManager.putPlaylistInternal(t, null,  null, hasLocalChangedWhileSyncing);
            } else if (target instanceof Catalog &&
                  dataFromDisk instanceof Catalog) {
                final Catalog t = (Catalog) target;
                t.copyFrom((Catalog) dataFromDisk);
                dataManager.putCatalogInternal(t, null, false);
            } else if (target instanceof NotificationList &&
                  dataFromDisk instanceof NotificationList) {
                // The list was already filled in place during doInBackground; here it only gets
                // the application's notifications fetch time as its timestamp.
                dataManager.notificationsList.setTimestamp(dataManager.application.getNotificationsFetchTime());
            }

            if (AppEnvironment.isDevModeEnabled()) {
                android.util.Log.i(TAG, this.target.getClass().getSimpleName() +
                        " after sync with database: " + this.target);
            }
        }

        // Log the total time.
        if (AppEnvironment.isDevModeEnabled()) {
            // Measured from syncStartTime, which was set when doInBackground took the lock.
            android.util.Log.i(TAG, "Finished syncing in memory object/list with database.\n " +
                    "*** Time taken: " + (System.currentTimeMillis() - this.syncStartTime) / 1000 + " " +
                    "milliseconds.");
        }

        // Listeners are called outside the lock, in the order they were added, and null entries
        // are skipped.
        if (listeners != null) {
            for (OnSyncFinishedListener listener : listeners) {
                if (listener != null) {
                    listener.onSyncFinished();
                }
            }
        }
        // Dropping the list releases the listeners after their one notification. A later
        // addListener on this task would dereference null.
        listeners.clear();
        listeners = null;
    }
}
