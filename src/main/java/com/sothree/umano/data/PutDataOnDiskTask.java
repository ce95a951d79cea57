/*
 * Persists in-memory app data to SQLite on a background thread. The caller passes playlists,
 * notification lists, clip action queues, clips, catalogs and channels to startWriteTask, and
 * doInBackground writes them all inside one transaction. onPostExecute then notifies the optional
 * listener on the main thread. Ordered lists are stored as rows with an idx column, and most items
 * as a JSON blob keyed by id. As with any AsyncTask, an instance runs only once.
 */
package com.sothree.umano.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.FormatUtils;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/*
    Writes the current application state to the local database
    in the background. Without arguments all cached tables are cleared.
 */
public class PutDataOnDiskTask extends AsyncTask<Object, Void, Void> {

    /**
     * Supplies the writable database in doInBackground; this task never closes it.
     */
    private final SQLiteOpenHelper dbHelper;

    /**
     * May be null, in which case onWriteDone only completes the post-execute step.
     */
    private OnSyncFinishedListener callback;

    public PutDataOnDiskTask(SQLiteOpenHelper dbHelper) {
    this(dbHelper, null);
    }

    public PutDataOnDiskTask(SQLiteOpenHelper dbHelper, OnSyncFinishedListener callback) {
        this.dbHelper = dbHelper;
        this.callback = callback;
    }

