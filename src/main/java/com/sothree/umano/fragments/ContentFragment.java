package com.sothree.umano.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.android.gms.common.api.h;
import com.google.android.gms.common.api.i;
import com.google.android.gms.plus.a_2;
import com.google.android.gms.plus.d;
import com.google.android.gms.plus.model.people.Person;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Headless fragment that signs in with Google+ through a PlusClient. signIn connects and then, on
 * the app server, links the Google account to the given user, or loads the user who owns it
 * (registering a new one when there is none), and hands the user to the callback. A current user
 * with a Google id is connected again on start, so the settings can show the account. The
 * LoginStateListener hears of every connect and disconnect.
 */
public class ContentFragment extends Fragment implements h, i, LoaderManager.LoaderCallbacks<ApiResponse> {

    private static final String TAG = "ContentFragment";

    // Server steps, as ids of this fragment's own loaders.
    private static final int LOADER_LOAD = 1;
    private static final int LOADER_REGISTER = 2;
    private static final int LOADER_LOGIN = 3;
    private static final int LOADER_UPDATE = 4;

    private a_2 plusClient;
    private LoginStateListener loginStateListener;
    private User user;
    private String referralCode;
    private GPlusSignInCallback callback;

    /**
     * Returns the activity's fragment, adding one the first time.
     */
    public static ContentFragment create(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ContentFragment fragment = (ContentFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ContentFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        if (fragment.plusClient == null) {
            fragment.plusClient = new a_2(activity, fragment, fragment);
        }
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        User current = ((UmanoApplication) getActivity().getApplication()).getCurrentUser();
        if (current != null && current.hasGaiaId() && !isConnected()) {
            plusClient.connect();
        }
    }

    public void setLoginStateListener(LoginStateListener listener) {
        loginStateListener = listener;
    }

    private void notifyLoginStateChanged() {
        if (loginStateListener != null) {
            loginStateListener.onLoginStateChanged();
        }
    }

    public boolean isConnected() {
        return plusClient != null && plusClient.e();
    }

    public a_2 getPlusClient() {
        return plusClient;
    }

    /**
     * The signed-in person; only while connected.
     */
    public Person getGoogleAccount() {
        return plusClient.getCurrentPerson();
    }

    /**
     * Signs in with Google+ and reports the app user to the callback: the given user, now linked
     * to the Google account, or, with no user, the account's own user. A referral code, when given,
     * goes with a new registration. The request code is kept for a connection that needs the user
     * to resolve it; the stand-in never does.
     */
    public void signIn(User user, int requestCode, String referralCode, GPlusSignInCallback callback) {
        this.user = user;
        this.referralCode = referralCode;
        this.callback = callback;
        if (isConnected()) {
            signInToServer();
        } else {
            plusClient.connect();
        }
    }

    public void disconnect() {
        if (isConnected()) {
            plusClient.d();
        }
        notifyLoginStateChanged();
    }

    /**
     * Drops a pending sign-in and disconnects, for a logout.
     */
    public void reset() {
        callback = null;
        user = null;
        disconnect();
    }

    /**
     * Revokes the app's access to the Google account and disconnects; the listener hears when the
     * revoke is done.
     */
    public void revokeAccess(d listener) {
        plusClient.revokeAccessAndDisconnect(listener);
        notifyLoginStateChanged();
    }

    /**
     * onConnected: a pending sign-in goes on to the server.
     */
    @Override
    public void a(Bundle connectionHint) {
        notifyLoginStateChanged();
        signInToServer();
    }

    private void signInToServer() {
        if (callback != null && isAdded()) {
            getLoaderManager().restartLoader(user != null ? LOADER_UPDATE : LOADER_LOAD, null, this);
        }
    }

    /**
     * onConnectionSuspended
     */
    @Override
    public void b(int cause) {
        notifyLoginStateChanged();
    }

    /**
     * onConnectionFailed
     */
    @Override
    public void a(com.google.android.gms.common.a_2 result) {
        onSignInResult(null);
    }

    /**
     * Hands a signed-in user, or the failure when null, to the pending callback, once.
     */
    private void onSignInResult(User signedInUser) {
        GPlusSignInCallback pending = callback;
        callback = null;
        if (pending != null) {
            if (signedInUser != null) {
                pending.onSignedIn(signedInUser, plusClient);
            } else {
                pending.onSignInFailed();
            }
        }
        notifyLoginStateChanged();
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        Person person = plusClient.getCurrentPerson();
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("gaia_id", person.getId()));
        ApiRequest request;

        switch (id) {
            case LOADER_LOAD: // look up the user by Google id
                request = new ApiRequest(ApiEndpoint.USER_LOAD, person.getId(), null);
                break;
            case LOADER_REGISTER: // register a new user
                params.add(new BasicNameValuePair("timezone", "" + UmanoApplication.getTimezoneOffsetHours()));
                params.add(new BasicNameValuePair("name", person.getDisplayName()));
                params.add(new BasicNameValuePair("email", plusClient.getAccountName()));
                if (referralCode != null) {
                    params.add(new BasicNameValuePair("referral_code", referralCode));
                }
                if (app.getPushRegistrationId() != null) {
                    params.add(new BasicNameValuePair("device_token", app.getPushRegistrationId()));
                }
                // An existing current user with a mongo id is upgraded rather than replaced.
                if (app.getCurrentUser() != null && app.getCurrentUser().getMongoId() != null) {
                    params.add(new BasicNameValuePair("upgrade_user_id", app.getCurrentUser().getMongoId()));
                }
                request = new ApiRequest(ApiEndpoint.USER_REGISTER, null, params);
                break;
            case LOADER_LOGIN: // log in the user who owns the Google id
                if (app.getPushRegistrationId() != null) {
                    params.add(new BasicNameValuePair("device_token", app.getPushRegistrationId()));
                }
                request = new ApiRequest(ApiEndpoint.USER_LOGIN, null, params);
                break;
            default: // link the Google id to the given user
                request = new ApiRequest(ApiEndpoint.USER_UPDATE, user.getMongoId(), params);
                break;
        }
        return new ApiLoader(getActivity(), request);
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse response) {
        // Destroyed before handling, so the same result is not delivered again.
        getLoaderManager().destroyLoader(loader.getId());
        if (callback == null) {
            return;
        }

        boolean error = response == null || response.getType() == ResponseType.ERROR;
        if (loader.getId() == LOADER_LOAD) {
            // 404 means no account has this Google id, so register; an existing one logs in.
            if (!error) {
                getLoaderManager().restartLoader(LOADER_LOGIN, null, this);
            } else if (response != null && response.getErrorCode() == HttpStatus.SC_NOT_FOUND) {
                getLoaderManager().restartLoader(LOADER_REGISTER, null, this);
            } else {
                onSignInResult(null);
            }
        } else {
            onSignInResult(error ? null : response.getUser());
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
    }
}
