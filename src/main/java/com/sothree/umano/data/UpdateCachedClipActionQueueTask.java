/*
 * Rebuilds the DataManager's in-memory clip action queue from the clip_actions table on a
 * background thread, holding dataManager.lock throughout. When cleanUp is set, it first deletes
 * clips that no playlist_clips row references and channels that no catalog_channels row
 * references. Rows are loaded oldest first into syncManager. In every case it then clears
 * dataManager.suspended and wakes all threads waiting on the lock. onPostExecute records the
 * cleanup time for a cleanup run.
 */
package com.sothree.umano.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.FormatUtils;

class UpdateCachedClipActionQueueTask extends AsyncTask<Void, Void, Void> {

    final DataManager dataManager;
    private final boolean cleanUp;
    private long startTime;

    public UpdateCachedClipActionQueueTask(DataManager dataManager, boolean cleanUp) {
        this.dataManager = dataManager;
        this.cleanUp = cleanUp;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Priority 9 runs the work below default priority so it yields to foreground threads.
        android.os.Process.setThreadPriority(9);

        // Holding the lock keeps other users of dataManager.lock out while the queue is cleared
        // and refilled; the finally block below releases waiters through notifyAll.
        synchronized (dataManager.lock) {
            startTime = System.currentTimeMillis();
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("UpdateCachedClipActionQueueTask",
                        "*** *** *** *** Starting to load ClipActionQueue from Database.");
            }
            SQLiteDatabase db = dataManager.database.getReadableDatabase();

            // Both statements run in one try, so if the clip purge fails the channel purge is
            // skipped.
            if (cleanUp) {
                // purge all clips that do not have a corresponding playlist_clips entry
                String sql = "DELETE FROM clips WHERE id IN (" +
                        "SELECT id FROM clips WHERE id NOT IN (" +
                        "SELECT clip_id FROM playlist_clips))";
                Cursor cursor = null;
                try {
                    db.execSQL(sql);
                    sql = "DELETE FROM channels WHERE self_link IN (" +
                            "SELECT self_link FROM channels WHERE self_link NOT IN (" +
                            "SELECT channel_id FROM catalog_channels))";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e("UpdateCachedClipActionQueueTask",
                                "Failed to clean up database; e: " + e);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            Cursor cursor = null;
            try {
                String[] columns = {"type", "clip_id", "timestamp", "extras"};
                // Ordering by timestamp adds actions to the queue oldest first.
                cursor = db.query("clip_actions", columns, null, null, null, null, "timestamp");
                final int typeIndex = cursor.getColumnIndex("type");
                final int clipIdIndex = cursor.getColumnIndex("clip_id");
                final int timestampIndex = cursor.getColumnIndex("timestamp");
                final int extrasIndex = cursor.getColumnIndex("extras");

                // Cleared after the query succeeds and before refilling, so a reload replaces the
                // queue instead of appending duplicates.
                dataManager.syncManager.clear();
                while (cursor.moveToNext()) {
                    // An unknown type string makes valueOf throw IllegalArgumentException. Such a
                    // row is skipped so that the rest of the queue is still loaded.
                    ClipActionType type;
                    try {
                        type = ClipActionType.valueOf(cursor.getString(typeIndex));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    String clipId = cursor.getString(clipIdIndex);
                    // Timestamps are stored as milliseconds since the epoch.
                    Date timestamp = new Date(cursor.getLong(timestampIndex));
                    List<NameValuePair> extras =
                            FormatUtils.parseJsonPairs(cursor.getString(extrasIndex));
                    ClipEvent action = new ClipEvent(type, clipId, timestamp, extras);
                    dataManager.syncManager.addAction(action);
                }
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i("UpdateCachedClipActionQueueTask",
                            "Successfully loaded the ClipActionQueue from Database: ");
                    Log.i("UpdateCachedClipActionQueueTask", dataManager.syncManager.toString());
                }
            } catch (SQLException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e("UpdateCachedClipActionQueueTask",
                            "Failed to update Clip Action Queue, e: " + e);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Done in finally, so waiters on the lock are released even when loading fails
                // with an SQLException.
                dataManager.suspended = false;
                dataManager.lock.notifyAll();

                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i("UpdateCachedClipActionQueueTask",
                            "Finished loading ClipActionQueue from Database." +
                                    "\n *** Time taken: " +
                                    (System.currentTimeMillis() - startTime) / 1000 + " seconds.");
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after doInBackground and records the cleanup time even when the cleanup SQL failed,
        // because that failure is caught and logged.
        if (cleanUp) {
            dataManager.application.setLastDbCleanupTime(System.currentTimeMillis());
        }
    }
}
