/*
 * Two-way sync for the user's My Playlist. It compares the local data version with the server's,
 * then either replaces the local clip list from the server or pushes pending local actions, and
 * downloads any clips not yet cached. onPerformSync drives the pass and sends a status broadcast
 * at every exit, while the helpers signal failure by returning false. Database writes run in
 * transactions that roll back on SQLException. syncCancelled is cleared at the start of each pass,
 * set by onSyncCanceled, and read by the server load, the clip batch loop and ClipCacheRunnable.
 */
package com.sothree.umano.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyPlaylistSyncAdapter extends AbstractThreadedSyncAdapter {

    private ApiClient apiClient;
    private AccountManager accountManager;
    private UmanoApplication application;
    /**
     * Handler() binds to the Looper of the thread constructing this adapter, so messages posted
     * from the sync thread are handled on that thread.
     */
    private final Handler toastHandler = new ToastHandler(this);

    /**
     * Package-visible so ClipCacheRunnable can hand it to PutDataOnDiskTask.
     */
    ClipDatabaseHelper databaseHelper;
    /**
     * Set by onSyncCanceled and cleared at the start of onPerformSync; the long-running steps poll
     * it so they can stop early.
     */
    boolean syncCancelled;

    public MyPlaylistSyncAdapter(UmanoApplication application,
            boolean autoInitialize) {
        super(application.getApplicationContext(), autoInitialize);

        initServices(application);
    }

    private void initServices(UmanoApplication application){
        this.application = application;
        this.apiClient = ApiClient.getInstance(application.getApplicationContext());
        this.accountManager = (AccountManager)
                application.getSystemService(Context.ACCOUNT_SERVICE);
        this.databaseHelper = ClipDatabaseHelper.getInstance(application.getApplicationContext());
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        // Reset so that a cancel from an earlier pass does not stop this one.
        this.syncCancelled = false;

        final String userId = accountManager.getUserData(account, "user_id");

        final String syncType = extras.getString("SyncAdapterMyPlaylist.sync_type");

        final String clipId = extras.getString("SyncAdapterMyPlaylist.clip_id");

        // A force_sync request ignores the UmanoDisablePlaylistSync flag; any other sync type runs
        // only when that flag is off.
        final boolean isSyncEnabled = (
                "com.sothree.umano.data.myplaylist.force_sync".equals(syncType) ||
                (!application.getFlag("UmanoDisablePlaylistSync")));

        // Both a missing user and disabled sync end with status 3 before any network call.
        if (userId == null || !isSyncEnabled) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterMyPlaylist", (userId == null) ?
                        "No user ID was provided for sync adapter." :
                        "Sync is disabled in settings. Will not sync." );
            }
            broadcastSyncResult(getContext(), syncType, false, null);
            return;
        }

        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("SyncAdapterMyPlaylist","Synchronizing My Playlist for userId: " +
                    userId);
        }

        // first fetch the playlist to sync
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Playlist playlist = DataManager.loadPlaylistFromDatabase(database,
                PlaylistType.MY_PLAYLIST.toString());

        // create a playlist if one doesn't exist; will be cached if successfully synced
        Long lastActionTimestamp;
        // Without a stored playlist, a temporary one is built and seeded with the actions saved in
        // the database, so those queued actions can still be pushed below.
        if (playlist == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterMyPlaylist", "Could not load playlist from Database; " +
                        "create a temporary one for sync.");
            }
            Playlist.PlaylistConfig config = new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST,
                    this.getContext().getResources());
            playlist = new Playlist(config);

            final List<PlaylistAction> actions = DataManager.loadPlaylistActions(database);
            if (actions != null && !actions.isEmpty()) {
                playlist.setItems(actions);
            }
        }

        // The last queued action's timestamp is captured before any push, because
        // postPlaylistToServer clears the items. Actions stamped at or before it count as sent and
        // are deleted afterward. With no actions the value stays null and nothing is deleted.
        final List<PlaylistAction> items = playlist.getItems();
        if (items.isEmpty()) {
            lastActionTimestamp = null;
        }
        else {
            lastActionTimestamp = items.get(items.size() - 1).timestamp;
        }

        // fetch data version from playlist service to see if there's an update to user playlist
        final Intent intent = new Intent("com.sothree.umano.data.DataManager.playlist_sync_intent");
        // Status 0 marks the sync as queued.
        intent.putExtra("com.sothree.umano.data.DataManager.sync_status", 0);
        intent.putExtra("com.sothree.umano.data.DataManager.playlist_config", playlist.getConfig().toString());
        this.getContext().sendBroadcast(intent);
        final List<NameValuePair> params = new LinkedList<>();
        // Asks only for the server's data version, so the pass can decide which direction to sync
        // before moving any playlist data.
        params.add(new BasicNameValuePair("data_version", "1"));
        ApiRequest request = new ApiRequest(ApiEndpoint.USER_PLAYLIST_DATA_VERSION,
                userId, params, true);

        final ApiResponse response = apiClient.execute(request);
        // A missing data version is treated like an error, because the comparison below needs it.
        if (response.getType() == ResponseType.ERROR || response.getDataVersion() == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterMyPlaylist", "Received an error response when attempting to " +
                        "get data version from network. Error message: " + response.getError());
            }
            broadcastSyncResult(getContext(), syncType, false, null);
            return;
        }

        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("SyncAdapterMyPlaylist", "Local playlist data_version=" + playlist.getId() +
                    " with playlist actions last timestamp: " + lastActionTimestamp +
                    ". Server playlist data_version=" + response.getDataVersion());
        }

        // check if we need updates from the server or if should push updates to the server
        boolean shouldFetchClips = false, pushedToServer = false;
        // The playlist ID holds the local data version. For example, local 3 against server 5
        // loads from the server. Local 5 against server 5 with queued actions pushes them, and
        // with none queued nothing is sent.
        if (playlist.getId().intValue() < response.getDataVersion().intValue()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist", "Loading new playlist from server.");
            }
            if (!loadPlaylistFromServer(userId, playlist, syncType, response.getDataVersion().intValue())) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("SyncAdapterMyPlaylist", "Failed to load clip IDs into playlist.");
                }
                broadcastSyncResult(getContext(), syncType, false, null);
                return;
            }
            shouldFetchClips = true;
        }
        else if (playlist.hasItems()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist",
                        "Local playlist is newer than server; pushing playlist.");
            }
            // A failed post ends the pass with status 3, and the queued actions stay in the table
            // for a later attempt.
            if (!postPlaylistToServer(playlist, userId)) {
                broadcastSyncResult(getContext(), syncType, false, null);
                return;
            }
            pushedToServer = true;
        }
        else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist",
                        "Local playlist and server playlist are the same; do nothing.");
            }
        }

        // A clip ID from the extras is added after the server merge so that it lands in the final
        // list; on success its clip data is fetched along with the rest.
        if (clipId != null) {
            final boolean success = DataManager.addClipToPlaylist(this.application, clipId,
                    playlist);
            if (success) {
                shouldFetchClips = true;
            }
            else {
                // no more space to add the clip, so let the user know
                final Message message = toastHandler.obtainMessage();
                message.obj = this.getContext().getString(R.string.lbl_premium_unlimited_playlist_header);
                toastHandler.sendMessage(message);
            }
        }

        // load the clips of the playlist that aren't cached yet
        if (shouldFetchClips) {
            // On a fetch failure newPlaylist is true, but because syncSucceeded is false the
            // status is 3.
            if (!fetchMissingClips(playlist)) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("SyncAdapterMyPlaylist",
                            "Failed to load clips for the playlist.");
                }
                broadcastSyncResult(getContext(), syncType, false, shouldFetchClips);
                return;
            }

            // Only this path rewrites playlist_clips. Status 2 tells listeners the clip list
            // changed. After a push, the actions that were sent leave the table as well.
            if (replacePlaylistInDb(playlist) && (!pushedToServer
                    || updateMetadataAndClearActions(playlist, lastActionTimestamp))) {
                broadcastSyncResult(getContext(), syncType, true, true);
            }
            else {
                this.broadcastSyncResult(getContext(), syncType, false, true);
            }
        }
        else if (pushedToServer) {
            // update the local playlist so it reflects the lastest server data and clear actions
            final boolean writeSucceeded = updateMetadataAndClearActions(playlist,
                    lastActionTimestamp);
            // The in-memory copy is pruned only after the database write committed, so a failed
            // write leaves both unchanged.
            if (writeSucceeded) {
                // The sent actions leave the playlist in memory too, so a later edit is queued
                // anew; its clips are what the person last did and stay.
                final Playlist inMemory = DataManager.getInstance(application).getPlaylist(
                        playlist.getPlaylistId());
                if (inMemory != null) {
                    // Holds the items list's monitor while removing, which excludes any other code
                    // that synchronizes on the same list.
                    synchronized (inMemory.getItems()) {
                        final Iterator<PlaylistAction> sent = inMemory.getItems().iterator();
                        while (sent.hasNext()) {
                            // For example, with lastActionTimestamp 1000, actions stamped 900 and
                            // 1000 are dropped, and one stamped 1100, made after the push, is
                            // kept.
                            if (sent.next().timestamp <= lastActionTimestamp) {
                                sent.remove();
                            }
                        }
                    }
                }
                this.broadcastSyncResult(getContext(), syncType, true, false);
            }
            else {
                this.broadcastSyncResult(getContext(), syncType, false, false);
            }
        }
        else {
            // Nothing changed locally or remotely, so success is reported with status 1.
            broadcastSyncResult(getContext(), syncType, true, false);
        }
    }

    /**
     * Rewrites the playlist's metadata, clip rows and pending actions in one transaction and
     * returns true only if it committed. The old rows for this playlist_id are deleted first. Each
     * clip ID is then inserted with idx counting from 0 in iteration order, so the stored order
     * matches the list. An SQLException skips setTransactionSuccessful, so endTransaction rolls
     * everything back and false is returned; a null playlist also returns false.
     */
    private boolean replacePlaylistInDb(Playlist playlist) {
        boolean result = false;

        if (playlist != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterMyPlaylist", "Inserting new playlist into DB.");
            }
            final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // write the playlist metadata to the db playlist table
                this.writePlaylistMetadata(db, playlist);

                // set the playlist table values for new items to be inserted
                final String statement = "INSERT OR REPLACE INTO playlist_clips(playlist_id, clip_id, idx) VALUES (?, ?, ?)";

                // Clear the entire playlist before inserting new items.
                db.delete("playlist_clips", "playlist_id=?",
                        new String[]{ playlist.getPlaylistId() });

                // Compile an insert statement to bulk insert the playlist items into the db
                final SQLiteStatement insertStatement = db.compileStatement(statement);

                // now add all the items of the playlist
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("SyncAdapterMyPlaylist", "Inserting all clipIDs into playlist.");
                }
                int i = 0;
                for (String clipId : playlist) {
                    insertStatement.bindString(1, playlist.getPlaylistId());
                    insertStatement.bindString(2, clipId);
                    insertStatement.bindLong(3, i++);
                    insertStatement.executeInsert();
                }
                insertStatement.close();

                // write any pending playlist actions to the db
                this.writePlaylistActions(db, playlist);

                db.setTransactionSuccessful();

                result = true;
            }
            catch (SQLException e) {
                Log.e("SyncAdapterMyPlaylist", "Failed to update My playlist, e: "+e);
            }
            finally {
                try {
                    // Commits only if setTransactionSuccessful ran, otherwise rolls back; an error
                    // thrown here is logged and does not change result.
                    db.endTransaction();
                }
                catch (Exception e) {
                    Log.e("SyncAdapterMyPlaylist", "Failed to update my playlist, e: "+e);
                }
            }
        }
        return result;
    }

    /**
     * Stores the metadata and removes the actions that were pushed, in one transaction, returning
     * true only if it committed. Actions stamped at or before expiredThreshold are deleted, and a
     * null threshold deletes nothing. The in-memory actions are then written back with INSERT OR
     * REPLACE, so any still held by the playlist stay queued in the table.
     */
    private boolean updateMetadataAndClearActions(Playlist playlist, Long expiredThreshold) {
        boolean result = false;

        if (playlist != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterMyPlaylist",
                        "Updating My Playlist Metadata and clearing PlaylistActions before time: " +
                        expiredThreshold);
            }
            final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // write the playlist metadata to the db playlist table
                this.writePlaylistMetadata(db, playlist);

                // delete the actions that have been pushed to the server
                if (expiredThreshold != null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d("SyncAdapterMyPlaylist", "Deleting PlaylistActions before " +
                                "timestamp: " + expiredThreshold);
                    }
                    final String where = "timestamp <= ?";
                    final String[] whereArgs = {String.valueOf(expiredThreshold) };
                    db.delete("playlist_actions", where, whereArgs);
                }

                // also write to db again to have any in-memory playlist actions inserted
                this.writePlaylistActions(db, playlist);

                db.setTransactionSuccessful();

                result = true;
            }
            catch (SQLException e) {
                Log.e("SyncAdapterMyPlaylist", "Failed to update My playlist, e: "+e);
            }
            finally {
                try {
                    db.endTransaction();
                }
                catch (Exception e) {
                    Log.e("SyncAdapterMyPlaylist", "Failed to update my playlist, e: "+e);
                }
            }
        }

        return result;
    }

    /**
     * Upserts the playlists row keyed by the playlist ID. The name fills continuation_token and is
     * stored as an empty string when null; the int value of the playlist ID fills data_version. It
     * runs inside the caller's transaction, and an SQLException from executeInsert reaches the
     * caller's catch, which leads to a rollback.
     */
    private void writePlaylistMetadata(SQLiteDatabase db, Playlist playlist) {
        String statement = "INSERT OR REPLACE INTO playlists (id, type, title, continuation_token, data_version, timestamp) VALUES (?, ?, ?, ?, ?, ?)";

        final SQLiteStatement insertStatement = db.compileStatement(statement);

        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("SyncAdapterMyPlaylist", "Updating playlist metadata: " + playlist);
        }
        insertStatement.bindString(1, playlist.getPlaylistId());
        insertStatement.bindString(2, playlist.getType().toString());
        insertStatement.bindString(3, playlist.getTitle());
        insertStatement.bindString(4, playlist.getName() != null ?
                playlist.getName() : "");
        insertStatement.bindLong(5, playlist.getId().intValue());
        insertStatement.bindLong(6, playlist.getTimestamp());
        insertStatement.executeInsert();
        insertStatement.close();
    }

    /**
     * Upserts each pending action into playlist_actions by type, clip ID and timestamp. Actions
     * with a null type are skipped, and a null clip ID is stored as an empty string. It does
     * nothing when the playlist has no items.
     */
    private void writePlaylistActions(SQLiteDatabase db, Playlist playlist) {
        if (playlist != null && playlist.hasItems()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterMyPlaylist",
                        "Playlist has been modified within the SyncAdapter with actions: " +
                        playlist.getItems());
            }

            // set up prepared SQL statement to be used repeatedly
            final String statement = "INSERT OR REPLACE INTO playlist_actions(type, clip_id, timestamp) VALUES (?, ?, ?)";

            // compile the statement so it can be reused to insert all items
            final SQLiteStatement insertStatement = db.compileStatement(statement);

            for (PlaylistAction action : playlist.getItems()) {
                if (action.type != null) {
                    insertStatement.bindString(1, action.type.toString());
                    insertStatement.bindString(2, (action.clipId != null ? action.clipId : ""));
                    insertStatement.bindLong(3, action.timestamp);
                    insertStatement.executeInsert();
                }
            }
            insertStatement.close();
        }
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("SyncAdapterMyPlaylist", "Sync has been cancelled!");
        }
        // Read by fetchMissingClips before each batch, by loadPlaylistFromServer after its
        // request, and by ClipCacheRunnable before it caches.
        this.syncCancelled = true;
    }

    /**
     * Sends the shared playlist sync action with a freshly built My Playlist config, so the config
     * extra has the same form on every exit. newPlaylist is unboxed only when syncSucceeded is
     * true, so failure paths may pass null.
     */
    private static void broadcastSyncResult(Context context, String syncType,
                                            boolean syncSucceeded,
                                            Boolean newPlaylist) {
        if (context != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist", "Broadcasting Intent. SyncType: " + syncType +
                        ", syncSucceeded: " + syncSucceeded + ", newPlaylist: " + newPlaylist);
            }
            final Intent intent = new Intent("com.sothree.umano.data.DataManager.playlist_sync_intent");

            Playlist.PlaylistConfig config = new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST,
                    context.getResources());
            intent.putExtra("com.sothree.umano.data.DataManager.playlist_config", config.toString());

            // 2 = sync and clips succeeded, 1 = sync succeeded, 3 = sync failed
            int status = -1;
            if (syncSucceeded && newPlaylist) {
                status = 2;
            }
            else if (syncSucceeded) {
                status = 1;
            }
            else if (!syncSucceeded) {
                status = 3;
            }
            intent.putExtra("com.sothree.umano.data.DataManager.sync_status", status);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends the whole playlist as a JSON array body to the post endpoint. On success, the data
     * version returned by the server becomes the playlist ID and the queued actions are cleared in
     * memory; this is why onPerformSync saves the last action timestamp beforehand. An ERROR
     * response returns false and leaves the playlist untouched.
     */
    private boolean postPlaylistToServer(Playlist playlist, String userId) {
        boolean success = true;
        final ApiRequest request = new ApiRequest(ApiEndpoint.USER_PLAYLIST_POST,
                userId, null, true);

        final String playlistJson = playlist.toJsonArray().toString();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("SyncAdapterMyPlaylist", "Posting new playlist to server: " + playlistJson);
        }
        request.setBody(playlistJson);

        final ApiResponse response = this.apiClient.execute(request);
        if (response.getType().equals(ResponseType.ERROR)) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist", "Failed to post playlist to server." +
                        response.getError());
            }
            success = false;
        }
        else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist", "Successfully posted playlist to server.");
            }
            playlist.setId(response.getDataVersion());
            playlist.clearItems();
        }

        return success;
    }

    /**
     * Replaces the local clip list with the server's and replays the clips added locally. ADD
     * actions are collected before the clear, and the server IDs are copied in. The playlist then
     * takes newVersion as its data version along with a new timestamp. Each local add is replayed
     * through DataManager.addClipToPlaylist. An error response, a missing version or ID list, or a
     * cancel returns false without touching the playlist.
     */
    private boolean loadPlaylistFromServer(String userId, Playlist playlist, String syncType, int newVersion) {
        boolean success;

        // request the IDs of the clips in the user's playlist
        final List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("list", "1"));
        final ApiRequest listIdsRequest = new ApiRequest(ApiEndpoint.USER_PLAYLIST_LIST_IDS,
                userId, params, true);

        // fetch the user playlist IDs from the service
        final ApiResponse response = this.apiClient.execute(listIdsRequest);
        if (response.getType() == ResponseType.ERROR || response.getDataVersion() == null ||
                response.getClipIds() == null || this.syncCancelled) {
            success = false;
        }
        else {
            // keep track of the local additions to the playlist before adding the server ones
            final List<String> localAdds = new ArrayList<>();
            if (playlist.getItems() != null && !playlist.getItems().isEmpty()) {
                for (PlaylistAction action : playlist.getItems()) {
                    if (ListChangeType.ADD.equals(action.type)) {
                        localAdds.add(action.clipId);
                    }
                }
            }
            // clear the playlist before adding the IDs from the response
            playlist.clear();
            // Server order is kept as received, and the local adds are replayed after it.
            playlist.addAll(response.getClipIds());
            // set the new data version and timestamp
            playlist.setId(Integer.valueOf(newVersion));
            playlist.setTimestamp(System.currentTimeMillis());

            // add the local additions into the playlist again
            if (!localAdds.isEmpty()) {
                for (String clipId : localAdds) {
                    DataManager.addClipToPlaylist(application, clipId, playlist);
                }
            }

            success = true;
        }

        return success;
    }

    /**
     * Requests data for the clip IDs not yet cached, in batches of 20, and hands each non-empty
     * batch to ClipCacheRunnable on the main thread. It returns once every batch is requested,
     * while the disk writes happen later. It returns true when nothing is missing or every batch
     * returned clips or an empty list, and false on a cancel or on an error or clipless response.
     */
    private boolean fetchMissingClips(List<String> clipIds) {
        boolean success = false;
        // Copies the IDs so that removeAll does not change the playlist itself.
        final List<String> toBeFetched = new ArrayList<>(clipIds);
        final List<String> existingClips =
                DataManager.loadClipIds(this.databaseHelper.getReadableDatabase());

        // add the items of the given playlist into the list to fetch as long as they're not already
        // downloaded, so that they don't end up having to be downloaded again over network
        toBeFetched.removeAll(existingClips); // make sure not to request something if we have it
        if (toBeFetched.isEmpty()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("SyncAdapterMyPlaylist", "No new clips fetched; Already have local cache " +
                        "of all the clips in the playlist.");
            }
            success = true;
        }
        else {
            int startIndex = 0;
            while (startIndex < toBeFetched.size()) {
                if (this.syncCancelled) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d("SyncAdapterMyPlaylist",
                                "Sync was cancelled, ending get clips call.");
                    }
                    success = false;
                    break;
                }
                final StringBuilder clipIdsStr = new StringBuilder();
                // request the clips in batches of 20 IDs
                final int endIndex = Math.min(toBeFetched.size(), startIndex + 20);
                for (int j = startIndex; j < endIndex; j++) {
                    clipIdsStr.append(toBeFetched.get(j));
                    clipIdsStr.append(",");
                }
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i("SyncAdapterMyPlaylist", "Getting new clips from (IDs: " + clipIdsStr + ")");
                }
                // delegate to the API client to fetch the info for the clips
                final List<NameValuePair> params = new LinkedList<>();
                params.clear();
                // Drops the trailing comma the loop leaves. Each batch holds at least one ID
                // because startIndex is below the size, so the builder is never empty here.
                params.add(new BasicNameValuePair("ids", clipIdsStr.substring(0,
                        clipIdsStr.length() - 1)));
                // The clips endpoint is called without a user ID.
                final ApiRequest request = new ApiRequest(ApiEndpoint.CLIPS_BY_ID_LOAD,
                        null, params, true);

                // execute the request
                final ApiResponse response = this.apiClient.execute(request);
                final List<?> clips = response.getClips();

                // if the above API call was successful, then cache the data
                if (response.getType() == ResponseType.ERROR || clips == null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d("SyncAdapterMyPlaylist", "Response: " + response.getError() +
                                " doesn't contain clips: " + clips);
                    }
                    success = false;
                    break;
                }
                else if (clips.isEmpty()) {
                    startIndex = endIndex;
                }
                else {
                    // run the cache task on the main thread
                    new Handler(Looper.getMainLooper()).post(new ClipCacheRunnable(this, clips));
                    startIndex = endIndex;
                }

                success = true;
            }
        }

        return success;
    }
}
