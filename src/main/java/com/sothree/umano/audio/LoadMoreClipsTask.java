/*
 * Fetches the next page of clips for the playback queue off the main thread and appends them when
 * done. doInBackground uses the queue's name as a continuation token, builds a request with the
 * current user's id and keeps only a CLIPS response; every failed step returns null.
 * applyLoadedClips, called from onPostExecute, runs under the controller's queueLock and clears
 * the controller's loadMoreTask. It changes the queue only if the queue still carries the same
 * token, and it consumes the controller's autoPlayNewClips flag.
 */
package com.sothree.umano.audio;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;

class LoadMoreClipsTask extends AsyncTask<Void, Void, ApiResponse> {

    final PlaybackController controller;
    /**
     * Set in doInBackground and compared again in applyLoadedClips to detect that the queue
     * changed in the meantime. It stays null when the queue was null.
     */
    private String continuationToken;

    LoadMoreClipsTask(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {

        ApiResponse response = null;

        Playlist queue = controller.dataManager.getQueue();

        if (queue == null) {
            if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Queue is null; cannot load clips for null Queue.");
            return response;
        }

        // The queue's name is the cursor for the next page. After a successful load,
        // applyLoadedClips replaces it with the response's next cursor.
        continuationToken = queue.getName();

        if (TextUtils.isEmpty(continuationToken)) {
            if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Failed to get a continuation token for queue: " + queue);
            return response;
        }

        ApiClient client = ApiClient.getInstance(controller.application.getApplicationContext());
        String currentUserId = controller.application.getCurrentUser().getMongoId();
        ApiRequest request = ApiRequest.create(queue, continuationToken, currentUserId);

        if (request == null) {
            if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Failed to create APIRequest for queue: " + queue + " and userId: " + currentUserId);
            return response;
        }

        ApiResponse httpResponse = client.execute(request);

        // Any response type other than ERROR or CLIPS falls through as well, so response stays
        // null.
        if (httpResponse == null || httpResponse.getType() == ResponseType.ERROR) {
            if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Error response: " + (httpResponse == null ? null : httpResponse.getError()));
            return null;
        } else if (httpResponse.getType() == ResponseType.CLIPS) {
            if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Successfully received " + httpResponse.getClips().size() + " clips.");
            response = httpResponse;
        }

        return response;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        applyLoadedClips(response);
    }

    protected void applyLoadedClips(ApiResponse response) {

        synchronized (controller.queueLock) {
            // Cleared in every branch, whether or not the result is applied.
            controller.loadMoreTask = null;
            Playlist queue = controller.dataManager.getQueue();
            // When the task is not cancelled, the result is dropped if the queue is gone or its
            // name no longer equals the token read in the background. For example, token "a" was
            // read but the queue has since been renamed "b". When isCancelled() is true, this
            // check is skipped and the later branches decide.
            if (!isCancelled() && (queue == null || continuationToken == null || !continuationToken.equals(queue.getName()))) {
                if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Task cancelled or the queue was modified during sync, hence we should not modify the queue.");
            } else if (response == null) {
                if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "No new clips loaded into queue.");

                // With no new clips, a pending auto-play request stops playback instead.
                if (controller.autoPlayNewClips) {
                    if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Calling stop() as autoPlay was requested.");
                    controller.stop(true);
                }

            } else if (response.getClips() != null) {
                if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Adding new clips to queue.");
                // The clips are stored before their ids enter the queue. The new cursor is set
                // before putPlaylist, so the saved playlist carries the next token.
                controller.dataManager.putClips(response.getClips(), false);
                queue.addAll(response.getClipIds());
                queue.setName(response.getNextCursor());
                controller.dataManager.putPlaylist(queue, response.getClips());

                if (controller.autoPlayNewClips) {
                    if (AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController.LoadMoreClipsIntoQueueTask", "Calling playNext() as autoPlay was requested.");
                    controller.skipToNext();
                }
            }

            // Reset in every branch, so an auto-play request covers only this one load.
            controller.autoPlayNewClips = false;
        }
    }

}
