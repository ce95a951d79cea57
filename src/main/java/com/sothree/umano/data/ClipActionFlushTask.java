/*
 * Sends the queued clip actions to the user-actions endpoint on a background thread, then removes
 * the sent ones from the queue on the main thread. The count taken while building the request
 * links the two steps, so actions queued while the request is in flight stay for the next flush.
 */
package com.sothree.umano.data;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class ClipActionFlushTask extends AsyncTask<ApiClient, Void, ApiResponse> {
    final ClipActionQueue queue;
    private final String sourceId;
    /**
     * Set by sendActions and read by handleResult, which trims exactly this many actions from the
     * head of the queue.
     */
    private int sentCount;

    public ClipActionFlushTask(ClipActionQueue queue, String sourceId) {
        this.queue = queue;
        this.sourceId = sourceId;
    }

    protected ApiResponse sendActions(ApiClient... clients) {
        ApiResponse output = null;

        // Only a single non-null client is used; any other argument list returns null, which
        // handleResult logs as a failure.
        if (clients.length == 1 && clients[0] != null) {
            ApiClient client = clients[0];

            JSONArray jsArr = new JSONArray();

            synchronized (queue.actions) {
                // Counting inside the lock keeps the count equal to the actions read here. Later
                // actions go to the tail, so trimming this many from the head keeps them. An
                // action whose toJson is null is left out of the body but still counted.
                sentCount = queue.actions.size();
                for (ClipEvent action : queue.actions) {
                    JSONObject jsAction = action.toJson();
                    if (jsAction != null) {
                        jsArr.put(jsAction);
                    }
                }
            }

            List<NameValuePair> pairs = new LinkedList<NameValuePair>();
            Session s = Session.getActiveSession();
            if (s != null && (s.getState() == SessionState.OPENED || s.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
                pairs.add(new BasicNameValuePair("facebook_access_token", s.getAccessToken()));
            }

            ApiRequest request = new ApiRequest(ApiEndpoint.USER_ACTIONS, null, pairs);
            request.setBody(jsArr.toString());

            output = client.execute(request);
        }

        return output;
    }

    protected void handleResult(ApiResponse response) {
        // Only an EMPTY response counts as success; anything else leaves the whole queue for a
        // later flush.
        if (response != null && response.getType() == ResponseType.EMPTY) {
            queue.trim(sentCount);
        } else {
            Log.e("ClipActionQueue", "Clip Action Queue flush failed: " + (response != null ? response.getError() : "unknown reason"));
        }
    }

    @Override
    protected ApiResponse doInBackground(ApiClient... clients) {
        return sendActions(clients);
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        handleResult(response);
    }
}
