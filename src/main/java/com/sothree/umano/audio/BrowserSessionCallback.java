/*
 * Turns media-session commands into calls on the owning UmanoMediaBrowserService's
 * playbackController, dataRepository and mediaSession. Each override calls the superclass, logs in
 * dev mode and then forwards; onSkipToQueueItem logs before its super call. Play-from-id resolves
 * a clip and playlist pair against the repository and rebuilds the session queue after switching
 * content. Play-from-search loads a playlist asynchronously and leaves the follow-up to
 * PlaylistSearchCallback. Custom actions are matched by exact string, and unknown ones do nothing.
 */
package com.sothree.umano.audio;

import android.media.session.MediaSession;
import android.os.Bundle;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Playlist;

/**
 * Media session object handles communication between activities and media playback
 * Activities pass commands and intents to media session, and we listen to those commands in callbacks here.
 * This encapsulates all the communication in a single location.
 */

final class BrowserSessionCallback extends MediaSession.Callback {

    /**
     * Owning service; its playbackController, dataRepository and mediaSession are dereferenced
     * here without null checks.
     */
    final UmanoMediaBrowserService service;

    BrowserSessionCallback(UmanoMediaBrowserService service) {
        super();
        this.service = service;
    }

    @Override
    public void onPlay() {
        super.onPlay();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onPlay()");
        }
        service.playbackController.play();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onPlayFromMediaId(mediaId: " + mediaId + ")");
        }
        if (mediaId != null) {
            // Only ids with exactly one colon are handled: "c42:p7" gives clipId "c42" and
            // playlistId "p7", while "c42", "c42:" (the trailing empty part is dropped) or "a:b:c"
            // give another length and nothing happens.
            String[] parts = mediaId.split(":");
            if (parts.length == 2) {
                // This is a clip in a playlist
                String clipId = parts[0];
                String playlistId = parts[1];

                // An id equal to the current clip's id resumes current playback instead of
                // picking a clip.
                if (clipId.equals(service.dataRepository.getCurrentClipId())) {
                    service.playbackController.play();
                } else {
                    // A playlist id the repository does not know falls back to playing the single
                    // clip if it exists; if not, nothing starts, but the queue is still rebuilt
                    // below.
                    Playlist playlist = service.dataRepository.getPlaylist(playlistId);
                    if (playlist == null) {
                        Clip clip = service.dataRepository.getClip(clipId);
                        if (clip != null) {
                            service.playbackController.addClipAndPlay(clip);
                        }
                    } else {
                        int pos = playlist.indexOf(clipId);
                        // A known playlist that lacks the clip returns before the queue is
                        // rebuilt.
                        if (pos == -1) {
                            if (AppEnvironment.isDevModeEnabled()) {
                                Log.d("UmanoMediaBrowserService", "Failed to find clip in playlist: " + playlist);
                            }
                            return;
                        }
                        // Starts at the clip's index in that playlist, passing the playlist's own
                        // id rather than the parsed string.
                        service.playbackController.playQueuePositionInPlaylist(pos, playlist.getPlaylistId());
                    }
                    // Runs after either branch switches content so clients see a queue matching
                    // the new playback; resuming the current clip skips it.
                    service.mediaSession.setQueue(service.buildQueue());
                }
            }
        }
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        super.onPlayFromSearch(query, extras);
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onPlayFromSearch(query: " + query + ")");
        }
        // The raw search query becomes the playlist config; PlaylistSearchCallback plays position
        // 0 once loading reports finished.
        final Playlist.PlaylistConfig config = new Playlist.PlaylistConfig(query);
        service.loadPlaylist(config, new PlaylistSearchCallback(this, config));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onPause()");
        }
        service.playbackController.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onPause()");
        }
        service.playbackController.stop(true);
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onSkipToNext()");
        }
        service.playbackController.skipToNext();
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onSkipToPrevious()");
        }
        service.playbackController.skipToPrevious();
    }

    @Override
    public void onSkipToQueueItem(long i)
    {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onSkipToQueueItem(id: " + i + ")");
        }
        super.onSkipToQueueItem(i);
        // The queue item id is narrowed to int and used directly as the queue position.
        service.playbackController.playQueuePosition((int) i);
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        // Logged whether or not dev mode is on, unlike the other commands.
        Log.d("UmanoMediaBrowserService", "onSeekTo: " + pos);
        // Narrowing keeps only the low 32 bits of the millisecond position.
        service.playbackController.seekTo((int) pos);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        super.onCustomAction(action, extras);
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("UmanoMediaBrowserService", "onCustomAction(action: " + action + ")");
        }
        // With the constant on the left, a null action matches none of the branches and is
        // ignored.
        if ("CUSTOM_ACTION_REWIND".equals(action)) {
            service.playbackController.rewind();
        } else if ("CUSTOM_ACTION_CHANGE_SPEED".equals(action)) {
            service.playbackController.cyclePlaybackSpeed();
        } else if ("CUSTOM_ACTION_LIKE_ARTICLE".equals(action)) {
            // Changes no playback; it refreshes the controls and republishes the controller's
            // current state to the session.
            service.playbackController.updatePlaybackControls();
            service.updatePlaybackState(service.playbackController.getPlaybackState());
        }

    }

}
