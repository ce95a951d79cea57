/*
 * Runs one sync pass for a single playlist, described by a JSON config in the sync extras. It
 * fetches one page of clips from the API and caches the result. onPerformSync checks for a user or
 * an anonymous-sync flag, parses the config and broadcasts a queued status. It then loads the
 * stored playlist or builds an empty one and executes the request built from it. A full refresh
 * clears the playlist first, while a next-page load appends to it. The playlist and its clips go
 * to PutDataOnDiskTask, whose ClipsCacheCallback reports success through broadcastSyncStatus; each
 * earlier return broadcasts failure instead.
 */
package com.sothree.umano.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;

public class ClipsSyncAdapter extends AbstractThreadedSyncAdapter {

    private ApiClient apiClient;
    private AccountManager accountManager;
    private ClipDatabaseHelper databaseHelper;

    public ClipsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        initServices(context);
    }

    private void initServices(Context context){
        Log.d("SyncAdapterClips", "Initializing SyncAdapterClips");

        apiClient = ApiClient.getInstance(context.getApplicationContext());
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        databaseHelper = ClipDatabaseHelper.getInstance(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("SyncAdapterClips", "Starting SyncAdapterClips.onPerformSync");

        final String userId = accountManager.getUserData(account, "user_id");
        // Without a stored user_id the sync runs only when the caller set the anonymous flag; the
        // user ID is then passed to the request as null.
        final boolean allowAnonymous = extras.getBoolean("SyncAdapterClips.sync_anonymous",
                false);

        if (userId == null && !allowAnonymous) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterClips", "No user ID was found in AccountsManager.");
            }
            this.broadcastSyncStatus(false, null, false);
            return;
        }

        // A missing flag reads as false, which means a full refresh rather than appending the next
        // page.
        final boolean loadNextPage = extras.getBoolean("SyncAdapterClips.sync_load_next_page");

        // try and get the playlist config to sync first
        final Playlist.PlaylistConfig playlistConfig;
        final String playlistConfigJson = (extras != null
                && extras.containsKey("SyncAdapterClips.sync_playlist_config") ?
                extras.getString("SyncAdapterClips.sync_playlist_config") : null);
        if (playlistConfigJson == null) {
            playlistConfig = null;
        }
        else {
            Playlist.PlaylistConfig result;
            // A parse failure is logged and treated like an absent config, so both cases end in
            // the failure broadcast below.
            try {
                JSONObject json = new JSONObject(playlistConfigJson);
                result = Playlist.PlaylistConfig.fromJson(json);
            }
            catch (JSONException e) {
                Log.e("SyncAdapterClips", "Failed to parse PlaylistConfig from JSON: " +
                        playlistConfigJson);
                result = null;
            }
            playlistConfig = result;
        }

        if (playlistConfig == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterClips", "No PlaylistConfig was given to sync, exiting...");
            }
            this.broadcastSyncStatus(false, null, false);
            return;
        }

        // let whoever cares know that this has been queued up for syncing
        final Intent queuedIntent = new Intent("com.sothree.umano.data.DataManager.playlist_sync_intent");
        // Status 0 marks the playlist as queued, and the config string identifies which playlist
        // the broadcast concerns.
        queuedIntent.putExtra("com.sothree.umano.data.DataManager.sync_status", 0);
        queuedIntent.putExtra("com.sothree.umano.data.DataManager.playlist_config", playlistConfig.toString());
        this.getContext().sendBroadcast(queuedIntent);

        // load the matching Playlist using the config given
        final SQLiteDatabase readDb = this.databaseHelper.getReadableDatabase();
        Playlist playlist = DataManager.loadPlaylistFromDatabase(readDb, playlistConfig.id);
        // A playlist not yet in the database is synced as a fresh one built from the config, and
        // the cache step below stores it if the request succeeds.
        if (playlist == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterClips", "Could not load playlist from database. Create a " +
                        "temporary one to sync.");
            }
            playlist = new Playlist(playlistConfig);
        }

        // create an APIRequest object using the Playlist
        final ApiRequest request = ApiRequest.createForPlaylist(playlist, (loadNextPage ?
                playlist.getName() : null), userId);
        // The playlist's name holds the continuation cursor from the previous page, so it is
        // passed only when appending; null asks for the first page. A request that cannot be built
        // fails without asking for a toast.
        if (request == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterClips", "Could not create an APIRequest for playlist: " +
                        playlist);
            }
            this.broadcastSyncStatus(false, playlistConfig, false);
            return;
        }

        // actually execute the API request
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("SyncAdapterClips","Making request for playlist: " + playlist +
                    ". loadNextPage: " + loadNextPage);
        }
        final ApiResponse response = apiClient.execute(request);
        // A null response and an ERROR response both count as failure. This path uses the
        // two-argument overload, so the broadcast asks for a toast.
        if (response == null || response.getType() == ResponseType.ERROR) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("SyncAdapterClips", "Error response from request: " +
                (response != null ? response.getError() : null));
            }
            this.broadcastSyncStatus(false, playlistConfig);
            return;
        }

        // save the updates to the on-disk cache
        if (response.getType() == ResponseType.CLIPS) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterClips", "Succesfully received " + response.getClips().size() +
                        " clips for playlist: " + playlist.getId());
            }
            // Only a full refresh drops the existing IDs and restamps the playlist. When
            // appending, the new IDs follow the ones already there and the timestamp is kept.
            if (!loadNextPage) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("SyncAdapterClips", "Requested a full refresh, so clear the existing" +
                            " playlist.");
                }
                playlist.clear();
                playlist.setTimestamp(System.currentTimeMillis());
            }
            playlist.addAll(response.getClipIds());
            // The next cursor replaces the name, so the following next-page sync resumes after
            // this page.
            playlist.setName(response.getNextCursor());

            // The playlist goes first, followed by the clip objects, so a single write task stores
            // both.
            List<Object> cacheList = new ArrayList<>();
            cacheList.add(playlist);
            cacheList.addAll(response.getClips());

            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("SyncAdapterClips", "Caching updated playlist: " + playlist);
            }

            // Success is broadcast from the callback when the write task calls onSyncFinished, not
            // here. A response type other than CLIPS or ERROR ends the pass without any status
            // broadcast.
            final ClipsCacheCallback cacheCallback = new ClipsCacheCallback(this, playlistConfig);
            new PutDataOnDiskTask(databaseHelper, cacheCallback).startWriteTask(cacheList.toArray());
        }
    }

    /**
     * Package-visible overload used by ClipsCacheCallback and the error-response path; it always
     * passes true for the toast flag.
     */
    final void broadcastSyncStatus(boolean succeeded, Playlist.PlaylistConfig config) {
        this.broadcastSyncStatus(succeeded, config, true);
    }

    /**
     * Broadcasts status 2 for success or 3 for failure on the shared playlist sync action. The
     * config extra is left out when config is null, as on the early user and config checks.
     */
    private void broadcastSyncStatus(boolean succeeded, Playlist.PlaylistConfig config,
                                          boolean displayToastOnError) {

        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("SyncAdapterClips", "Broadcasting Sync Status for playlist: "
                    + config + ". Succeeded: " + succeeded);
        }

        final Intent intent = new Intent("com.sothree.umano.data.DataManager.playlist_sync_intent");

        // 2 = sync succeeded, 3 = sync failed
        int status = succeeded ? 2 : 3;
        if (config != null) {
            intent.putExtra("com.sothree.umano.data.DataManager.playlist_config", config.toString());
        }
        intent.putExtra("com.sothree.umano.data.DataManager.sync_status", status);
        // The early exits for a missing user, config or request clear this flag, so those failures
        // are reported without a toast request.
        intent.putExtra("com.sothree.umano.data.DataManager.toast_message", displayToastOnError);

        this.getContext().sendBroadcast(intent);
    }
}