    /**
     * Starts the task only from the PENDING state, because an AsyncTask cannot be executed twice;
     * a task that is running or finished just logs in dev mode and returns. THREAD_POOL_EXECUTOR
     * lets this write run alongside other tasks instead of waiting behind them. A pool that
     * refuses the job is logged and not thrown to the caller.
     */
    protected void startWriteTask(Object... objects) {
        if (AppEnvironment.isDevModeEnabled()) {
        Log.d("PutDataOnDiskTask", "Trying to execute PutDataOnDiskTask");
    }
        if (getStatus() == Status.PENDING) {
            try {
                executeOnExecutor(THREAD_POOL_EXECUTOR, objects);
                return;
            } catch (RejectedExecutionException e) {
                Log.e("PutDataOnDiskTask", "Failed to start PutDataOnDiskTask, e: " + e);
                return;
            }
        }
        if (AppEnvironment.isDevModeEnabled()) {
        Log.d("PutDataOnDiskTask", "Tried to execute PutDataOnDiskTask, but it's already running.");
    }
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Lowers this worker thread below the default priority, so disk writes yield to the UI
        // thread.
        android.os.Process.setThreadPriority(9);
        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("PutDataOnDiskTask", "Starting PutDataOnDiskTask.");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All deletes and inserts share one transaction. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, leaving
        // the previous cache as it was.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // The clear-all path leaves playlist_actions untouched; that table is only rewritten
            // when a playlist for which isMyPlaylist is true is saved.
            if (params.length == 0) {
                db.delete("playlists", null, null);
                db.delete("playlist_clips", null, null);
                db.delete("clips", null, null);
                db.delete("notifications", null, null);
                db.delete("sets", null, null);
                db.delete("clip_actions", null, null);
                db.delete("catalogs", null, null);
                db.delete("channels", null, null);
                db.delete("catalog_channels", null, null);
            } else {
                cursor = db.query("playlists", new String[] { "data_version" }, "id=?", new String[] { PlaylistType.MY_PLAYLIST.toString() }, null, null, null);
                // The COALESCE subquery keeps the data_version already stored for this playlist
                // id, so the value bound to parameter 6 only takes effect when the row is new.
                SQLiteStatement playlistSQL = db.compileStatement("INSERT OR REPLACE INTO playlists (id, type, title, continuation_token, data_version, timestamp) VALUES (?, ?, ?, ?, COALESCE((SELECT data_version FROM playlists WHERE id = ?),  ?), ?)");
                // Each statement is compiled once and rebound for every object in params, so a
                // call with many clips reuses one compiled insert.
                SQLiteStatement playlistClipsSQL = db.compileStatement("INSERT OR REPLACE INTO playlist_clips(playlist_id, clip_id, idx) VALUES (?, ?, ?)");
                SQLiteStatement clipsSQL = db.compileStatement("INSERT OR REPLACE INTO clips(id, blob) VALUES (?, ?)");
                SQLiteStatement playlistActionsSQL = db.compileStatement("INSERT OR REPLACE INTO playlist_actions(type, clip_id, timestamp) VALUES (?, ?, ?)");
                // Uses plain INSERT because the notifications table is emptied before each list is
                // written, so idx values do not repeat.
                SQLiteStatement notificationsSQL = db.compileStatement("INSERT INTO notifications (idx, blob) VALUES (?, ?)");
                db.compileStatement("INSERT INTO sets (idx, blob) VALUES (?, ?)").close();
                SQLiteStatement clipActionsSQL = db.compileStatement("INSERT INTO clip_actions (type, clip_id, timestamp, extras) VALUES (?, ?, ?, ?)");
                SQLiteStatement channelsSQL = db.compileStatement("INSERT OR REPLACE INTO channels(self_link, blob) VALUES (?, ?)");
                SQLiteStatement catalogsSQL = db.compileStatement("INSERT OR REPLACE INTO catalogs(id, title, type, continuation_token, network_fetch_time) VALUES (?, ?, ?, ?, ?)");
                SQLiteStatement catalogChannelsSQL = db.compileStatement("INSERT OR REPLACE INTO catalog_channels(catalog_id, channel_id, idx) VALUES (?, ?, ?)");

                // Objects are handled in argument order. Null entries are skipped, and objects of
                // any other class are ignored without error.
                for (Object obj : params) {
                    int idx;
                    if (obj != null) {
                        if (obj instanceof Playlist) {
                            Playlist pl = (Playlist) obj;
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.i("PutDataOnDiskTask", "Inserting playlist: " + pl);
                            }
                            // Parameters 1 and 5 both carry the playlist id: one is the row key
                            // and the other feeds the data_version subquery.
                            playlistSQL.bindString(1, pl.getPlaylistId());
                            playlistSQL.bindString(2, pl.getType().toString());
                            playlistSQL.bindString(3, pl.getTitle());
                            // A null name is stored as an empty string, since bindString rejects
                            // null.
                            playlistSQL.bindString(4, pl.getName() != null ? pl.getName() : "");
                            playlistSQL.bindString(5, pl.getPlaylistId());
                            playlistSQL.bindLong(6, pl.getId().intValue());
                            playlistSQL.bindLong(7, pl.getTimestamp());
                            playlistSQL.executeInsert();
                            // Removes the playlist's old clip rows first, so clips dropped from
                            // the list do not linger. The loop then iterates copy() and writes
                            // each key, cast to String, with its position: a playlist of clips A,
                            // B gives rows (A, 0) and (B, 1).
                            db.delete("playlist_clips", "playlist_id=?", new String[] { pl.getPlaylistId() });
                            idx = 0;
                            for (Object key : pl.copy()) {
                                playlistClipsSQL.bindString(1, pl.getPlaylistId());
                                playlistClipsSQL.bindString(2, (String) key);
                                playlistClipsSQL.bindLong(3, (long) idx);
                                playlistClipsSQL.executeInsert();
                                idx++;
                            }
                            // For the user's own playlist, the whole playlist_actions table is
                            // replaced, not just this playlist's rows. Actions with a null type
                            // are skipped, and a null clip id becomes an empty string.
                            if (pl.getItems() != null && pl.isMyPlaylist()) {
                                db.delete("playlist_actions", null, null);
                                for (PlaylistAction action : pl.getItems()) {
                                    if (action.type != null) {
                                        playlistActionsSQL.bindString(1, action.type.toString());
                                        playlistActionsSQL.bindString(2, action.clipId != null ? action.clipId : "");
                                        playlistActionsSQL.bindLong(3, action.timestamp);
                                        playlistActionsSQL.executeInsert();
                                    }
                                }
                            }
                        } else if (obj instanceof NotificationList) {
                            NotificationList notifs = (NotificationList) obj;
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.i("PutDataOnDiskTask", "Inserting notification list: " + notifs);
                            }
                            // The table is emptied and rewritten from a clone of the list, so idx
                            // reflects each alert's position at the moment of cloning.
                            db.delete("notifications", null, null);
                            idx = 0;
                            for (Alert alert : (List<Alert>) notifs.clone()) {
                                notificationsSQL.bindLong(1, (long) idx);
                                notificationsSQL.bindString(2, alert.toJson().toString());
                                notificationsSQL.executeInsert();
                                idx++;
                            }
                        } else if (obj instanceof ClipActionQueue) {
                            ClipActionQueue queue = (ClipActionQueue) obj;
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.i("PutDataOnDiskTask", "Inserting clip action queue: " + queue);
                            }
                            // Pending clip actions are rewritten from scratch. Timestamps are
                            // stored as epoch milliseconds via getTime, and extra params as a JSON
                            // string.
                            db.delete("clip_actions", null, null);
                            for (ClipEvent type : queue.getActions()) {
                                clipActionsSQL.bindString(1, type.getType().toString());
                                clipActionsSQL.bindString(2, type.getClipId());
                                clipActionsSQL.bindLong(3, type.getTimestamp().getTime());
                                clipActionsSQL.bindString(4, FormatUtils.toJsonString(type.getParams()));
                                clipActionsSQL.executeInsert();
                            }
                        } else if (obj instanceof Clip) {
                            Clip clip = (Clip) obj;
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.i("PutDataOnDiskTask", "Inserting clip: " + clip);
                            }
                            // Clips are upserted by id with their full JSON as the blob; other
                            // clips already stored stay as they are.
                            clipsSQL.bindString(1, clip.getId());
                            clipsSQL.bindString(2, clip.toJson().toString());
                            clipsSQL.executeInsert();
                        } else if (obj instanceof Catalog) {
                            Catalog cat = (Catalog) obj;
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.i("PutDataOnDiskTask", "Inserting catalog: " + cat);
                            }
                            catalogsSQL.bindString(1, cat.getCatalogId());
                            catalogsSQL.bindString(2, cat.getTitle());
                            catalogsSQL.bindString(3, cat.getType().toString());
                            catalogsSQL.bindString(4, cat.getName() != null ? cat.getName() : "");
                            catalogsSQL.bindLong(5, cat.getTimestamp());
                            catalogsSQL.executeInsert();
                            // Same pattern as playlists: the catalog row is upserted, then its
                            // channel rows are deleted and reinserted with their list positions.
                            db.delete("catalog_channels", "catalog_id=?", new String[] { cat.getCatalogId() });
                            idx = 0;
                            for (Object key : cat.copy()) {
                                catalogChannelsSQL.bindString(1, cat.getCatalogId());
                                catalogChannelsSQL.bindString(2, (String) key);
                                catalogChannelsSQL.bindLong(3, (long) idx);
                                catalogChannelsSQL.executeInsert();
                                idx++;
                            }
                        } else if (obj instanceof Channel) {
                            Channel ch = (Channel) obj;
                            // The channel id goes into the self_link key column, with the
                            // channel's JSON as the blob.
                            channelsSQL.bindString(1, ch.getId());
                            channelsSQL.bindString(2, ch.toJson().toString());
                            channelsSQL.executeInsert();
                        }
                    }
                }
                playlistSQL.close();
                playlistClipsSQL.close();
                clipsSQL.close();
                playlistActionsSQL.close();
                notificationsSQL.close();
                clipActionsSQL.close();
                channelsSQL.close();
                catalogsSQL.close();
                catalogChannelsSQL.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            Log.e("PutDataOnDiskTask", "Failed to cache app data", e2);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Wrapped separately, so a failure while committing or rolling back is logged instead
            // of escaping the background thread.
            try {
                db.endTransaction();
            } catch (Exception e3) {
                Log.e("PutDataOnDiskTask", "Failed to cache app data", e3);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground returns.
        onWriteDone(aVoid);
    }

    /**
     * Notifies the listener whether or not the write succeeded, because doInBackground catches its
     * own errors. It is protected, so subclasses can override it to add post-write work.
     */
    protected void onWriteDone(Void aVoid) {
        if(callback!=null) {
            callback.onSyncFinished();
        }
        super.onPostExecute(aVoid);
    }


}
