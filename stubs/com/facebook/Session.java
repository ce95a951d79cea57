// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): a login session.
// Opening it asks no one: it opens as if the person agreed, with a new access token and the
// permissions asked for. The token is cached in the app's preferences, and so is the person's
// profile (id, name, email, friends) that the me and friends requests answer from; the profile is
// made once, on the first open. State changes reach the callbacks on the main thread, those
// registered when the change is delivered.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String STORE = "com.facebook.standin";
    private static final String KEY_TOKEN = "com.facebook.standin.token";
    private static final String KEY_PERMISSIONS = "com.facebook.standin.permissions";
    private static final String KEY_PROFILE = "com.facebook.standin.profile";

    private static Session activeSession;
    /** Callbacks that follow the active session (those of resumed UiLifecycleHelpers). */
    static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        Session previous = activeSession;
        activeSession = session;
        for (StatusCallback callback : new ArrayList<StatusCallback>(activeSessionCallbacks)) {
            if (previous != null) {
                previous.removeCallback(callback);
            }
            if (session != null) {
                session.addCallback(callback);
            }
        }
    }

    /** Opens the session whose token is cached, sets it active and returns it; null if none is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences store = store(context);
        String token = store.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        session.accessToken = token;
        session.permissions.addAll(split(store.getString(KEY_PERMISSIONS, "")));
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    /** The session that saveSession put into the bundle, or null if it holds none. */
    public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback,
            Bundle bundle) {
        if (bundle == null || bundle.getString(KEY_TOKEN) == null) {
            return null;
        }
        Session session = new Session(context);
        session.accessToken = bundle.getString(KEY_TOKEN);
        session.permissions.addAll(split(bundle.getString(KEY_PERMISSIONS)));
        session.state = SessionState.OPENED;
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session.isOpened()) {
            bundle.putString(KEY_TOKEN, session.accessToken);
            bundle.putString(KEY_PERMISSIONS, TextUtils.join(",", session.permissions));
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the session as if the person granted the permissions asked for. */
    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has already been opened.");
        }
        accessToken = UUID.randomUUID().toString().replace("-", "");
        permissions.addAll(request.permissions);
        state = SessionState.OPENED;
        profile();
        saveTokenInformation();
        notifyCallbacks(null);
    }

    /** Adds the permissions as if the person granted them, and reports OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        state = SessionState.OPENED_TOKEN_UPDATED;
        saveTokenInformation();
        notifyCallbacks(request.callback);
    }

    /** The stand-in starts no login screen, so no result is its own. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        store(context).edit().remove(KEY_TOKEN).remove(KEY_PERMISSIONS).apply();
        if (state != SessionState.CLOSED) {
            state = SessionState.CLOSED;
            notifyCallbacks(null);
        }
    }

    private void saveTokenInformation() {
        store(context).edit().putString(KEY_TOKEN, accessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).apply();
    }

    private void notifyCallbacks(final StatusCallback extra) {
        final SessionState reported = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The callbacks registered when the change is delivered: a screen that opened the
                // session in onCreate hears of it once started.
                Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
                if (extra != null) {
                    targets.add(extra);
                }
                for (StatusCallback callback : targets) {
                    callback.call(Session.this, reported, null);
                }
            }
        });
    }

    /** The person's profile, made on first use: id, name, email and an empty friend list. */
    JSONObject profile() {
        SharedPreferences store = store(context);
        try {
            String saved = store.getString(KEY_PROFILE, null);
            if (saved != null) {
                return new JSONObject(saved);
            }
            String id = String.valueOf(100000000000000L + Math.abs(new Random().nextLong() % 900000000000000L));
            JSONObject profile = new JSONObject();
            profile.put("id", id);
            profile.put("name", "Facebook User");
            profile.put("email", "fb" + id + "@example.com");
            profile.put("friends", new JSONArray());
            store.edit().putString(KEY_PROFILE, profile.toString()).apply();
            return profile;
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        List<String> values = new ArrayList<String>();
        if (joined != null) {
            for (String value : joined.split(",")) {
                if (value.length() > 0) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves every application id alike. */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        final List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions.clear();
            this.permissions.addAll(permissions);
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
