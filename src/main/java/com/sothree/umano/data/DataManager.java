package com.sothree.umano.data;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DataManager is a central location for storing and
 * accessing data used by the entire Umano app.
 * <p />
 * <p />
 * Clients can use the put*(), add*() remove*(), to interact with the
 * data stored. To retrieve data use the get*() methods and if you
 * know you will be accessing playlists/catalogs use the load*() methods
 * for asynchronous data loading.
 * <p />
 * <p />
 * This is a Singleton class, so clients needs to use getInstance().
 */
public class DataManager {
    private static final String TAG = "DataManager";

    // Singleton instance of this class
    private static DataManager instance;

    // Application level context and variables.
    final UmanoApplication application;

    // Local SQLite database for persisting data.
    final ClipDatabaseHelper database;

    private final LinkedList<OnItemUpdatedListener> queueListeners;

    final ClipActionQueue syncManager;

    Map<String, Playlist> playlistCache;
    Map<String, Clip> allClips;
    private final Map<String, Catalog> catalogCache;
    Map<String, Channel> allChannels;
    NotificationList notificationsList;
    private final PlaylistSyncReceiver syncReceiver;
    private Map<Playlist.PlaylistConfig, List<PlaylistConfigListener>> playlistListeners =
            new HashMap<Playlist.PlaylistConfig, List<PlaylistConfigListener>>();

    private Map<String, LoadDataFromDiskTask> loadTasks = new HashMap<String, LoadDataFromDiskTask>();

    /**
     * Starts true, so every accessor that waits on lock blocks until other code sets this to false
     * and calls notify on lock. This class never clears it; being package-private, it is cleared
     * elsewhere in the package.
     */
    boolean suspended = true;
    final Object lock = new Object();
    final Playlist tmpPlaylist;

