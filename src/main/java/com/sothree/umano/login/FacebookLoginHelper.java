/*
 * Drives a Facebook login and then signs the user in to the app's own API. startLogin opens a
 * Facebook session for read. Once it is open, requestMe fetches the Facebook profile, and
 * LoginUserCallback starts a chain of loaders whose ids are 10 to 14: look up, register or log in,
 * or update the known user. onLoggedIn then fetches the friend list, FriendsListCallback sends it
 * with loader 13, and only that step reports success. Each step runs asynchronously and shares the
 * fields below, and any failure ends the chain through onLoginResult.
 */
package com.sothree.umano.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.widgets.Toaster;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookLoginHelper implements LoaderCallbacks<ApiResponse> {

    public static final List<String> readPermissions = new ReadPermissions();
    public static final List<String> publishPermissions = new PublishPermissions();
    /**
     * Held weakly so the helper does not keep an activity alive; each async step reads it and
     * stops quietly once it has been cleared.
     */
    WeakReference<FragmentActivity> activityRef;
    User user;
    /**
     * Set by LoginUserCallback before loaders 10, 11, 12 and 14 run, because onCreateLoader reads
     * the id, name, email and gender from it.
     */
    GraphUser graphUser;
    /**
     * Set by FriendsListCallback before loader 13 runs; onCreateLoader joins these ids.
     */
    List<GraphUser> friends;
    /**
     * The session a Graph request was last sent for, used to stop duplicate requests;
     * LoginUserCallback sets it back to null.
     */
    Session session;
    private FacebookLoginListener listener;
    private String referralCode;
    /**
     * False from startLogin until onLoginResult runs with a live activity; logout acts only while
     * it is false.
     */
    private boolean loginIdle;

    /**
     * A null user sends the flow through lookup (10); a non-null user sends it through update (14)
     * instead.
     */
    public FacebookLoginHelper(User appUser) {
        user = appUser;
        loginIdle = true;
    }

    public void setListener(FacebookLoginListener listener) {
        this.listener = listener;
    }

    public void startLogin(FragmentActivity activity, String referrerCode) {

        activityRef = new WeakReference<FragmentActivity>(activity);
        loginIdle = false;

        referralCode = referrerCode;

        // start session
        Session openSession = Session.getActiveSession();
        // A closed session cannot be reopened, so a missing or closed one is replaced by a new one
        // built with the application id from the app's metadata.
        if (openSession == null || openSession.getState().isClosed()) {
            String applicationId = Utility.getMetadataApplicationId(activity.getApplicationContext());
            openSession = new Session.Builder(activity.getApplicationContext()).setApplicationId(applicationId).build();
            Session.setActiveSession(openSession);
        }

        // If the session is already open and holds the first read permission ("email"), the
        // profile is fetched at once; otherwise the session is opened for read and the result
        // comes back through onSessionStateChanged.
        if (openSession.isOpened() && openSession.getPermissions() != null && openSession.getPermissions().indexOf(readPermissions.get(0)) >= 0) {
            requestMe();
        } else {
            // Get permissions, and open for read
            Session.OpenRequest openRequest = new Session.OpenRequest(activity);
            openRequest.setPermissions(readPermissions);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            try {
                openSession.openForRead(openRequest);
            } catch (Exception e) {
                // A failure to start opening is reported as a failed login rather than thrown to
                // the caller.
                onLoginResult(false, e.getMessage());
            }
        }
    }

    void onLoginResult(boolean success, String message) {
        FragmentActivity activity = activityRef.get();
        // With no activity left, nothing is reported and loginIdle stays false.
        if (activity != null) {
            loginIdle = true;
            if (success) {
                if (listener != null) {
                    listener.onLoginSucceeded(user);
                }
            } else {
                Toast toast = Toaster.makeText(activity, activity
                        .getString(R.string.login_facebook_failed),
                        Toast.LENGTH_SHORT);
                Log.e("FacebookLoginHelper", new StringBuilder("Facebook login failed: ").append(message != null ? message : "Unknown error.")
                        .toString());
                toast.show();
                if (listener != null) {
                    listener.onLoginFailed(message);
                }
            }
        }
    }

    /**
     * Request data about the currently logged in user.
     */
    private void requestMe() {
        if (listener != null) {
            listener.onLoginStarted();
        }

        // Get current session
        Session currentSession = Session.getActiveSession();
        // A request is sent only when the active session differs from the one last used, so
        // repeated OPENED events do not fetch the profile twice.
        if (currentSession != null && currentSession != session) {
            // Get user data with a request
            Request.executeBatchAsync(Request.newMeRequest(currentSession, new LoginUserCallback(this)));
            session = currentSession;
        }
    }

    /**
     * Request the friends of the currently logged in user.
     */
    private void requestFriends() {
        // Get current session
        Session currentSession = Session.getActiveSession();
        // This passes only because LoginUserCallback cleared the session field after the profile
        // request; otherwise the same session would block the friends request.
        if (currentSession != null && currentSession != session) {
            // Get the friend list with a request
            Request.executeBatchAsync(Request.newMyFriendsRequest(currentSession, new FriendsListCallback(this)));
            session = currentSession;
        }
    }

    public void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        switch (state) {
            // Both OPENED states start the profile request; CLOSED_LOGIN_FAILED ends the login,
            // and every other state is ignored.
            case OPENED: // user has login
            case OPENED_TOKEN_UPDATED:
                requestMe();
                break;
            case CLOSED_LOGIN_FAILED:
                onLoginResult(false, exception.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Reached from loaders 11, 12 and 14 with the user the API returned; a null user fails the
     * login, and any other user moves on to the friend list.
     */
    public void onLoggedIn(User pUser) {
        if (pUser == null) {
            onLoginResult(false, "registered User is null");
            return;
        }

        Log.d("FacebookLoginHelper", "Logged in as user: " + pUser.getName());

        user = pUser;

        requestFriends();
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = activityRef.get();
        // Returning null here, or for an id the switch does not cover, means no loader is created.
        if (activity == null) {
            return null;
        }
        ApiLoader loader = null;
        List<NameValuePair> params = new LinkedList<NameValuePair>();

        switch (id) {
            case 10: { // look up the user by Facebook id
                ApiRequest request = new ApiRequest(ApiEndpoint.USER_LOAD,
                        graphUser.getId(), null);

                loader = new ApiLoader(activity, request);
                break;
            }
            case 11: { // register a new user
                // The offset in hours is sent as text; for example, -5 becomes "-5".
                int timezoneOffset = UmanoApplication.getTimezoneOffsetHours();
                params.add(new BasicNameValuePair("timezone", "" + timezoneOffset));

                params.add(new BasicNameValuePair("name", graphUser.getName()));
                params.add(new BasicNameValuePair("facebook_id", graphUser
                        .getId()));
                params.add(new BasicNameValuePair("email", (String) graphUser
                        .getProperty("email")));

                if (referralCode != null) {
                    params.add(new BasicNameValuePair("referral_code", referralCode));
                }

                // "male" is sent as gender 1 and "female" as -1; any other value leaves the gender
                // parameter out.
                if (graphUser.getProperty("gender") != null) {
                    String gender = graphUser.getProperty("gender").toString();
                    if (gender != null) {
                        if (gender.equals("male")) {
                            params.add(new BasicNameValuePair("gender", "1"));
                        } else if (gender.equals("female")) {
                            params.add(new BasicNameValuePair("gender", "-1"));
                        }
                    }
                }

                UmanoApplication umanoApplication = (UmanoApplication) activity.getApplication();

                String push_registrationId = umanoApplication.getPushRegistrationId();
                if (push_registrationId != null) {
                    params.add(new BasicNameValuePair("device_token", push_registrationId));
                }

                // When a current user with a stored id exists, its id is sent so the server can
                // attach the new Facebook account to that user.
                if (umanoApplication.getCurrentUser() != null && umanoApplication.getCurrentUser().getMongoId() != null) {
                    params.add(new BasicNameValuePair("upgrade_user_id", umanoApplication.getCurrentUser().getMongoId()));
                }

                ApiRequest request = new ApiRequest(ApiEndpoint.USER_REGISTER, null, params);

                loader = new ApiLoader(activity, request);
                break;
            }
            case 12: { // log in an existing user
                params.add(new BasicNameValuePair("facebook_id", graphUser
                        .getId()));
                if (graphUser.getProperty("gender") != null) {
                    String gender = graphUser.getProperty("gender").toString();
                    if (gender != null) {
                        if (gender.equals("male")) {
                            params.add(new BasicNameValuePair("gender", "1"));
                        } else if (gender.equals("female")) {
                            params.add(new BasicNameValuePair("gender", "-1"));
                        }
                    }
                }

                String push_registrationId = ((UmanoApplication) activity.getApplication()).getPushRegistrationId();
                if (push_registrationId != null) {
                    params.add(new BasicNameValuePair("device_token", push_registrationId));
                }

                ApiRequest request = new ApiRequest(ApiEndpoint.USER_LOGIN, null, params);
                loader = new ApiLoader(activity, request);

                break;
            }
            case 13: { // send the friend list
                StringBuilder friendsBuffer = new StringBuilder();
                for (GraphUser item : friends) {
                    friendsBuffer.append(item.getId());
                    friendsBuffer.append(",");
                }
                // Each id is followed by a comma, so the last character is cut off: ids 12 and 34
                // build "12,34," and send "12,34"; an empty list sends "".
                String friendList = friendsBuffer.length() > 0 ? friendsBuffer.substring(0, friendsBuffer.length() - 1) : "";

                params.add(new BasicNameValuePair("add", friendList));

                ApiRequest request = new ApiRequest(ApiEndpoint.USER_UPDATE_FRIENDS, null, params);
                loader = new ApiLoader(activity, request);
                break;
            }
            case 14: { // update the known user with Facebook data
                params.add(new BasicNameValuePair("id", graphUser.getId()));
                params.add(new BasicNameValuePair("name", graphUser.getName()));
                // The known user's stored id picks the record to update, and the Facebook id and
                // name are sent as fields.
                ApiRequest request = new ApiRequest(ApiEndpoint.USER_UPDATE, user.getMongoId(), params);

                loader = new ApiLoader(activity, request);
                break;
            }
        }


        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
        onLoadResult(loader, data);
    }

    public void onLoadResult(Loader<ApiResponse> p_loader, ApiResponse response) {

        FragmentActivity activity = activityRef.get();
        if (p_loader == null || activity == null || response == null) {
            return;
        }

        LoaderManager loaderManager = activity.getSupportLoaderManager();
        // The finished loader is destroyed before the next one is started, so a later restart with
        // the same id builds a fresh request.
        loaderManager.destroyLoader(p_loader.getId());

        // An error on any loader except 10 ends the login; loader 10 handles its own errors below.
        if (p_loader.getId() != 10 && response.getType() == ResponseType.ERROR) {
            onLoginResult(false, response.getError());
            return;
        }

        switch (p_loader.getId()) {
            case 12: {
                onLoggedIn(response.getUser());
                break;
            }
            case 10: {
                if (response.getType() == ResponseType.ERROR) {
                    // A 404 from the lookup means no account has this Facebook id yet, so
                    // registration (11) runs; any other error fails, and success leads to login
                    // (12).
                    if (response.getErrorCode() == HttpStatus.SC_NOT_FOUND) {
                        loaderManager.restartLoader(11, null, this);
                    } else {
                        onLoginResult(false, response.getError());
                    }
                } else {
                    loaderManager.restartLoader(12, null, this);
                }
                break;
            }
            case 11: {
                onLoggedIn(response.getUser());
                break;
            }
            case 13: {
                // The friend list upload is the last step, so only its success reports the login
                // as succeeded.
                onLoginResult(true, null);
                break;
            }
            case 14: {
                onLoggedIn(response.getUser());
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
    }

    public boolean isLoginIdle() {
        return loginIdle;
    }

    public void logout() {
        // Only a login still in progress is cancelled: the listener is dropped so no more
        // callbacks reach it, and the Facebook token is closed and cleared.
        if (!loginIdle) {
            listener = null;
            Session closeSession = Session.getActiveSession();
            if (closeSession != null) {
                closeSession.closeAndClearTokenInformation();
            }
            Session.setActiveSession(null);

            FragmentActivity activity = activityRef.get();
            if (activity != null) {
                activity.getSupportLoaderManager();
            }
        }
    }

}
