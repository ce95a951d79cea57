// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): Graph requests. The me
// and friends requests answer from the profile the session keeps, on the main thread; a session
// that is not open gets an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The me and friends requests make no Graph API call, unlike the SDK, which fetches over the
 * network: they wrap the profile Session keeps in preferences and its friends array, which is
 * empty as made. executeBatchAsync also returns nothing rather than a task.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public static void executeBatchAsync(final Request... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    request.execute();
                }
            }
        });
    }

    private void execute() {
        if (session == null || !session.isOpened()) {
            Response failed = new Response(new FacebookRequestError("Session is not open."));
            if (userCallback != null) {
                userCallback.onCompleted(null, failed);
            } else if (listCallback != null) {
                listCallback.onCompleted(null, failed);
            }
            return;
        }
        JSONObject profile = session.profile();
        Response response = new Response(null);
        if (userCallback != null) {
            userCallback.onCompleted(new GraphUser(profile), response);
        } else if (listCallback != null) {
            List<GraphUser> friends = new ArrayList<GraphUser>();
            JSONArray list = profile.optJSONArray("friends");
            for (int i = 0; list != null && i < list.length(); i++) {
                friends.add(new GraphUser(list.optJSONObject(i)));
            }
            listCallback.onCompleted(friends, response);
        }
    }
}