    /**
     * Private constructor.
     *
     * @param app the UmanoApplication we are running under.
     */
    private DataManager(UmanoApplication app) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.i(TAG, "Creating new DataManager.");
        }

        // Store a reference to the application.
        application = app;

        // Create access to local database.
        database = ClipDatabaseHelper.getInstance(app.getApplicationContext());

        // Listeners for queue position changes.
        queueListeners = new LinkedList<OnItemUpdatedListener>();

        // The receiver gets this DataManager before the caches below are created.
        syncReceiver = new PlaylistSyncReceiver(this);
        application.getApplicationContext().registerReceiver(
                syncReceiver,
                new IntentFilter("com.sothree.umano.data.DataManager.playlist_sync_intent"));

        // Create the Sync Queue and Manager.
        syncManager = new ClipActionQueue(app);
        syncManager.addListener(new SyncExecutor(this));

        // Cache objects in memory here.
        playlistCache = new HashMap<String, Playlist>();
        allClips = new HashMap<String, Clip>();
        catalogCache = new HashMap<String, Catalog>();
        allChannels = new HashMap<String, Channel>();
        // There is no notification list until one is put or a load is started.
        notificationsList = null;

        // Temporary playlist used while my playlist isn't loaded yet.
        final Playlist.PlaylistConfig config = new Playlist.PlaylistConfig(PlaylistType.TMP_MY_PLAYLIST);
        tmpPlaylist = new Playlist(config);

        // Clean up time.
        boolean wasCleaned = false;
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - application.getLastDbCleanupTime();
        // 1000 * 60 * 60 * 24 * 5 is 432,000,000 ms and is computed in int arithmetic. A limit of
        // 25 days or more (2,160,000,000) would overflow int before being widened to long.
        long CLEANUP_TIME_LIMIT = 1000 * 60 * 60 * 24 * 5; // 5 days
        // True when the last cleanup is more than five days old. A cleanup six days ago gives a
        // delta of 518,400,000 ms, which exceeds the limit. The flag is handed to the queue task
        // started below.
        if (delta > CLEANUP_TIME_LIMIT) {
            wasCleaned = true;
        }
        // The task starts at construction. wasCleaned tells it whether the cleanup interval has
        // passed.
        new UpdateCachedClipActionQueueTask(this, wasCleaned).execute();
    }

    /**
     * Used to get the singleton DataManager instance for this process.
     *
     * @return the DataManager instance.
     */
    public static DataManager getInstance(UmanoApplication app) {
        // Only the first call creates the instance. Later calls return it and ignore their
        // argument.
        if (instance == null) {
            Log.d(TAG, "DataManager is null.");
            instance = new DataManager(app);
        }
        return instance;
    }

    public static void release(Context context) {
        // Only the receiver is unregistered. The singleton itself is kept.
        if (instance != null) {
            instance.unregisterSyncReceiver(context);
        }
    }

    /**
     * Cleanup after ourselves ;).
     *
     * @param context - current Android context
     */
    private void unregisterSyncReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(syncReceiver);
    }

    /**
     * Get a given playlist from the internal cache, blocking while the DataManager is suspended.
     *
     * @param id a String representing the playlist ID.
     * @return the Playlist instance represented by the id, or null if it is not in memory.
     */
    public Playlist getPlaylist(String id) {
        Playlist playlist = null;
        if (id == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "PlaylistID was null in getPlaylist()");
            }
        } else {
            // Block until we aren't suspended.
            synchronized (lock) {
                // The condition is checked again after every wakeup. An interrupt does not end the
                // wait: the exception is swallowed and the loop keeps waiting while suspended is
                // true.
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                // This check only logs. A missing id still returns null below.
                if (!playlistCache.containsKey(id)) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "We don't have " + id + "! PlaylistCache: " + playlistCache);
                    }
                }

                playlist = playlistCache.get(id);
            }
        }

        return playlist;
    }

    public Playlist getPlaylist(Playlist.PlaylistConfig pc) {
        // A null config returns null without waiting on the lock.
        return (pc == null) ? null : getPlaylist(pc.id);
    }

    /**
     * Get a given playlist from the internal cache. If this playlist is not available
     * we load it from disk. This is an asynchronous method, where results
     * are return in the onSyncFinished() in the given OnSyncFinishedListener.
     *
     * @param pc the config of the playlist.
     * @param listener the OnSyncFinishedListener to be notified of when the
     *                                  playlist is finished loading.
     */
    public void getPlaylistAsync(Playlist.PlaylistConfig pc,
            final OnSyncFinishedListener listener) {
        if (pc == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.w(TAG, "PlaylistConfig given was null in getPlaylistAsync().");
            }
        } else {
            // This blocks while suspended, even though the rest of this method is asynchronous.
            Playlist playlist = getPlaylist(pc.id);
            if (playlist != null) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Found and returning playlist with ID: " + pc.id + " in Memory.");
                }
                if (listener != null) {
                    listener.onSyncFinished();
                }
            } else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Did not find playlist with ID: " + pc.id + " in Memory.");
                }
                // The new playlist is the object the load task fills. It is not put in the cache
                // here.
                playlist = new Playlist(pc);
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Playlist with ID: " + pc.id + " is Cacheable, checking Database.");
                }
                executeLoadTask(playlist, listener);
            }
        }

    }

    /**
     * Get the clip at a given index in the given playlist.
     *
     * @param id a String representing the playlist ID
     * @param index the index
     * @return the clip.
     */
    public Clip getClipAt(String id, int index) {
        Clip clip = null;
        Playlist playlist = getPlaylist(id);
        if (playlist != null) {
            clip = getClip(playlist.getItem(index));
        }
        return clip;
    }

    /**
     * Get the clip by id.
     *
     * @param clipId a String representing the clip ID.
     * @return the Clip instance represented by the id.
     */
    public Clip getClip(String clipId) {
        // Clips are read without taking lock or waiting for suspended.
        return (clipId == null || allClips == null) ? null : allClips.get(clipId);
    }

    /**
     * Load a given Playlist, Catalog or NotificationList from disk, asynchronously. If there is
     * already in-progress loading of the given object we will register with this task. If no
     * in-progress loading is found, we will create a new loading task.
     *
     * @param o the playlist/catalog that we want to load.
     * @param listener the OnSyncFinishedListener to be notified of when the
     *                                       playlist is finished loading.
     */
    public void executeLoadTask(Object o, OnSyncFinishedListener listener) {
        LoadDataFromDiskTask loadDataFromDiskTask = getLoadTask(o, listener);
        if (loadDataFromDiskTask != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Trying to execute task: " + loadDataFromDiskTask);
            }
            loadDataFromDiskTask.startSync();
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Could not execute as task was null.");
            }
        }
    }

    /**
     * Get an existing or create a new load task for a playlist, catalog or notification list.
     *
     * @param o the playlist/catalog that we want to load.
     * @param listener the OnSyncFinshedListener to be notified at the end of the load.
     * @return the load task.
     */
    private LoadDataFromDiskTask getLoadTask(Object o, OnSyncFinishedListener listener) {
        LoadDataFromDiskTask loadDataFromDiskTask = null;

        String taskKey = null;
        if (o != null) {
            if (o instanceof Playlist) {
                // The key is the class string plus the id. For example, playlist "abc" gives
                // "class com.sothree.umano.data.Playlist" followed by "abc", so a playlist and a
                // catalog with the same id never share a task.
                taskKey = Playlist.class.toString() + ((Playlist) o).getPlaylistId();
            } else if (o instanceof Catalog) {
                taskKey = Catalog.class.toString() + ((Catalog) o).getCatalogId();
            } else if (o instanceof NotificationList) {
                // Notification lists have no id, so at most one notification load is tracked at a
                // time.
                taskKey = NotificationList.class.toString();
            } else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Could not create an LoadDataFromDiskTask for object: " + o);
                }
                return loadDataFromDiskTask;
            }

            loadDataFromDiskTask = loadTasks.get(taskKey);

            // An AsyncTask can execute only once, so a finished task is replaced by a new one. A
            // pending or running task is reused and only gains this listener, so concurrent
            // requests for the same object share one disk load. In that case the task fills the
            // object it was created with, not o.
            if (loadDataFromDiskTask == null
                    || loadDataFromDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Creating new LoadDataFromDiskTask for Object: " + o);
                }
                loadDataFromDiskTask = new LoadDataFromDiskTask(this, o);
            }

            loadDataFromDiskTask.addListener(listener);
            // The map always holds the latest task per key, including ones that have finished.
            loadTasks.put(taskKey, loadDataFromDiskTask);
        }

        return loadDataFromDiskTask;
    }

    /**
     * Reset or invalidate all cached playlists.
     */
    public void refreshPlaylists(boolean forceNetwork) {
        if (playlistCache != null) {
            for (String id : playlistCache.keySet()) {
                Playlist p = playlistCache.get(id);
                if (forceNetwork) {
                    // reset is used when a network fetch is forced. Otherwise the playlist is only
                    // invalidated.
                    p.reset();
                } else {
                    p.invalidate();
                }
            }
        }
    }

    public void refreshMyPlaylist() {
        final Playlist myPlaylist = getPlaylist(PlaylistType.MY_PLAYLIST.toString());
        if (null != myPlaylist) {
            myPlaylist.invalidate();
        }
    }

    public void loadPlaylist(Playlist.PlaylistConfig pc) {
        Playlist playlist = getPlaylist(pc);
        if (null != playlist) {
            // A playlist already in memory is invalidated and put again, which also rewrites it to
            // disk. Otherwise it is loaded with a PlaylistLoader.
            playlist.invalidate();
            putPlaylist(playlist, null);
        } else {
            getPlaylistAsync(pc, new PlaylistLoader(this, pc));
        }
    }

    /**
     * Invalidate notifications.
     */
    public void refreshNotifications() {
        if (notificationsList != null) {
            notificationsList.invalidate();
        }
    }

    /**
     * Invalidate catalogs.
     *
     * @param doBestEffortCache Whether to reset the fetch time and clear each catalog
     *                          instead of invalidating it.
     */
    public void refreshCatalogs(boolean doBestEffortCache) {
        if (catalogCache != null) {
            for (Catalog c : catalogCache.values()) {
                if (doBestEffortCache) {
                    c.setTimestamp(0);
                } else {
                    c.invalidate();
                }
                // Best effort resets the fetch time to 0 and empties each catalog. Otherwise
                // catalogs are only invalidated and keep their channels.
                if (doBestEffortCache) {
                    c.clear();
                }
            }
        }
    }

    public void loadCatalog(Catalog.CatalogConfig categoryInfo) {
        Catalog catalog = getCatalogForConfig(categoryInfo);
        if (catalog != null) {
            // Same pattern as loadPlaylist: invalidate and re-put if in memory, otherwise load
            // asynchronously.
            catalog.invalidate();
            putCatalog(catalog, null);
        } else {
            loadCatalogAsync(categoryInfo, new CatalogLoader(this, categoryInfo));
        }
    }

    public void refreshDefaults() {
        refreshCatalogs(false);
        loadPlaylist(new Playlist.PlaylistConfig(PlaylistType.RECOMMENDED, application.getResources()));
        loadPlaylist(new Playlist.PlaylistConfig(PlaylistType.RECENT, application.getResources()));
        loadCatalog(new Catalog.CatalogConfig(ChannelListType.MY_CATALOG, application.getResources()));
    }

    /**
     * Store a given playlist in memory for future retrieval.
     *
     * @param playlist the playlist to store.
     * @param clips    the clips in the playlist which are going to be persisted.
     */
    public void putPlaylist(Playlist playlist, List<Clip> clips) {
        putPlaylist(playlist, clips, null);
    }

    /**
     * Store a given playlist in memory for future retrieval.
     *
     * @param playlist the playlist to store.
     * @param clips    the clips in the playlist which are going to be persisted.
     * @param listener a listener for when the persistence is complete.
     */
    public void putPlaylist(Playlist playlist, List<Clip> clips, OnSyncFinishedListener listener) {
        if (playlist != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG, "Putting playlist: " + playlist);
            }
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                // The playlist and all of its clips are persisted, so one put rewrites every clip
                // in it.
                putPlaylistInternal(playlist, clips, listener, true /* persist */);
            }
        }
    }

    /**
     * Unguarded internal method for putting a playlist. Clips in the playlist are assumed to be
     * already cached.
     *
     * @param playlist The playlist.
     * @param clips The clips in the playlist to be persisted.
     * @param listener The listener to notify when persisting to the DB is complete.
     * @param persist Should we persist this change in the DB?
     */
    final void putPlaylistInternal(Playlist playlist, List<Clip> clips,
            OnSyncFinishedListener listener, boolean persist) {
        if (playlistCache == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG, "Creating new Playlist Cache in putPlaylist().");
            }
            // A null cache is recreated here before the put.
            playlistCache = new HashMap<>();
        }

        playlistCache.put(playlist.getPlaylistId(), playlist);

        if (clips != null) {
            for (Clip c : clips) {
                // Clips are cached here without a write of their own, because the whole batch is
                // written with the playlist below.
                putClipInternal(c, false /* persist */);
            }
        }

        // The clips to write come from the clip cache in playlist order, so they must already be
        // cached. This is the assumption stated in the method comment.
        final List<Clip> clipsToPersist = new ArrayList<>();
        for (String id : playlist) {
            clipsToPersist.add(allClips.get(id));
        }

        if (persist) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Putting playlist: " + playlist + " and clips: " + clipsToPersist + " in DB");
            }

            final List<Object> toPersist = new ArrayList<>();
            toPersist.add(playlist);
            toPersist.addAll(clipsToPersist);
            // The playlist and its clips are written by a single task, in that order.
            new PutDataOnDiskTask(database, listener).execute(toPersist.toArray());
        }
    }

    /**
     * Stores a collection of clips in memory for future retrieval.
     *
     * @param clips - the clips to store
     * @param persist - whether to persist them when doing so or not.
     */
    public void putClips(List<Clip> clips, boolean persist) {
        if (clips == null || clips.isEmpty()) {
            return;
        }
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            for (Clip clip : clips) {
                // Each clip is cached without its own disk task. When persist is set, the whole
                // list is written by one task below.
                putClipInternal(clip, false /* persist */);
            }

            if (persist) {
                final List<Object> toPersist = new ArrayList<>();
                toPersist.addAll(clips);
                new PutDataOnDiskTask(database, null).execute(toPersist.toArray());
            }
        }
    }

    /**
     * Make sure we have a clip in memory.
     */
    public void putClip(Clip clip) {
        if (clip != null) {
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                putClipInternal(clip, true);
            }
        }

    }

    /**
     * Unguarded internal method for putting a clip in the cache. Merges clips which have the same
     * id.
     *
     * @param clip The clip.
     * @param persist Should we write this change to disk?
     */
    void putClipInternal(Clip clip, boolean persist) {
        Clip existingClip = allClips.get(clip.getId());
        if (existingClip == null) {
            allClips.put(clip.getId(), clip);
        } else {
            // A clip with a known id is merged into the cached instance rather than replacing it.
            // The first instance stays in allClips, so everyone holding it sees the new data.
            existingClip.copyFrom(clip);
        }

        if (persist) {
            new PutDataOnDiskTask(database).execute(clip);
        }
    }

    /**
     * Add a given clip (by id) to the current user's playlist.
     *
     * @param id a String representing the Clip ID.
     * @return true if successful, false otherwise.
     */
    public boolean addClipToMyPlaylist(String id, Resources res) {
        boolean result = false;
        final Clip clip = getClip(id);
        if (clip != null) {
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                Playlist.PlaylistConfig pc = new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST, res);
                // getPlaylist locks the same monitor again. Java monitors are reentrant and
                // suspended is already false here, so this call does not block.
                Playlist myPlaylist = getPlaylist(pc);
                if (myPlaylist == null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "No playlist in memory yet, use tmp playlist.");
                    }
                    // While my playlist is not in memory, the change goes into tmpPlaylist and a
                    // load of the real one is started. The edit is applied to tmpPlaylist and
                    // persisted from it.
                    myPlaylist = tmpPlaylist;
                    getPlaylistAsync(pc, null);
                }

                if (!addClipToPlaylist(application, id, myPlaylist)) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Failed to add clip: " + id + " to playlist.");
                    }
                } else { // add successful

                    putPlaylistInternal(myPlaylist, null, null, true);

                    final ClipDownloader cd = ClipDownloader.getInstance(application);
                    cd.syncPlaylist(myPlaylist);

                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean addClipToPlaylist(UmanoApplication app, String id, Playlist playlist) {
        boolean didComplete = false;
        if (app != null && id != null && playlist != null) {
            // The size check runs before the dedupe. A non-premium user with a full playlist
            // therefore cannot re-add a clip that is already in it to move it.
            if (!isPlaylistFull(app, playlist)) {
                // Removing first turns a repeated add into a move. Adding to the top turns [a, b,
                // c] plus c into [c, a, b].
                playlist.remove(id); // dedupe
                // Keep track of the changes.
                playlist.applyChange(ListChangeType.ADD, id);

                // Either add to the top or bottom of the playlist depending on the app config.
                if (app.getFlag("UmanoPlaylistAddToBottom")) {
                    playlist.add(id);
                } else {
                    playlist.add(0, id);
                }

                didComplete = true;
            }
        }
        return didComplete;
    }

    private static boolean isPlaylistFull(UmanoApplication app, Playlist playlist) {
        boolean isFull = false;
        if (app != null && playlist != null) {
            User user = app.getCurrentUser();
            // Without defaults the limit is Integer.MAX_VALUE, so only the user checks apply.
            int limit = (app.getDefaults() == null)
                    ? Integer.MAX_VALUE : app.getDefaults().getMaxPlaylistSize();
            // No signed-in user always counts as full. Premium users have no limit. Otherwise a
            // limit of 3 and a size of 3 counts as full.
            if (user == null || (!user.isPremium() && playlist.size() >= limit)) {
                isFull = true;
            }
        }
        return isFull;
    }

    public void insertClipInMyPlaylist(String clipId, int insertPos, Resources res) {
        final Clip clip = getClip(clipId);
        if (clip != null) {
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                // Unlike addClipToMyPlaylist, there is no size limit check here.
                Playlist.PlaylistConfig pc = new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST, res);
                Playlist myPlaylist = getPlaylist(pc);
                if (myPlaylist == null) {
                    myPlaylist = tmpPlaylist;
                    getPlaylistAsync(pc, null);
                }

                myPlaylist.remove(clipId); // dedupe
                myPlaylist.applyChange(ListChangeType.ADD, clipId);
                // insertPos applies after the removal above. Inserting b at 2 into [a, b, c] gives
                // [a, c] and then [a, c, b].
                myPlaylist.add(insertPos, clipId);

                putPlaylistInternal(myPlaylist, null, null, true);

                final ClipDownloader cd = ClipDownloader.getInstance(application);
                cd.syncPlaylist(myPlaylist);
            }
        }
    }

    private void appendClip(Playlist playlist, String clipId) {
        if (playlist != null && clipId != null) {
            // Either add to the top or bottom of the playlist depending on the app config.
            if (application.getFlag("UmanoPlaylistAddToBottom")) {
                playlist.add(clipId);
            } else {
                playlist.add(0, clipId);
            }
        }
    }

    public void removeClipFromMyPlaylist(String clipId, Resources res) {
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            Playlist.PlaylistConfig pc = new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST, res);
            Playlist myPlaylist = getPlaylist(pc);
            if (myPlaylist == null) {
                myPlaylist = tmpPlaylist;
                getPlaylistAsync(pc, null);
            }

            // The REMOVE action is recorded, persisted and synced only when the clip was actually
            // in the list.
            if (myPlaylist.remove(clipId)) {
                myPlaylist.applyChange(ListChangeType.REMOVE, clipId);
                putPlaylistInternal(myPlaylist, null, null, true);

                final ClipDownloader cd = ClipDownloader.getInstance(application);
                cd.syncPlaylist(myPlaylist);
            }
        }
    }

    /**
     * Returns true only if at least one action changed the playlist. It returns false for a null
     * playlist or when there are no recorded actions.
     */
    public boolean mergePlaylistActions(Playlist playlist) {
        boolean changed = false;
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            if (playlist == null) {
                return false;
            }

            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Trying to merge playlist actions: " + playlist.getItems());
            }

            // The actions are copied into a snapshot, so the replay below does not depend on
            // changes made to the playlist's action list during the pass.
            List<PlaylistAction> actionsCopy = null;
            if (playlist.getItems() != null && !playlist.getItems().isEmpty()) {
                actionsCopy = new ArrayList<PlaylistAction>(playlist.getItems().size());
                for (PlaylistAction pa : playlist.getItems()) {
                    actionsCopy.add(new PlaylistAction(pa.type, pa.clipId, pa.timestamp));
                }
            } else {
                return false; // No local changes to apply...
            }

            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG, "Merging local playlist changes.");
            }

            // Apply each local action to the playlist.
            for (Iterator<PlaylistAction> iter = actionsCopy.listIterator(); iter.hasNext();) {
                final PlaylistAction pa = iter.next();
                final ListChangeType type = pa.type;
                final String clipId = pa.clipId;
                // ADD applies only when the clip is absent and REMOVE only when it is present.
                // Replaying actions against a playlist that already reflects them changes nothing,
                // and changed stays false.
                if (ListChangeType.ADD.equals(type) && clipId != null && !playlist.contains(clipId)) {
                    // appendClip follows the same top or bottom flag as a user add, but it records
                    // no new action.
                    appendClip(playlist, clipId);
                    changed = true;
                } else
                if (ListChangeType.REMOVE.equals(type) && clipId != null && playlist.contains(clipId)) {
                    playlist.remove(clipId);
                    changed = true;
                } else
                if (ListChangeType.CLEAR.equals(type)) {
                    playlist.removeAll(new ArrayList<String>(playlist));
                    changed = true;
                } else
                if (ListChangeType.CLEAR_LISTENED.equals(type)) {
                    // notify is false, so replaying CLEAR_LISTENED does not record the action a
                    // second time.
                    clearListened(playlist, false);
                    changed = true;
                } else
                if (ListChangeType.REVERSE_ORDER.equals(type)) {
                    // Each REVERSE_ORDER flips the order, so two recorded reversals cancel out
                    // during replay.
                    Collections.reverse(playlist);
                    changed = true;
                }
            }

        }
        return changed;
    }

    /**
     * Toggle the like state of a clip, if the current user has an email. Also writes
     * the action to the sync queue.
     *
     * @param clip the clip we are trying to like/unlike.
     */
    public void likeClip(Clip clip) {
        if (clip != null
                && application.getCurrentUser() != null
                && application.getCurrentUser().hasEmail()) {
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                // The like state comes from the sync queue, not from the clip. The logged action
                // and the local flag are both set to its inverse.
                boolean alreadyLiked = syncManager.isLiked(clip);
                if (!alreadyLiked) {
                    syncManager.logLike(clip.getId());
                } else {
                    syncManager.logUnlike(clip.getId());
                }

                // Change local state.
                clip.setLiked(!alreadyLiked);
                putClipInternal(clip, true /* persist */);
                // This reloads MY_LIKES: it is invalidated and re-put if in memory, or loaded
                // asynchronously otherwise. It runs under lock, which is reentrant.
                loadPlaylist(new Playlist.PlaylistConfig(PlaylistType.MY_LIKES));

                // The like or unlike is flushed right after being logged instead of waiting for a
                // later flush.
                syncManager.flush();
                application.getCurrentUser().invalidateFetchTime();
            }

        }
    }

    public void clearListenedClips(Playlist playlist) {
        clearListened(playlist, true);
    }

    private void clearListened(Playlist playlist, boolean notify) {
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }
            playlist.removeItem(new AvailabilityComparator(this));
            if (notify) {
                playlist.applyChange(ListChangeType.CLEAR_LISTENED, null);
            }

        }
    }

    public void clearPlaylist(Playlist playlist) {
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            playlist.clear();
            // The list is emptied first, and then CLEAR is recorded, so it can be replayed.
            playlist.applyChange(ListChangeType.CLEAR, null);
        }
    }

    public void reversePlaylist(Playlist playlist) {
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            Collections.reverse(playlist);
            // The reversal is applied first, and then recorded, so it can be replayed.
            playlist.applyChange(ListChangeType.REVERSE_ORDER, null);
        }
    }

    /**
     * Convenience method for getting the Clip currently playing or to-be-played.
     *
     * @return the currently playing or to-be-played Clip.
     */
    public Clip getCurrentClip() {
        Clip c = null;
        int curPos = application.getCurrentQueuePosition();
        Playlist curPlaylist = getQueue();
        if (curPlaylist != null) {
            // Returns null for a negative or out-of-range queue position, for example -1 or a
            // position equal to the queue size.
            if (curPos >= 0 && curPos < curPlaylist.size()) {
                String id = curPlaylist.get(curPos);
                c = getClip(id);
            }
        }
        return c;
    }

    /**
     * The ID of the currently selected clip.
     *
     * @return the ID of the clip.
     */
    public String getCurrentClipId() {
        String clipId = null;
        Clip currentClip = getCurrentClip();
        if (currentClip != null) {
            clipId = currentClip.getId();
        }
        return clipId;
    }

    /**
     * Gets the music queue, which is just a regular Playlist.
     *
     * @return the queue Playlist.
     */
    public Playlist getQueue() {
        return getPlaylist(PlaylistType.QUEUE.toString());
    }

    public void loadQueue(OnSyncFinishedListener listener) {
        getPlaylistAsync(new Playlist.PlaylistConfig(PlaylistType.QUEUE, null), listener);
    }

    public void notifyPlaybackChanged(ClipNavigation moveAction) {
        notifyQueueListeners(application.getCurrentQueuePosition(), moveAction);
    }

    /**
     * Get the catalog for a given category from memory.
     *
     * @param category the catalog category
     * @return the Catalog instance represented by the id.
     */
    public Catalog getCatalog(String category) {
        Catalog catalog = null;
        if (category != null) {
            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                catalog = catalogCache.get(category);
            }
        }

        return catalog;
    }

    public Catalog getCatalogForConfig(Catalog.CatalogConfig categoryInfo) {
        return (categoryInfo == null) ? null : getCatalog(categoryInfo.id);
    }

    /**
     * Get the channel for the given id.
     *
     * @param id - the channel ID to lookup
     * @return the channel if it's in memory, null otherwise.
     */
    public Channel getChannel(String id) {
        return (id == null) ? null : allChannels.get(id);
    }

    /**
     * Make sure we have a catalog in memory.
     *
     * @param catalog the catalog providing metadata
     * @param channels the channels in the catalog
     */
    public void putCatalog(Catalog catalog, List<Channel> channels) {
        if (catalog != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG, "Putting catalog: " + catalog);
            }

            // Block until we aren't suspended.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                putCatalogInternal(catalog, channels, true);
            }
        }
    }

    /**
     * Unguarded internal method for putting a catalog in the cache.
     *
     * @param catalog The catalog.
     * @param channels The channels in the catalog to be persisted.
     * @param persist Should we write this change to disk?
     */
    void putCatalogInternal(Catalog catalog, List<Channel> channels, boolean persist) {
        catalogCache.put(catalog.getCatalogId(), catalog);

        if (channels != null) {
            for (Channel c : channels) {
                putChannelInternal(c, false /* persist */);
            }
        }

        final List<Channel> channelsToPersist = new ArrayList<Channel>();
        for (String id : catalog) {
            channelsToPersist.add(allChannels.get(id));
        }

        // Catalogs that are not cacheable stay in memory only, even when persist is true.
        if (catalog.isCacheable() && persist) {
            final List<Object> toPersist = new ArrayList<Object>();
            toPersist.add(catalog);
            toPersist.addAll(channelsToPersist);
            new PutDataOnDiskTask(database).execute(toPersist.toArray());
        }
    }

    /**
     * Load the catalog for a given config from memory or, if cacheable, from disk.
     *
     * @param catalogInfo the config of the catalog.
     * @param listener the OnSyncFinishedListener callback to be notified of the result.
     */
    public void loadCatalogAsync(Catalog.CatalogConfig catalogInfo, OnSyncFinishedListener listener) {
        if (catalogInfo != null) {
            Catalog catalog = getCatalog(catalogInfo.id);
            if (catalog != null) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Found and returning Catalog with ID: " + catalog.getId() + " in Memory.");
                }
                if (listener != null) {
                    listener.onSyncFinished();
                }
            } else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Did not find catalog with ID: " + catalogInfo.id + " in Memory.");
                }
                catalog = new Catalog(catalogInfo);
                // Only browsable catalog types are read from the database. Other types are put in
                // memory empty, and the listener is told at once.
                if (Catalog.isBrowsableType(catalogInfo.type)) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.i(TAG, "Catalog with ID: " + catalogInfo.id + " is Cacheable, checking Database.");
                    }
                    executeLoadTask(catalog, listener);
                } else {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.i(TAG, "Catalog with ID: " + catalog.getId() + " is NOT Cacheable, putting playlist in Memory.");
                    }
                    putCatalog(catalog, null);
                    if (listener != null) {
                        listener.onSyncFinished();
                    }
                }
            }
        }
    }

    /**
     * Make sure we have a channel in memory.
     */
    public void putChannel(Channel channel) {
        if (channel != null) {
            synchronized (lock) {
                // Block until we aren't suspended.
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                putChannelInternal(channel, true /* persist */);
            }
        }
    }

    /**
     * Unguarded internal method for putting a channel in the cache. Merges channels which have
     * the same id.
     *
     * @param channel The channel to put in the cache.
     * @param persist Whether to persist the channel to the database.
     */
    void putChannelInternal(Channel channel, boolean persist) {
        Channel existingChannel = allChannels.get(channel.getId());
        if (existingChannel == null) {
            allChannels.put(channel.getId(), channel);
        } else {
            // Same rule as for clips: the first Channel instance for an id stays cached, and later
            // ones are merged into it.
            existingChannel.mergeFrom(channel);
        }

        if (persist) {
            new PutDataOnDiskTask(database).execute(channel);
        }
    }

    /**
     * Method for clearing the contents of the DataManager's memory cache.
     */
    public void clearAll() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.i(TAG, "Clearing all data in DataManager.");
        }

        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }

            // Playlists are reset and catalogs emptied, but they stay in their caches. Holders of
            // those objects keep the same instances.
            refreshPlaylists(true);
            refreshNotifications();
            refreshCatalogs(true);

            allClips.clear();

            if (notificationsList != null) {
                notificationsList.clear();
            }

            syncManager.clear();

            allChannels.clear();

            // tmpPlaylist is reset as well, so edits made while my playlist was not loaded are
            // dropped.
            tmpPlaylist.reset();
        }

        new PutDataOnDiskTask(database).execute();

        final List<Object> toPersist = new ArrayList<Object>();
        toPersist.addAll(playlistCache.values());
        toPersist.addAll(catalogCache.values());
        new PutDataOnDiskTask(database).execute(toPersist);
    }

    /**
     * Invalidate the cached playlists and catalogs.
     */
    public void reloadAll() {
        // Unlike clearAll, this only invalidates playlists and catalogs, without resetting them.
        refreshPlaylists(false);
        refreshCatalogs(false);
        new PutDataOnDiskTask(database).execute();
    }

    /**
     * Check if a given clip is in the current user's playlist.
     *
     * @param clip the Clip instance we are looking for.
     * @return true/false based on whether the provided Clip is in the current user's playlist.
     */
    public boolean isClipInMyPlaylist(Clip clip) {
        boolean isInMyPlaylist = false;
        if (clip != null) {
            isInMyPlaylist = isClipIdInMyPlaylist(clip.getId());
        }
        return isInMyPlaylist;
    }

    /**
     * Check if a given clip is in the current user's playlist.
     *
     * @param clipId the id of the clip we are looking for.
     * @return true/false based on whether the provided Clip is in the current user's playlist.
     */
    public boolean isClipIdInMyPlaylist(String clipId) {
        boolean isInMyPlaylist = false;
        Playlist playlist = getPlaylist(PlaylistType.MY_PLAYLIST.toString());
        if (playlist != null) {
            isInMyPlaylist = playlist.contains(clipId);
        }
        return isInMyPlaylist;
    }

    /**
     * Make sure we have the latest batch of notifications in memory.
     *
     * @param notifications a NotificationList containing notification data.
     */
    public void putNotifications(NotificationList notifications) {
        if (notifications != null) {
            synchronized (lock) {
                // Block until we aren't suspended.
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Don't care...
                    }
                }

                notificationsList = notifications;
                // The same fetch time is stored on the application and on the list.
                long fetchTime = System.currentTimeMillis();
                application.setNotificationsFetchTime(fetchTime);
                // The new list replaces the old one whole. Nothing is merged.
                notificationsList.setTimestamp(fetchTime);

                new PutDataOnDiskTask(database).execute(notificationsList);
            }
        }
    }

    /**
     * Method for getting the list of notifications as a List.
     *
     */
    public NotificationList getNotifications() {
        synchronized (lock) {
            // Block until we aren't suspended.
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }
            return notificationsList;
        }
    }

    public void loadNotifications(OnSyncFinishedListener listener) {
        synchronized (lock) {
            // Unlike the other accessors, this does not wait for suspended to clear before reading
            // notificationsList.
            if (notificationsList != null && notificationsList.hasTimestamp()) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Found and returning NotificationsList in Memory.");
                }
                if (listener != null) {
                    listener.onSyncFinished();
                }
            } else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Did not find NotificationsList in Memory. Loading from Database.");
                }
                if (notificationsList == null) {
                    // An empty list is created to serve as the target that the load task fills.
                    notificationsList = new NotificationList();
                }
                // A list that is present but not valid is reloaded in place.
                executeLoadTask(notificationsList, listener);
            }
        }
    }

    /**
     * Return a reference to the SyncManager.
     *
     * @return reference to the SyncManager.
     */
    public ClipActionQueue getSyncManager() {
        // Block until we aren't suspended.
        synchronized (lock) {
            while (suspended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Don't care...
                }
            }
            return syncManager;
        }
    }

    public void addQueueListener(OnItemUpdatedListener listener) {
        synchronized (queueListeners) {
            if (listener != null) {
                queueListeners.add(listener);
            }
        }
    }

    public void removeQueueListener(OnItemUpdatedListener listener) {
        synchronized (queueListeners) {
            if (listener != null) {
                queueListeners.remove(listener);
            }
        }
    }

    private void notifyQueueListeners(int pos, ClipNavigation moveAction) {
        synchronized (queueListeners) {
            // Listeners are called while holding queueListeners, so add and remove calls from
            // other threads wait until every listener has run.
            for (OnItemUpdatedListener listener : queueListeners) {
                listener.onItemUpdated(pos, moveAction);
            }
        }
    }

    public static Playlist loadPlaylistFromDatabase(SQLiteDatabase db, String playlistId) {
        Playlist playlist = null;

        if (playlistId != null) {
            Cursor playlistCursor = null;

            try {
                String[] args = {playlistId};
                playlistCursor = db.query("playlists", null,
                        "id=?", args, null, null, null);
                // No row for the id leaves the cursor off any row, so playlistFromCursor returns
                // null and loading stops before the clip query.
                playlistCursor.moveToFirst();
                playlist = playlistFromCursor(playlistCursor);
                playlistCursor.close();
                if (playlist == null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.i(TAG, "Did not find playlist with ID: " + playlistId + " in database.");
                    }
                    return playlist;
                }

                final String[] clipColumns = { "clip_id" };
                playlistCursor = db.query("playlist_clips",
                        clipColumns,
                        "playlist_id=?",
                        args,
                        null, null,
                        "idx");
                // Clip ids are read ordered by idx, which restores the saved playlist order.
                while (playlistCursor.moveToNext()) {
                    playlist.add(playlistCursor.getString(0));
                }

                // If it's my playlist, then try to load the list
                // of changes, if they exist.
                if (playlist.isMyPlaylist()) {
                    // Only my playlist carries pending actions. They are read in timestamp order,
                    // oldest first, ready for mergePlaylistActions.
                    playlist.setItems(loadPlaylistActions(db));
                    Log.d(TAG, "My Playlist Actions: " + playlist.getItems());
                }

                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i(TAG, "Found playlist with ID: " + playlist.getId() + " in database.");
                }
                playlistCursor.close();
            } catch (SQLException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e(TAG, "Failed to load playlist with ID: " + playlistId + " from database. " + e);
                }
                // A database error is reported as null, the same as a playlist that is missing.
                playlist = null;
            } finally {
                if (playlistCursor != null) {
                    playlistCursor.close();
                }
            }
        }

        return playlist;

    }

    private static Playlist playlistFromCursor(Cursor playlistCursor) {
        Playlist playlist = null;
        // The cursor must sit on a row. After moveToFirst on an empty result it does not, and null
        // is returned.
        if (!playlistCursor.isAfterLast() && !playlistCursor.isBeforeFirst()) {
            int cursorIndexId = playlistCursor.getColumnIndex("id");
            int cursorIndexType = playlistCursor.getColumnIndex("type");
            int cursorIndexName = playlistCursor.getColumnIndex("title");
            int cursorDataVersion = playlistCursor.getColumnIndex("data_version");
            int cursorNextToken = playlistCursor.getColumnIndex("continuation_token");
            int cursorTimestamp = playlistCursor.getColumnIndex("timestamp");
            try {
                // A type name that is not a PlaylistType constant throws IllegalArgumentException,
                // and the row counts as missing.
                PlaylistType type = PlaylistType.valueOf(playlistCursor.getString(cursorIndexType));
                playlist = new Playlist(new Playlist.PlaylistConfig(
                        playlistCursor.getString(cursorIndexId),
                        type,
                        playlistCursor.getString(cursorIndexName)));
            } catch (IllegalArgumentException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e(TAG, "Failed to parse playlist from database, e: " + e);
                }
                return null;
            }

            playlist.setName(playlistCursor.getString(cursorNextToken));
            playlist.setId(playlistCursor.getInt(cursorDataVersion));
            playlist.setTimestamp(playlistCursor.getLong(cursorTimestamp));
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Couldn't find playlist with given cursor: " + playlistCursor);
            }
        }
        return playlist;
    }

    /**
     * All actions in the table are returned. They are not filtered by playlist.
     */
    public static List<PlaylistAction> loadPlaylistActions(SQLiteDatabase db) {
        if (db == null) {
            return null;
        }

        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "getPlaylistActionsFromDatabase");
        }

        List<PlaylistAction> actions = new ArrayList<PlaylistAction>();

        Cursor actionCursor = null;

        try {
            final String query =
                    "SELECT type, clip_id, timestamp FROM playlist_actions ORDER BY timestamp ASC";
            actionCursor = db.rawQuery(query, null);

            int cursorType = actionCursor.getColumnIndex("type");
            int cursorClipId = actionCursor.getColumnIndex("clip_id");
            int cursorTimestamp = actionCursor.getColumnIndex("timestamp");

            // Rows whose type is not a ListChangeType constant are skipped, and the other rows are
            // still returned.
            while (actionCursor.moveToNext()) {
                try {
                    ListChangeType type = ListChangeType.valueOf(actionCursor.getString(cursorType));
                    String clipId = actionCursor.getString(cursorClipId);
                    long timestamp = actionCursor.getLong(cursorTimestamp);
                    actions.add(new PlaylistAction(type, clipId, timestamp));
                } catch (IllegalArgumentException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Couldn't parse the PlaylistAction.Type from the database.");
                    }
                }
            }

            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Found playlist acions in DB: " + actions);
            }
        } catch (SQLException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to get playlist actions from Database.");
            }
            // No stored actions gives an empty list. A null database or an SQLException gives
            // null.
            actions = null;
        } finally {
            if (actionCursor != null) {
                actionCursor.close();
            }
        }
        return actions;
    }

    public static Catalog loadCatalogFromDatabase(SQLiteDatabase db, String category) {
        if (category == null) {
            return null;
        }
        Catalog result = null;
        Cursor catalogCursor = null;
        try {
            String[] categoryArg = {category};

            catalogCursor = db.query("catalogs",
                    null,
                    "id=?",
                    categoryArg,
                    null, null, null);
            // Same rule as for playlists: an empty result makes catalogFromCursor return null, and
            // the channel query is skipped.
            catalogCursor.moveToFirst();
            result = catalogFromCursor(catalogCursor);
            catalogCursor.close();
            if (result == null) {
                return result;
            }

            final String[] channelColumns = { "channel_id" };
            catalogCursor = db.query("catalog_channels",
                    channelColumns,
                    "catalog_id=?",
                    categoryArg,
                    null, null,
                    "idx");
            while (catalogCursor.moveToNext()) {
                result.add(catalogCursor.getString(0));
            }
        } catch (SQLException e) {
            result = null;
        } finally {
            if (catalogCursor != null) {
                catalogCursor.close();
            }
        }

        return result;

    }

    private static Catalog catalogFromCursor(Cursor cursor) {
        Catalog catalog = null;
        if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
            int categoryIndex = cursor.getColumnIndex("id");
            int displayIndex = cursor.getColumnIndex("type");
            int nameIndex = cursor.getColumnIndex("title");
            int nextTokenIndex = cursor.getColumnIndex("continuation_token");
            int timeIndex = cursor.getColumnIndex("network_fetch_time");

            try {
                // An unknown type name makes the row count as missing.
                ChannelListType type = ChannelListType.valueOf(cursor.getString(displayIndex));
                catalog = new Catalog(cursor.getString(categoryIndex), type, cursor.getString(nameIndex));
            } catch (IllegalArgumentException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e(TAG, "Failed to parse catalog from database, e: " + e);
                }
                return null;
            }
            catalog.setName(cursor.getString(nextTokenIndex));
            catalog.setTimestamp(cursor.getLong(timeIndex));
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Couldn't find catalog with given cursor: " + cursor);
            }
            cursor.close();
        }
        return catalog;
    }

    public static List<Channel> loadChannelsFromDatabase(SQLiteDatabase db, String category) {
        if (category == null) {
            return null;
        }
        if (db == null) {
            return null;
        }

        List<Channel> channels = new ArrayList<Channel>();
        Cursor channelCursor = null;

        try {
            String[] categoryArg = {category};

            // Channels are joined on self_link, not on an id column. The rows come back in catalog
            // order by idx.
            final String query = "SELECT blob FROM channels JOIN catalog_channels"
                    + " ON channels.self_link=catalog_channels.channel_id"
                    + " WHERE catalog_channels.catalog_id = ?"
                    + " ORDER BY idx ASC";

            channelCursor = db.rawQuery(query, categoryArg);

            int cursorIndexForBlob = channelCursor.getColumnIndex("blob");

            // A channel whose stored JSON does not parse is skipped. The rest are still returned.
            while (channelCursor.moveToNext()) {
                try {
                    channels.add(
                            Channel.fromJson(new JSONObject(channelCursor.getString(cursorIndexForBlob))));
                } catch (JSONException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e(TAG, "Failed to parse the channel from database, e: " + e);
                    }
                }
            }
        } catch (SQLException e) {
            channels = null;
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to get channels for catalog (id: " + category + ").");
            }
        } finally {
            if (channelCursor != null) {
                channelCursor.close();
            }
        }

        return channels;
    }

    public static List<Clip> loadClipsFromDatabase(SQLiteDatabase db, String playlistId) {
        if (playlistId == null) {
            return null;
        }

        List<Clip> clips = new ArrayList<Clip>();
        Cursor clipCursor = null;

        try {
            final String query = "SELECT blob FROM clips JOIN playlist_clips"
                    + " ON clips.id=playlist_clips.clip_id"
                    + " WHERE playlist_clips.playlist_id = ?"
                    + " ORDER BY idx ASC";

            String[] playlistArg = {playlistId};
            clipCursor = db.rawQuery(query, playlistArg);

            int cursorIndexForBlob = clipCursor.getColumnIndex("blob");

            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG, "Found " + clipCursor.getCount() + " clips in database for Playlist ID: " + playlistId);
            }
            // A clip whose stored JSON does not parse is skipped, so the result can be shorter
            // than the playlist.
            while (clipCursor.moveToNext()) {
                try {
                    clips.add(Clip.fromJson(new JSONObject(clipCursor.getString(cursorIndexForBlob))));
                } catch (JSONException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e(TAG, "Failed to parse the clip from the database.", e);
                    }
                }
            }
        } catch (SQLException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to get clips for playlist ID: " + playlistId);
            }
            // A database error gives null. A playlist with no stored clips gives an empty list.
            clips = null;
        } finally {
            if (clipCursor != null) {
                clipCursor.close();
            }
        }

        return clips;
    }

    public static List<String> loadClipIds(SQLiteDatabase db) {
        List<String> ids = new ArrayList<String>();
        Cursor allClipsCursor = null;
        try {
            allClipsCursor = db.query("clips",
                    new String[] { "id" },
                    null,
                    null,
                    null, null, null);
            while (allClipsCursor.moveToNext()) {
                ids.add(allClipsCursor.getString(0));
            }
        } catch (Exception ex) {
            ids = null;
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Exception during Database query to get all clip IDs. " + ex);
            }
        } finally {
            if (allClipsCursor != null) {
                allClipsCursor.close();
            }
        }
        return ids;
    }

    public synchronized void addPlaylistListener(Playlist.PlaylistConfig pc, boolean alwaysFetch,
            PlaylistConfigListener listener) {
        User user = application.getCurrentUser();
        if (pc != null) {
            // A sync is requested even when no listener is given.
            if (listener != null) {
                synchronized (playlistListeners) {
                    List<PlaylistConfigListener> listeners = playlistListeners.get(pc);
                    if (listeners == null) {
                        listeners = new ArrayList<>();
                        playlistListeners.put(pc, listeners);
                    }
                    listeners.add(listener);
                }
            }

            // Request a sync, anonymous if there is no signed in user.
            if (user == null) {
                // With no signed-in user an anonymous sync is requested. My playlist uses its own
                // force sync. Other playlists pass alwaysFetch on.
                SyncUtils.requestAnonymousPlaylistSync(
                        application.getApplicationContext(),
                        pc);
            } else
            if (PlaylistType.MY_PLAYLIST.equals(pc.type)) {
                SyncUtils.requestSyncOfTypeAndClip(user,
                        "com.sothree.umano.data.myplaylist.force_sync",
                        null);
            } else {
                SyncUtils.requestPlaylistSync(
                        user,
                        pc,
                        alwaysFetch);
            }
        }
    }

    public synchronized void syncPlaylists() {
        User user = application.getCurrentUser();
        if (null != user) {
            // Pending syncs are cancelled first, and then waiting listeners are told their
            // playlists were removed.
            SyncUtils.cancelPlaylistSync(user);
        }

        clearPlaylistListeners();
    }

    public synchronized void removePlaylistListener(Playlist.PlaylistConfig pc,
            PlaylistConfigListener listener) {
        synchronized (playlistListeners) {
            // Removal is a no-op when nothing is registered for pc.
            if (pc != null && playlistListeners != null && !playlistListeners.isEmpty()) {
                List<PlaylistConfigListener> listeners = playlistListeners.get(pc);
                if (listeners != null) {
                    listeners.removeAll(new InitialList(this, listener));
                }
            }
        }
    }

    public synchronized void addPlaylistListenerIfAbsent(Playlist.PlaylistConfig pc, PlaylistConfigListener listener) {
        if (pc != null && listener != null) {
            synchronized (playlistListeners) {
                List<PlaylistConfigListener> listeners = playlistListeners.get(pc);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    playlistListeners.put(pc, listeners);
                }
                // Duplicates are detected with equals. Unlike addPlaylistListener, this never
                // requests a sync.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    synchronized void notifyPlaylistListeners(Playlist.PlaylistConfig pc, boolean isInitial,
            boolean didSync) {
        if (pc != null) {
            synchronized (playlistListeners) {
                final List<PlaylistConfigListener> listeners = playlistListeners.remove(pc);
                if (listeners != null && !listeners.isEmpty()) {
                    for (PlaylistConfigListener l : listeners) {
                        if (l != null) {
                            // isInitial picks onPlaylistLoaded. Otherwise onPlaylistUpdated gets
                            // didSync.
                            if (isInitial) {
                                l.onPlaylistLoaded(pc);
                            } else {
                                l.onPlaylistUpdated(pc, didSync);
                            }
                        }
                    }
                    // Once we have pushed the update we are safe to remove
                    // all of the listeners.
                    listeners.clear();
                }
            }
        }
    }

    private synchronized void clearPlaylistListeners() {
        synchronized (playlistListeners) {
            final Set<Playlist.PlaylistConfig> pcs = playlistListeners.keySet();
            if (pcs != null && !pcs.isEmpty()) {
                // Copies are walked: a listener told here may register again (a list fragment
                // that reloads its playlist).
                for (Playlist.PlaylistConfig pc : new ArrayList<>(pcs)) {
                    if (playlistListeners.get(pc) != null) {
                        for (PlaylistConfigListener l : new ArrayList<>(playlistListeners.get(pc))) {
                            if (l != null) {
                                // Every registered listener is told its playlist is gone, and then
                                // all registrations are dropped.
                                l.onPlaylistRemoved(pc);
                            }
                        }
                    }
                }
            }
            playlistListeners.clear();
        }
    }
}
