/*
 * Exposes the app's playlists, channels and playback queue to media browser clients through a
 * MediaSession. onCreate wires the session to the shared PlaybackController and DataManager,
 * registers as a playback listener and disables listen counting until onDestroy. onLoadChildren
 * answers a node directly when its data is in memory. Otherwise it detaches the result and a
 * callback object completes it after an asynchronous load. loadChildren builds the items and makes
 * sure a queue exists before sending them. Player events flow through updatePlaybackState, which
 * may refresh the metadata and the session queue in turn.
 */
package com.sothree.umano.audio;

import static com.sothree.umano.data.ChannelListType.MY_CATALOG;
import static com.sothree.umano.data.PlaylistType.MY_PLAYLIST;
import static com.sothree.umano.data.PlaylistType.POPULAR;
import static com.sothree.umano.data.PlaylistType.RECENT;
import static com.sothree.umano.data.PlaylistType.RECOMMENDED;

import android.annotation.TargetApi;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistConfigListener;
import com.sothree.umano.data.User;
import com.sothree.umano.util.ListenCounter;
import com.sothree.umano.util.PackageValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for ensuring compatibility of this application with Android Auto.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UmanoMediaBrowserService extends MediaBrowserService implements PlaybackListener, PlaylistConfigListener{

    PlaybackController playbackController;
    DataManager dataRepository;
    MediaSession mediaSession;

    /**
     * Fired by onPlaylistLoaded while set. It is cleared when a playlist is updated or removed,
     * and on destroy.
     */
    OnSyncFinishedListener playlistCallback;

    @Override
    public void onCreate() {
        super.onCreate();

        //Create a new MediaSession.
        this.playbackController = PlaybackController.getInstance((UmanoApplication) getApplication());
        this.dataRepository = DataManager.getInstance((UmanoApplication)getApplication());
        this.mediaSession = new MediaSession(this, "MusicService");
        this.mediaSession.setActive(true);
        // Handing the session token to the service lets connected clients control this session;
        // the callback then receives their transport commands.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new BrowserSessionCallback(this));
        // The queue, the playback state and the metadata are pushed at once. updateMetadata may
        // instead start loading a playlist when nothing is queued.
        mediaSession.setQueue(this.buildQueue());
        updatePlaybackState(PlayerState.IDLE);
        updateMetadata();

        Bundle extras = new Bundle();
        //Making sure that when custom actions are present, Android auto still shows Skip buttons and queue menu.
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        mediaSession.setExtras(extras);

        // From here on, the controller calls onStateChanged, onProgress and onCompleted on this
        // service until onDestroy removes it.
        playbackController.addListener(this);
        ListenCounter.setDisabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is released and the listener removed before the final playlist sync, so no
        // player event reaches a destroyed service.
        mediaSession.release();
        playbackController.removeListener(this);
        dataRepository.syncPlaylists();
        playlistCallback = null;
        ListenCounter.setDisabled(false);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Clients rejected by PackageValidator get a null root, which refuses the connection.
        // Accepted clients browse from the "__ROOT__" node.
        if (!PackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            Log.w("UmanoMediaBrowserService", "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return null;
        }
        else return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowser.MediaItem>> result) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "onLoadChildren with parentMediaId: "+parentMediaId);

        // Three kinds of id arrive here: the root, the My Channels node, and any other id, which
        // must be a PlaylistConfig in JSON form.
        if("__ROOT__".equals(parentMediaId)) loadChildren(parentMediaId, result);
        else if ("__MY_CHANNELS__".equals(parentMediaId)){

            Catalog.CatalogConfig config = new Catalog.CatalogConfig(MY_CATALOG, getResources());
            Catalog catalog = dataRepository.getCatalogForConfig(config);

            // An empty catalog is treated like a missing one and is loaded again.
            if(catalog != null && !catalog.isEmpty()) loadChildren(parentMediaId, result);
            else {
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Did not find My Channels in memory, attempting to load from disk.");
                // detach() must be called before this method returns, so that CatalogLoadCallback
                // can send the result later.
                result.detach();
                dataRepository.loadCatalogAsync(config, new CatalogLoadCallback(this, config, result));
            }
        }
        else{

            PlaylistConfig config;

            try {
                config = Playlist.PlaylistConfig.fromJson(new JSONObject(parentMediaId));
            } catch (JSONException e) {
                // An id that is not valid JSON gets a null result at once.
                result.sendResult(null);
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Failed to parse parentMediaId: " + parentMediaId);
                return;
            }

            Playlist playlist = dataRepository.getPlaylist(config);

            // A playlist never fetched or expired is not shown from memory; it goes through the
            // async path like a missing one.
            if(playlist != null && playlist.hasTimestamp() && !playlist.isExpired()){
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Loading playlist found in memory: " + config);
                // The config's string form is passed on and parsed again in loadChildren.
                loadChildren(config.toString(), result);
            }else{
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Could not find playlist in memory, loading asynchronously: " + config);
                result.detach();
                loadPlaylist(config, new PlaylistReadyCallback(this, config, result));
            }
        }
    }

    /**
     * Synchronized on the service, like loadChildren. PlaylistLoadCallback wraps the caller's
     * callback for when the async fetch finishes.
     */
    synchronized void loadPlaylist(PlaylistConfig config, OnSyncFinishedListener callback){
        this.dataRepository.getPlaylistAsync(config, new PlaylistLoadCallback(this, config, callback));
    }

    @Override
    public void onPlaylistLoaded(PlaylistConfig playlistConfig) {
        // A finished load fires the pending playlistCallback. An update or a removal drops it
        // without firing it.
        if(playlistCallback != null){
            playlistCallback.onSyncFinished();
        }
    }

    @Override
    public void onPlaylistUpdated(PlaylistConfig playlistConfig, boolean mergedWithLocal) {
        playlistCallback = null;
    }

    @Override
    public void onPlaylistRemoved(PlaylistConfig playlistConfig) {
        playlistCallback = null;
    }


    synchronized void loadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result){
        // With a null result there is nothing to answer, so no items are built.
        if(result == null) return;

        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "loadChildren for parentId: " + parentId);

        List<MediaBrowser.MediaItem> children = new ArrayList<>();

        if("__ROOT__".equals(parentId)){

            // Without a user, only Popular and Recent are listed. Recommended and My Channels need
            // a user, and My Playlist also needs an email. For example, a signed-in user without
            // an email gets Recommended, My Channels, Popular and Recent, in that order.
            User currentUser = ((UmanoApplication)getApplication()).getCurrentUser();

            if(currentUser != null) {

                children.add(new MediaBrowser.MediaItem(
                        new MediaDescription.Builder()
                                .setMediaId((new PlaylistConfig(RECOMMENDED)).toString())
                                .setTitle(getString(R.string.lbl_recommended_list))
                                .build(),
                        MediaBrowser.MediaItem.FLAG_BROWSABLE
                ));

                if(currentUser.hasEmail()){
                    children.add(new MediaBrowser.MediaItem(
                            new MediaDescription.Builder()
                                    .setMediaId((new PlaylistConfig(MY_PLAYLIST)).toString())
                                    .setTitle(getString(R.string.lbl_playlist_list))
                                    .build(),
                            MediaBrowser.MediaItem.FLAG_BROWSABLE
                    ));
                }

                children.add(new MediaBrowser.MediaItem(
                        new MediaDescription.Builder()
                                .setMediaId("__MY_CHANNELS__")
                                .setTitle(getString(R.string.lbl_channels_list))
                                .build(),
                        MediaBrowser.MediaItem.FLAG_BROWSABLE
                ));
            }

            children.add(new MediaBrowser.MediaItem(
                    new MediaDescription.Builder()
                            .setMediaId((new PlaylistConfig(POPULAR)).toString())
                            .setTitle(getString(R.string.lbl_popular_list))
                            .build(),
                    MediaBrowser.MediaItem.FLAG_BROWSABLE
            ));
            children.add(new MediaBrowser.MediaItem(
                    new MediaDescription.Builder()
                            .setMediaId((new PlaylistConfig(RECENT)).toString())
                            .setTitle(getString(R.string.lbl_recent_list))
                            .build(),
                    MediaBrowser.MediaItem.FLAG_BROWSABLE
            ));

        }else if ("__MY_CHANNELS__".equals(parentId)){

            Catalog.CatalogConfig config = new Catalog.CatalogConfig(MY_CATALOG, getResources());
            Catalog catalog = dataRepository.getCatalogForConfig(config);

            // Channel ids with no Channel in the repository are skipped, so the list can be
            // shorter than the catalog.
            if(catalog != null) {
                for(String channelId : catalog){
                    Channel channel = dataRepository.getChannel(channelId);
                    if(channel != null){
                        // Each channel becomes a browsable node whose media id is a PlaylistConfig
                        // string, so opening it reaches the JSON branch of onLoadChildren.
                        Playlist.PlaylistConfig playlistConfig = new Playlist.PlaylistConfig(channel, this.getResources());
                        children.add(new MediaBrowser.MediaItem(
                                new MediaDescription.Builder()
                                        .setMediaId(playlistConfig.toString())
                                        .setTitle(channel.getName())
                                        .setIconUri(Uri.parse(channel.getImageUrl()))
                                        .build(),
                                MediaBrowser.MediaItem.FLAG_BROWSABLE
                        ));
                    }
                }
            }

        }else{

            PlaylistConfig config;

            try {
                config = Playlist.PlaylistConfig.fromJson(new JSONObject(parentId));
            } catch (JSONException e) {
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Failed to load given parentId (" + parentId + ") as a playlist.");
                result.detach();
                return;
            }

            Playlist playlist = dataRepository.getPlaylist(config);

            if(playlist != null){

                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Playlist: "+playlist+" being displayed.");

                // Clips missing from the repository are skipped. Each playable item's media id
                // joins the clip id and the config id with a colon; for example, clip "c1" in
                // config "p" gives "c1:p".
                for(String clipId : playlist){
                    Clip clip = dataRepository.getClip(clipId);
                    if(clip == null) continue;

                    children.add(new MediaBrowser.MediaItem(
                            new MediaDescription.Builder()
                                    .setMediaId(clipId + ":" + config.id)
                                    .setTitle(clip.getTitle())
                                    .setIconUri(Uri.parse(clip.getImageUrl((UmanoApplication) getApplication())))
                                    .build(),
                            MediaBrowser.MediaItem.FLAG_PLAYABLE
                    ));

                }
            }
        }

        // Every branch that gets this far ends here. Without a loaded queue, the result is
        // detached and QueueResultCallback gets the built children to send once the queue loads.
        // Otherwise the session queue is refreshed and the children are sent now.
        Playlist currentQueue = dataRepository.getQueue();
        if (currentQueue == null) {
            result.detach();
            dataRepository.loadQueue(new QueueResultCallback(this, result, children));
        } else {
            mediaSession.setQueue(this.buildQueue());
            result.sendResult(children);
        }

    }

    /**
     * Publishes the current clip as session metadata. If there is no current clip and the queue is
     * missing or empty, it queues RECENT, or else RECOMMENDED, when either is in memory and
     * non-empty. If neither is, it starts an async playlist load and returns without metadata.
     * Otherwise it selects position 0 and reads the current clip again, publishing nothing if the
     * clip is still null.
     */
    final void updateMetadata() {

        Clip clip = dataRepository.getCurrentClip();

        if(clip == null) {
            if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "No clip loaded in queue. Attempting to load from RECENT or RECOMMENDED feed.");

            if(dataRepository.getQueue() == null || dataRepository.getQueue().isEmpty()){
                Playlist recentPlaylist = dataRepository.getPlaylist(RECENT.toString());
                Playlist recommendedPlaylist = dataRepository.getPlaylist(RECOMMENDED.toString());

                if(recentPlaylist != null && !recentPlaylist.isEmpty()){
                    playbackController.loadPlaylistToQueue(RECENT.toString());
                }else if(recommendedPlaylist != null && !recommendedPlaylist.isEmpty()){
                    playbackController.loadPlaylistToQueue(RECOMMENDED.toString());
                }else {

                    if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "None of RECENT or RECOMMENDED is in memory. Attempting to load from disk.");

                    // Without a user, RECENT is loaded with a BrowserRefreshCallback; with a user,
                    // RECOMMENDED is loaded with a BrowserUpdateCallback.
                    if(((UmanoApplication) getApplication() ).getCurrentUser() == null){
                        loadPlaylist(new PlaylistConfig(RECENT), new BrowserRefreshCallback(this));
                    }else {
                        loadPlaylist(new PlaylistConfig(RECOMMENDED), new BrowserUpdateCallback(this));
                    }

                    return;
                }
            }

            ((UmanoApplication) getApplication()).setCurrentQueuePosition(0);
            clip = dataRepository.getCurrentClip();

            if(clip == null){
                if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "No clip found to update Metadata.");
                return;
            }

        }

        // The media id written here is the value updatePlaybackState compares with the current
        // clip's id to decide whether the metadata is stale.
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, clip.getId())
                .putString(MediaMetadata.METADATA_KEY_TITLE, clip.getTitle())
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, clip.getImageUrl())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, clip.getDurationMillis())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, clip.getSourceChannelName())
                .build();
        mediaSession.setMetadata(metadata);
        // The queue is rebuilt together with the metadata, since queueing a playlist above may
        // have changed it.
        mediaSession.setQueue(this.buildQueue());
    }

    /**
     * Maps the player state to a PlaybackState code and publishes it together with position, rate,
     * standard actions and custom actions. States not listed map to STATE_PAUSED.
     */
    void updatePlaybackState(PlayerState state) {

        int playbackStateCode;

        switch(state){
            case IDLE:
                playbackStateCode = PlaybackState.STATE_STOPPED;
                break;
            case PLAYING:
                playbackStateCode = PlaybackState.STATE_PLAYING;
                break;
            case BUFFERING:
                playbackStateCode = PlaybackState.STATE_BUFFERING;
                break;
            case ERROR:
                playbackStateCode = PlaybackState.STATE_ERROR;
                break;
            default:
                playbackStateCode = PlaybackState.STATE_PAUSED;
        }

        // Position and rate are stamped with elapsedRealtime, so clients can extrapolate progress
        // between updates.
        long currentPosition = playbackController.getProgress();
        float playbackSpeed = (float) ((UmanoApplication)getApplication()).getPlaybackRate();

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setState(playbackStateCode,
                        currentPosition,
                        playbackSpeed,
                        SystemClock.elapsedRealtime())
                .setActions(getPlaybackActions());


        //Report custom actions
        stateBuilder.addCustomAction(
                "CUSTOM_ACTION_REWIND",
                getString(R.string.lbl_rewind_action),
                R.drawable.ic_rewind_car_media_service);

        // The speed action's icon reflects the current speed, with the 1x icon as the fallback.
        int changeSpeedIconResId;
        switch(((UmanoApplication)getApplication()).getPlaybackSpeed()){
            case SLOW:
                changeSpeedIconResId = R.drawable.ic_05x_car_media_service;
                break;
            case NORMAL:
                changeSpeedIconResId = R.drawable.ic_1x_car_media_service;
                break;
            case FAST:
                changeSpeedIconResId = R.drawable.ic_2x_car_media_service;
                break;
            default:
                changeSpeedIconResId = R.drawable.ic_1x_car_media_service;
        }


        stateBuilder.addCustomAction(
                "CUSTOM_ACTION_CHANGE_SPEED",
                getString(R.string.lbl_change_speed_action),
                changeSpeedIconResId
        );

        //add like button
        final User user = ((UmanoApplication) getApplication()).getCurrentUser();

        Clip currentClip = dataRepository.getCurrentClip();
        // The like action appears only when there is a current clip and a user with an email. Its
        // icon shows whether that clip is already liked.
        if(currentClip != null && user != null && user.hasEmail()){
            stateBuilder.addCustomAction(
                    "CUSTOM_ACTION_LIKE_ARTICLE",
                    getString(R.string.lbl_recommend_action),
                    (currentClip != null && currentClip.isLiked()) ? R.drawable.ic_media_like_on_car_media_service : R.drawable.ic_media_like_car_media_service);
        }

        mediaSession.setPlaybackState(stateBuilder.build());

        // Metadata is refreshed when the session has none but a clip is current, or when the
        // current clip's id differs from the published media id. For example, after a skip, the
        // new clip's id no longer matches.
        MediaMetadata currentMetadata = mediaSession.getController().getMetadata();

        if(currentMetadata == null && currentClip != null || currentClip != null && currentClip.getId() != null && !currentClip.getId().equals(
                currentMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID))){
            updateMetadata();
        }
    }

    /**
     * A missing or empty queue yields 0, meaning no actions. Otherwise play, pause and
     * skip-previous are always offered, and skip-next only before the last position. For example,
     * in a queue of 3, position 1 gets skip-next and position 2 does not.
     */
    private long getPlaybackActions(){

        long actions = 0;
        Playlist queue = dataRepository.getQueue();


        if (queue != null && !queue.isEmpty()) {
            int currentPosition = ((UmanoApplication) getApplication()).getCurrentQueuePosition();

            actions |= PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE;
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;

            if (currentPosition < queue.size() - 1) {
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
            }
        }

        return actions;
    }

    /**
     * Each queued clip known to the repository becomes a QueueItem. Its media id is the clip id
     * and the queue id joined by a colon, and its item id is the clip's index from indexOf.
     * Unknown clips are left out, and a null queue gives an empty list. A clip id that occurs
     * twice gets the index of its first occurrence for both items.
     */
    final List<MediaSession.QueueItem> buildQueue(){

        Playlist queue = dataRepository.getQueue();

        if(queue == null) {
            if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Queue is null, returning empty list.");
            return new ArrayList<>();
        }

        List<MediaSession.QueueItem> items = new ArrayList<>();

        for(String clipId : queue){

            Clip clip = dataRepository.getClip(clipId);

            if(clip != null){
                items.add(new MediaSession.QueueItem(
                        new MediaDescription.Builder()
                                .setMediaId(clipId+":"+queue.getId())
                                .setIconUri(Uri.parse(clip.getImageUrl()))
                                .setTitle(clip.getTitle())
                                .build(),
                        queue.indexOf(clipId)
                ));
            }
        }

        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "Returning queue of size: "+items.size());

        return items;
    }



    @Override
    public void onPlay() {
    }

    @Override
    public void onPause3() {
    }

    /**
     * Every state change, progress tick and completion republishes the whole playback state.
     * onProgress and onCompleted read that state from the controller instead of receiving it.
     */
    @Override
    public void onStateChanged(PlayerState updatedState) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "onNewPlaybackState(state: "+updatedState+")");
        updatePlaybackState(updatedState);

    }

    @Override
    public void onProgress(long currentPosition, long totalDuration) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "onPlaybackProgress ("+currentPosition+", "+totalDuration);
        updatePlaybackState(playbackController.getPlaybackState());
    }

    @Override
    public void onCompleted() {
        if(AppEnvironment.isDevModeEnabled()) Log.d("UmanoMediaBrowserService", "onPlaybackStopped()");
        updatePlaybackState(playbackController.getPlaybackState());
    }
}
