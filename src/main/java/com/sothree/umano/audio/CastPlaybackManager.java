/*
 * Connects the app's playback to a remote Cast receiver through one shared instance. The
 * constructor hands the route selector and a CastRouteCallback to the media router, and
 * setSelectedDevice builds and connects the API client for a chosen device. Once connected,
 * a(Bundle) calls launchApp, which launches or rejoins the receiver app, and
 * onApplicationConnected attaches the media channel and stores the session id on the application.
 * Commands such as play, pause, stop, seek and loadQueuePosition first pass handleConnectionError
 * and then act on remoteMediaPlayer. The status callback d() updates playerState, idleReason and
 * the remote sender and clip ids, and reports them to the PlayerControls listeners, while
 * suspended and reconnectionState decide how a lost connection is resumed.
 */
package com.sothree.umano.audio;

import android.content.Context;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.util.MixpanelTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CastPlaybackManager extends com.google.android.gms.cast.k
        implements com.google.android.gms.cast.af, com.google.android.gms.cast.ag,
        com.google.android.gms.common.api.h, com.google.android.gms.common.api.i {
    private static final String TAG = "CastPlaybackManager";

    /**
     * Created on the first getInstance call and reused after that, so the application passed to
     * later calls is ignored.
     */
    private static CastPlaybackManager instance;
    // The application id of the Cast receiver app.
    private static final String APP_ID = "YOUR_CAST_APP_ID";

    // Player states reported by the receiver.
    private static final int PLAYER_STATE_UNKNOWN = 0;
    private static final int PLAYER_STATE_IDLE = 1;
    private static final int PLAYER_STATE_PLAYING = 2;
    private static final int PLAYER_STATE_PAUSED = 3;
    /**
     * BUFFERING is also set locally by setStateBuffering after a load or play command, before any
     * status has come back from the receiver.
     */
    private static final int PLAYER_STATE_BUFFERING = 4;

    // Idle reasons reported by the receiver.
    private static final int IDLE_REASON_NONE = 0;
    /**
     * isIdle counts only ERROR, CANCELED and INTERRUPTED. FINISHED makes d() call onCompleted, and
     * d() also sets INTERRUPTED itself when another sender owns the cast or the remote clip is not
     * stored locally.
     */
    private static final int IDLE_REASON_FINISHED = 1;
    private static final int IDLE_REASON_CANCELED = 2;
    private static final int IDLE_REASON_INTERRUPTED = 3;
    private static final int IDLE_REASON_ERROR = 4;

    // Status codes for failed application connections.
    private static final int TIMEOUT = 15;
    /**
     * TIMEOUT and APPLICATION_NOT_FOUND each pick their own toast in
     * onApplicationConnectionFailed. APPLICATION_NOT_RUNNING is checked only while a reconnection
     * is in progress, where it drops the device.
     */
    private static final int APPLICATION_NOT_FOUND = 2004;
    private static final int APPLICATION_NOT_RUNNING = 2005;

    private static final int STREAM_TYPE_BUFFERED = 1;

    /**
     * Several entry points (launchApp, onApplicationConnected, setSelectedDevice,
     * loadQueuePosition) return early when this is null.
     */
    private UmanoApplication mApp;
    private android.support.v7.b.r mediaRouter;
    private android.support.v7.b.o routeSelector;
    private CastRouteCallback mediaRouterCallback;
    // Cast project API objects.
    private CastDevice selectedDevice;
    /**
     * Built in setSelectedDevice for a non-null device. It is disconnected and set back to null
     * when the device is cleared, and isConnected treats null as not connected.
     */
    private com.google.android.gms.common.api.e apiClient;
    /**
     * Created on demand by attachMediaChannel or reattachMediaChannel and set to null by
     * detachMediaChannel. While it is null, handleConnectionError reports an error.
     */
    private com.google.android.gms.cast.w remoteMediaPlayer;
    Context context;
    /**
     * Each listener list is guarded by synchronizing on the list itself. Notifications iterate
     * while holding that lock, so a listener that adds or removes itself from inside a callback
     * would break the iteration.
     */
    private List<PlayerControls> statusListeners;
    private List<CastStateListener> connectionListeners;
    private List<VolumeListener> volumeListeners;

    /**
     * Mirrors selectedDevice and is null whenever no device is selected.
     */
    private String deviceId;
    private int playerState = PLAYER_STATE_IDLE;
    private int idleReason = IDLE_REASON_NONE;
    /**
     * Filled from the receiver's media metadata in d(). These are the same sender_device_id and
     * clip_id keys that loadQueuePosition writes, and a null value counts as different in
     * isSenderDifferent and isClipDifferent.
     */
    private String remoteSenderId;
    private String remoteClipId;
    /**
     * Copied to the application so that a later rejoin in launchApp can read it back through
     * getCastSessionId.
     */
    private String sessionId;
    /**
     * Holds the PlaybackSpeed read in loadQueuePosition, which is used to choose the clip's
     * download URL.
     */
    private PlaybackSpeed queueId;
    /**
     * Set by b(int) and cleared in a(Bundle) and in setSelectedDevice(null). While it is true,
     * checkConnectivity throws CastPlaybackException rather than CastConnectionException, and
     * clearing the device keeps the stored session and route ids.
     */
    private boolean suspended;
    boolean reconnecting;
    /**
     * Set when local playback was PLAYING as a device was selected. While it is true, d() will not
     * import a different remote clip, and it is reset only once the receiver reports the same clip
     * as the local one.
     */
    boolean wasPlaying;
    /**
     * IN_PROGRESS makes launchApp rejoin the stored session instead of launching a new one.
     * onApplicationConnected moves it to FINALIZE once the saved route is found again, and
     * launchApp, a(Bundle) and onApplicationConnectionFailed set it back to INACTIVE when the
     * attempt fails.
     */
    private ReconnectionState reconnectionState = ReconnectionState.INACTIVE;

    /**
     * Uses the application context so that the router and the toasts do not hold on to an
     * Activity. The route selector is built from APP_ID before it is handed to the router together
     * with the route callback.
     */
    private CastPlaybackManager(UmanoApplication application) {
        context = application.getApplicationContext();
        mApp = application;
        mediaRouter = android.support.v7.b.r.a(context);
        mediaRouterCallback = new CastRouteCallback(this);
        routeSelector = new android.support.v7.b.q()
                .a(com.google.android.gms.cast.q.a(APP_ID))
                .a();
        mediaRouter.a(routeSelector, mediaRouterCallback, 1);
        statusListeners = new ArrayList<>();
        connectionListeners = new ArrayList<>();
        volumeListeners = new ArrayList<>();
    }

    /**
     * No locking is done here, so two threads making the first call at the same moment could each
     * build an instance.
     */
    public static CastPlaybackManager getInstance(UmanoApplication application) {
        if (instance == null) {
            instance = new CastPlaybackManager(application);
        }
        return instance;
    }

    /**
     * Removing before adding means a listener is never held twice; registering it again just moves
     * it to the end of the list. A null listener is ignored.
     */
    public void addVolumeListener(VolumeListener listener) {
        synchronized (volumeListeners) {
            if (listener != null) {
                volumeListeners.remove(listener);
                volumeListeners.add(listener);
            }
        }
    }

    public void removeVolumeListener(VolumeListener listener) {
        synchronized (volumeListeners) {
            if (listener != null) {
                volumeListeners.remove(listener);
            }
        }
    }

    /**
     * Calls onDisconnected on each volume listener. setSelectedDevice runs this at the end of
     * tearing down a device.
     */
    final void notifyVolumeListeners() {
        synchronized (volumeListeners) {
            for (VolumeListener volumeListener : volumeListeners) {
                volumeListener.onDisconnected();
            }
        }
    }

    public void addStatusListener(PlayerControls listener) {
        synchronized (statusListeners) {
            if (listener != null) {
                statusListeners.remove(listener);
                statusListeners.add(listener);
            }
        }
    }

    public void removeStatusListener(PlayerControls listener) {
        synchronized (statusListeners) {
            if (listener != null) {
                statusListeners.remove(listener);
            }
        }
    }

    public void addConnectionListener(CastStateListener listener) {
        synchronized (connectionListeners) {
            if (listener != null) {
                connectionListeners.remove(listener);
                connectionListeners.add(listener);
            }
        }
    }

    public void removeConnectionListener(CastStateListener listener) {
        synchronized (connectionListeners) {
            if (listener != null) {
                connectionListeners.remove(listener);
            }
        }
    }

    /**
     * Reports the new connected flag to each CastStateListener through onActiveChanged while
     * holding the list lock.
     */
    void notifyConnectionListeners(boolean connected) {
        synchronized (connectionListeners) {
            for (CastStateListener listener : connectionListeners) {
                listener.onActiveChanged(connected);
            }
        }
    }

    /**
     * A null route is ignored; otherwise the route is passed straight to the media router.
     */
    public void selectRoute(android.support.v7.b.af route) {
        if (route != null) {
            mediaRouter.a(route);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public android.support.v7.b.r getMediaRouter() {
        return mediaRouter;
    }

    public android.support.v7.b.o getRouteSelector() {
        return routeSelector;
    }

    /**
     * Sets up the button with the shared selector and a CastDialogFactory. The button is shown
     * when the router's check against the selector returns true and hidden (GONE) otherwise, and a
     * null button is ignored.
     */
    public void setupMediaRouteButton(MediaRouteButton mediaRouteButton) {
        if (mediaRouteButton != null) {
            mediaRouteButton.setRouteSelector(routeSelector);
            mediaRouteButton.setDialogFactory(new CastDialogFactory());
            if (mediaRouter.a(routeSelector, 1)) {
                mediaRouteButton.setVisibility(View.VISIBLE);
            } else {
                mediaRouteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * These three pass-throughs do nothing when mediaRouter is null. The constructor always sets
     * it, so that case can arise only if the field is changed elsewhere.
     */
    public void setMediaSession(MediaSession mediaSession) {
        if (mediaRouter != null) {
            mediaRouter.c(mediaSession);
        }
    }

    public void addRemoteControlClient(RemoteControlClient remoteControlClient) {
        if (mediaRouter != null) {
            mediaRouter.a(remoteControlClient);
        }
    }

    public void removeRemoteControlClient(RemoteControlClient remoteControlClient) {
        if (mediaRouter != null) {
            mediaRouter.b(remoteControlClient);
        }
    }

    /**
     * Pauses only when this device started the cast, so another sender's playback keeps running.
     * setSelectedDevice(null) then releases the channel, the client and the router route.
     */
    public void disconnect() {
        if (isPlaying() && !isSenderDifferent()) {
            pause();
        }
        setSelectedDevice(null);

    }

    /**
     * handleConnectionError(false) returns true only for a hard failure, which may also drop the
     * device, so the status request is sent only when a connected client and a remote player
     * exist.
     */
    public void requestStatusUpdate() {
        if (handleConnectionError(false)) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Failed to request status from RemoteMediaPlayer.");
            }
        } else {
            remoteMediaPlayer.d(apiClient);
        }
    }

    @Override
    public void b() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "onVolumeChanged");
        }
        double volume = getVolume();

        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Volume is: " + volume);
        }
        synchronized (volumeListeners) {
            for (VolumeListener volumeListener : volumeListeners) {
                volumeListener.onVolumeChanged(volume);
            }
        }
    }

    /**
     * Sets the device's volume to the new value.
     *
     * @param volume the volume to set on the Cast device
     */
    public void setVolume(double volume) {
        // Both connectivity failures are handled the same way: handleConnectionError(true) shows a
        // toast and, for a hard failure on the main thread, drops the device. The volume is then
        // left unchanged.
        try {
            checkConnectivity();
        } catch (CastConnectionException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to set the device volume.");
            }
            handleConnectionError(true);
            return;
        } catch (CastPlaybackException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to set the device volume.");
            }
            handleConnectionError(true);
            return;
        }
        try {
            // Any exception from the volume call is caught and goes through the same error
            // handling, so setVolume never throws to its caller.
            com.google.android.gms.cast.a_2.c.a(apiClient, volume);
        } catch (Exception e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Failed to set volume.");
            }
            handleConnectionError(true);
        }
    }

    /**
     * Returns 0 when not connected, so a caller cannot tell a muted device from a lost connection
     * by this value alone.
     */
    public double getVolume() {
        double volume = 0;
        try {
            checkConnectivity();
        } catch (CastConnectionException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to get volume from device.");
            }
            handleConnectionError(false);
            return volume;
        } catch (CastPlaybackException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to get volume from device.");
            }
            handleConnectionError(false);
            return volume;
        }

        volume = com.google.android.gms.cast.a_2.c.b(apiClient);

        return volume;
    }

    /**
     * Expects a connected client. If the client is not connected during a reconnection, the
     * attempt is ended quietly by setting INACTIVE; otherwise checkConnectivity throws to the
     * caller, which is a(Bundle).
     */
    private void launchApp()
            throws CastConnectionException, CastPlaybackException {
        if (mApp == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Cannot launch app as mApp is null.");
            }
            return;
        }

        if (!isConnected()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "isConnected() == false when trying to launchApp().");
            }
            if (reconnectionState == ReconnectionState.IN_PROGRESS) {
                reconnectionState = ReconnectionState.INACTIVE;
                return;
            }
            checkConnectivity();
        }

        // During a reconnection the session id saved on the application is rejoined with
        // CastRejoinCallback; otherwise a new app instance is launched with CastJoinCallback.
        if (reconnectionState == ReconnectionState.IN_PROGRESS) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Attempting to re-connect to previously interrupted session.");
            }
            String previousSessionId = mApp.getCastSessionId();
            com.google.android.gms.cast.a_2.c.b(apiClient,
                    APP_ID,
                    previousSessionId)
                    .a(new CastRejoinCallback(this));
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Attempting to launch new application.");
            }
            com.google.android.gms.cast.a_2.c.a(apiClient, APP_ID).a(
                    new CastJoinCallback(this));
        }
    }

    /**
     * Precondition: the receiver app has been launched or rejoined. On a reconnection it first
     * selects the saved route again, then attaches the media channel, saves the session id and
     * asks for the current status with CastStatusCallback.
     */
    final void onApplicationConnected(ApplicationMetadata applicationMetadata,
          String applicationStatus, String newSessionId, boolean wasLaunched) {
        if (mApp == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Returning out of onApplicationConnected as mApp is null.");
            }
            return;
        }
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Succesfully connected to application with sessionId: " + newSessionId +
                    ", ReconnectionStatus: " + reconnectionState);
        }
        if (reconnectionState == ReconnectionState.IN_PROGRESS) {
            // Looks for the stored route id among the router's routes by comparing it with r.a().
            // If nothing matches, reconnectionState stays IN_PROGRESS and no route is selected.
            List<android.support.v7.b.af> routes = mediaRouter.a();
            if (routes != null && mApp != null & mApp.getCastRouteId() != null){
                String selectedId = mApp.getCastRouteId();
                for (android.support.v7.b.af r : routes) {
                    if (selectedId.equals(r.a())) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            Log.d(TAG, "Found the correct route during reconnection attempt, routeId: " + selectedId);
                        }
                        // FINALIZE is set before the route is selected, so the state has already
                        // changed when the router handles the selection.
                        reconnectionState = ReconnectionState.FINALIZE;
                        mediaRouter.a(r);
                        break;
                    }
                }
            }
        }

        // The session id is saved only after attachMediaChannel returns without throwing. If it
        // throws, the old session id stays and handleConnectionError(true) shows the error.
        try {
            attachMediaChannel();
            sessionId = newSessionId;
            mApp.setCastSessionId(sessionId);

            // Request the current media status.
            remoteMediaPlayer.d(apiClient).a(new CastStatusCallback(this));
        } catch (CastPlaybackException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to attach media channel due to network issues: ", e);
            }
            handleConnectionError(true);
        } catch (CastConnectionException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to attach media channel due to network issues: ", e);
            }
            handleConnectionError(true);
        }
    }

    /**
     * While reconnecting, only APPLICATION_NOT_RUNNING ends the attempt and drops the device; any
     * other code leaves the device and the IN_PROGRESS state unchanged. Outside a reconnection,
     * each failure shows a toast, drops the device and resets the router route.
     */
    final void onApplicationConnectionFailed(int statusCode) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Failed to connect to application with errorCode: "
                    + statusCode);
        }
        if (reconnectionState == ReconnectionState.IN_PROGRESS) {
            if (statusCode == APPLICATION_NOT_RUNNING) {
                // The app is not running on the remote media player,
                // hence we disconnect.
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "The app is not running on the remote media" +
                            " player, hence we disconnect.");
                }
                reconnectionState = ReconnectionState.INACTIVE;
                setSelectedDevice(null);
            }
        } else {
            // For example, status 15 (TIMEOUT) shows cast_error_no_connection, 2004 shows
            // cast_error_no_application, and any other code shows cast_error_unknown.
            switch (statusCode) {
                case APPLICATION_NOT_FOUND:
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Failed to connect as application wasn't found");
                    }
                    Toast.makeText(context, context.getString(R.string.cast_error_no_application), Toast.LENGTH_LONG).show();
                    break;
                case TIMEOUT:
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Failed to connect as connection timed out");
                    }
                    Toast.makeText(context, context.getString(R.string.cast_error_no_connection), Toast.LENGTH_LONG).show();
                    break;
                default:
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Failed to connect due to errorCode: " + statusCode);
                    }
                    Toast.makeText(context, context.getString(R.string.cast_error_unknown), Toast.LENGTH_LONG).show();
                    break;
            }

            setSelectedDevice(null);
            if (mediaRouter != null) {
                mediaRouter.a(mediaRouter.b());
            }
        }
    }

    /**
     * Clearing the device (null) tears everything down and reports onDisconnected to the volume
     * listeners. A non-null device builds the API client, or reconnects the existing one, and the
     * connection result then arrives in a(Bundle) or a(result).
     */
    void setSelectedDevice(CastDevice device) {
        if (mApp == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Returning out of setSelectedDevice because mApp is null");
            }
            return;
        }
        selectedDevice = device;
        deviceId = (selectedDevice != null)
                ? selectedDevice.c()
                : null;

        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Setting the selected device: " + device);
        }

        if (selectedDevice == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Device set to null; disconnecting.");
            }

            // After a suspension the stored session and route ids are kept so a later rejoin can
            // find them; otherwise both are cleared.
            if (!suspended) {
                mApp.setCastSessionId(null);
                mApp.setCastRouteId(null);
            }
            suspended = false;
            deviceId = null;
            // The channel is detached while apiClient is still set, because detachMediaChannel
            // unregisters it through that client, which is cleared only further down.
            detachMediaChannel();
            playerState = PLAYER_STATE_IDLE;
            if (apiClient != null) {
                apiClient.b();
                if (mediaRouter != null) {
                    mediaRouter.a(mediaRouter.b());
                }
                apiClient = null;
            }
            notifyVolumeListeners();
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Attempting to connect to device: " + selectedDevice);
            }
            // Remember whether local playback was running before connecting.
            PlaybackController controller = PlaybackController.getInstance(mApp);
            // This branch only ever sets wasPlaying to true; d() is the place that resets it.
            if (controller.getPlaybackState() == PlayerState.PLAYING) {
                wasPlaying = true;
            }
            // The client is built once per device with this object as both connection listeners.
            // An existing client that is not connected is only asked to connect again.
            if (apiClient == null) {
                com.google.android.gms.cast.j castListener =
                        com.google.android.gms.cast.i.a(selectedDevice, this);

                apiClient = new com.google.android.gms.common.api.g(context)
                        .a(com.google.android.gms.cast.a_2.b, castListener.a())
                        .a((com.google.android.gms.common.api.h) this)
                        .a((com.google.android.gms.common.api.i) this)
                        .b();

                apiClient.a();
            } else if (!apiClient.c()) {
                apiClient.a();
            }
        }
    }


    /**
     * Checks that the API client is connected.
     *
     * @throws CastConnectionException if it is not connected and the connection was not suspended
     * @throws CastPlaybackException if it is not connected while the connection is suspended
     */
    private void checkConnectivity()
            throws CastConnectionException, CastPlaybackException {
        // When the client is not connected, suspended separates a temporary suspension
        // (CastPlaybackException) from a lost connection (CastConnectionException).
        if (!isConnected()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "checkConnectivity() failed.");
            }
            if (suspended) {
                throw new CastPlaybackException(this);
            } else {
                throw new CastConnectionException(this);
            }
        }
    }

    /**
     * Checks whether the remote media player is available.
     *
     * @throws CastSessionException if the remote media player is not set
     */
    private void checkRemoteMediaPlayer() throws CastSessionException {
        if (remoteMediaPlayer == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "mRemoteMediaPlayer == null, throwing CastException.");
            }
            throw new CastSessionException(this);
        }
    }

    /**
     * Null-safe: a missing client counts as not connected.
     */
    public boolean isConnected() {
        return apiClient != null && apiClient.c();
    }

    /**
     * A null remoteSenderId, which is the case before any status has arrived, counts as a
     * different sender. play() therefore reloads the queue position instead of resuming, and pause
     * and stop do nothing.
     */
    private boolean isSenderDifferent() {
        return remoteSenderId == null || !remoteSenderId.equals(UmanoApplication.getAndroidId());
    }

    /**
     * Compares the receiver's clip id with DataManager's current clip id, and a null remote id
     * counts as different.
     */
    private boolean isClipDifferent() {
        String currentClipId = DataManager.getInstance(mApp).getCurrentClipId();
        return remoteClipId == null || !remoteClipId.equals(currentClipId);
    }

    /**
     * Throws if the client is not connected. The remote player is created at most once and gets
     * this object as both of its listeners. A failure while registering the channel is handled
     * here rather than thrown.
     */
    private void attachMediaChannel() throws CastConnectionException, CastPlaybackException {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Attemping to attach Media Channel.");
        }
        checkConnectivity();

        if (remoteMediaPlayer == null) {
            remoteMediaPlayer = new com.google.android.gms.cast.w();
            remoteMediaPlayer.a((com.google.android.gms.cast.ag) this);
            remoteMediaPlayer.a((com.google.android.gms.cast.af) this);
        }

        try {
            com.google.android.gms.cast.a_2.c.a(apiClient,
                    remoteMediaPlayer.e(),
                    remoteMediaPlayer);
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup media channel due to exception: " + e);
            handleConnectionError(true);
        }
    }

    /**
     * Used after a suspension. Unlike attachMediaChannel it does no connectivity check, and it
     * asks for status with CastReconnectCallback only when the client reports connected. Only
     * IOException and IllegalStateException are caught.
     */
    private void reattachMediaChannel() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Attempting to re-attach to Media Channel.");
        }
        if (remoteMediaPlayer == null) {
            remoteMediaPlayer = new com.google.android.gms.cast.w();
            remoteMediaPlayer.a((com.google.android.gms.cast.ag) this);
            remoteMediaPlayer.a((com.google.android.gms.cast.af) this);
        }

        if (apiClient != null) {
            try {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Registering MediaChannel namespace");
                }
                com.google.android.gms.cast.a_2.c.a(apiClient,
                        remoteMediaPlayer.e(),
                        remoteMediaPlayer);

                if (apiClient.c()) {
                    remoteMediaPlayer.d(apiClient).a(new CastReconnectCallback(this));
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to reattach to media channel", e);
                handleConnectionError(true);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to reattach to media channel", e);
                handleConnectionError(true);
            }
        }
    }
    /**
     * Detaches from the media channel. This sets the remote media player to null.
     */
    private void detachMediaChannel() {
        Log.d(TAG, "Trying to detach Media Channel");
        // remoteMediaPlayer always ends up null. In the failure path it is set to null before
        // handleConnectionError, so the nested setSelectedDevice(null) finds nothing to detach and
        // does not run again.
        if (remoteMediaPlayer != null) {
            if (com.google.android.gms.cast.a_2.c != null) {
                try {
                    com.google.android.gms.cast.a_2.c.b(apiClient,
                            remoteMediaPlayer.e());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to detach media channel, due to exception: " + e);
                    remoteMediaPlayer = null;
                    handleConnectionError(true);
                }
            }
            remoteMediaPlayer = null;
        }
    }

    /**
     * Returns true for a hard error, meaning a lost connection that is not a suspension, or no
     * remote player. For example, when suspended with a player present and showError true, the
     * suspension toast is shown once and false is returned, so the command still goes ahead.
     */
    boolean handleConnectionError(boolean showError) {
        boolean isError = false;
        try {
            checkConnectivity();
        } catch (CastConnectionException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to pause clip. e: " + e);
            }
            isError = true;
        } catch (CastPlaybackException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Transient connection error. Failed to pause clip. e: " + e);
            }
            if (showError) {
                showConnectionError();
            }
        }
        try {
            checkRemoteMediaPlayer();
        } catch (CastSessionException e) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to play clip. e: " + e);
            }
            isError = true;
        }
        if (isError) {
            if (showError) {
                showConnectionError();
            }
            // The device is dropped only on the main thread; on other threads the error is
            // reported to the caller but the state stays as it is.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                setSelectedDevice(null);
            }
        }
        return isError;
    }

    /**
     * When mApp is null, this calls stop() and returns. For a missing clip it returns without
     * doing anything. The metadata built here carries the sender and clip ids that d() later reads
     * back.
     */
    public void loadQueuePosition(int pos, boolean isPlaying) {
        if (mApp == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "mApp is null in CastManager. Cannot load media.");
            }
            stop();
            return;
        }

        Clip clip = DataManager.getInstance(mApp).getClipAt(PlaylistType.QUEUE.toString(), pos);

        if (clip == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Can't find clip in queue at pos: " + pos);
            }
            return;
        }

        // The sender_device_id and clip_id keys must match the keys d() reads; otherwise every
        // status would look like it came from another sender.
        com.google.android.gms.cast.t mediaMetadata = new com.google.android.gms.cast.t();
        mediaMetadata.a(new WebImage(Uri.parse(clip.getImageUrl(mApp, true))));
        mediaMetadata.a("com.google.android.gms.cast.metadata.TITLE", clip.getTitle());
        String subtitle = clip.getSourceChannelName();
        // Example: channel "News" with a narrator named "Ann" gives the subtitle "News - Narrated
        // by Ann"; without a narrator the subtitle is only "News".
        if (clip.getRecordedBy() != null) {
            subtitle = clip.getSourceChannelName() + " - Narrated by " + clip.getRecordedBy().getName();
        }
        mediaMetadata.a("com.google.android.gms.cast.metadata.SUBTITLE", subtitle);
        mediaMetadata.a("sender_device_id", UmanoApplication.getAndroidId());
        mediaMetadata.a("clip_id", clip.getId());

        // The current playback speed decides which download URL is loaded, and the result is also
        // stored in queueId.
        queueId = mApp.getPlaybackSpeed();
        com.google.android.gms.cast.r mediaInfo = new com.google.android.gms.cast.s(clip.getDownloadUrl(queueId))
                .a("audio/mp3")
                .a(STREAM_TYPE_BUFFERED)
                .a(mediaMetadata)
                .a();

        // The connection is checked only after the media info is built; on a hard error nothing is
        // loaded and a toast has been shown.
        if (!handleConnectionError(true)) {
            try {
                // Playback starts at the clip's saved progress unless the controller is advancing,
                // in which case it starts at 0.
                long playPos = 0;
                if (!PlaybackController.getInstance(mApp).isAdvancing()) {
                    playPos = clip.getLastProgress();
                }
                remoteMediaPlayer.a(apiClient,
                        mediaInfo, isPlaying, playPos, null)
                        .a(new CastLoadCallback(this, mediaInfo));
                // Reports buffering right away, and the next status update in d() replaces it.
                setStateBuffering();
            } catch (IllegalStateException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e(TAG, "Failed to play(queuePos) media. e: " + e);
                }
                handleConnectionError(true);
            }
        }
    }


    /**
     * When another sender owns the cast (or no status has arrived yet), the current queue position
     * is loaded again with autoplay. Otherwise the receiver is told to resume.
     */
    public void play() {
        if (!handleConnectionError(true)) {
            if (isSenderDifferent()) {
                // Another sender is casting; reload the current queue position.
                loadQueuePosition(mApp.getCurrentQueuePosition(), true);
            } else {
                try {
                    remoteMediaPlayer.c(apiClient).a(new CastPlayCallback(this));
                    setStateBuffering();
                } catch (IllegalStateException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e(TAG, "Failed to play media. e: " + e);
                    }
                    handleConnectionError(true);
                }
            }
        }
    }

    public void pause() {
        if (!handleConnectionError(true)) {
            // If this isn't the same sender don't let them pause the current cast.
            if (!isSenderDifferent()) {
                try {
                    remoteMediaPlayer.a(apiClient).a(new CastPauseCallback(this));
                } catch (IllegalStateException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e(TAG, "Failed to pause media. e: " + e);
                    }
                    handleConnectionError(true);
                }
            }
        }
    }

    /**
     * Like pause, this does nothing when another sender owns the cast. The error check still runs
     * first and may show a toast.
     */
    public void stop() {
        if (!handleConnectionError(true)) {
            // If this isn't the same sender don't let them stop the current cast.
            if (!isSenderDifferent()) {
                try {
                    remoteMediaPlayer.b(apiClient).a(new CastStopCallback(this));
                } catch (IllegalStateException e) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e(TAG, "Failed to pause media. e: " + e);
                    }
                    handleConnectionError(true);
                }
            }
        }
    }

    /**
     * When another sender owns the cast, the target position is first saved as the clip's progress
     * so that the reload starts from it, and the seek is then sent as well.
     */
    public void seek(long pos) {
        if (!handleConnectionError(true)) {
            // Reload the different queue before skipping / seeking.
            if (isSenderDifferent()) {
                setClipPosition(pos);
                loadQueuePosition(mApp.getCurrentQueuePosition(), true);
            }
            try {
                remoteMediaPlayer.a(apiClient, pos, 0).a(new CastSeekCallback(this));
            } catch (IllegalStateException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e(TAG, "Failed to seek clip.");
                }
                handleConnectionError(true);
            }
        }
    }

    /**
     * The speed argument is only checked for null. loadQueuePosition reads the speed from mApp, so
     * the application must already hold the new speed.
     */
    public void setPlaybackSpeed(PlaybackSpeed speed) {
        if (mApp != null && speed != null) {
            pause();
            // Update the current clip position to reload from the correct position.
            long pos = getPosition() - 3000;
            setClipPosition(Math.max(pos, 0));
            loadQueuePosition(mApp.getCurrentQueuePosition(), true);
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "Failed to update playback speed. mApp == " + mApp + " or speed == " + speed + " is null.");
            }
        }
    }

    /**
     * Does nothing when there is no current clip.
     */
    private void setClipPosition(long position) {
        Clip clip = DataManager.getInstance(mApp).getCurrentClip();
        if (clip != null) {
            clip.setLastProgress(position);
        }
    }

    /**
     * Returns false when not connected, and the handleConnectionError(false) call may drop the
     * device as a side effect.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            checkConnectivity();
        } catch (CastConnectionException e) {
            handleConnectionError(false);
            return isPlaying;
        } catch (CastPlaybackException e) {
            handleConnectionError(false);
            return isPlaying;
        }
        if (playerState == PLAYER_STATE_PLAYING) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Same rules as isPlaying, but checks for the PAUSED state.
     */
    public boolean isPaused() {
        boolean isPaused = false;
        try {
            checkConnectivity();
        } catch (CastConnectionException e) {
            handleConnectionError(false);
            return isPaused;
        } catch (CastPlaybackException e) {
            handleConnectionError(false);
            return isPaused;
        }
        if (playerState == PLAYER_STATE_PAUSED) {
            isPaused = true;
        }
        return isPaused;
    }

    /**
     * Based only on idleReason, so FINISHED and NONE do not count as idle here.
     */
    public boolean isIdle() {
        return idleReason == IDLE_REASON_ERROR
                || idleReason == IDLE_REASON_CANCELED
                || idleReason == IDLE_REASON_INTERRUPTED;
    }


    /**
     * Checks only that the remote player exists, not the connection, and returns 0 when it is
     * missing.
     */
    public long getPosition() {
        try {
            checkRemoteMediaPlayer();
        } catch (CastSessionException e) {
            if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "RemoteMediaPlayer is not available to get progress."); }
            handleConnectionError(false);
            return 0;
        }

        return (int) remoteMediaPlayer.a();
    }

    /**
     * Uses the receiver's duration only while playing or paused; otherwise it falls back to the
     * local current clip's duration, or 0 when there is no clip.
     */
    public long getDuration() {
        long duration = 0;
        try {
            checkRemoteMediaPlayer();
        } catch (CastSessionException e) {
            if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "RemoteMediaPlayer is not available to get duration."); }
            handleConnectionError(false);
            return duration;
        }

        if (isPaused() || isPlaying()) {
            duration = (int) remoteMediaPlayer.b();
        } else {
            Clip clip = DataManager.getInstance(mApp).getCurrentClip();
            if (clip != null) {
                duration = clip.getDurationMillis();
            }
        }
        return duration;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * The message depends on suspended: a suspension gets its own text, and any other failure gets
     * the no-connection text.
     */
    private void showConnectionError() {
        String message = context.getString((suspended) ?
                R.string.cast_error_connection_suspended :
                R.string.cast_error_no_connection);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    final void setStateIdle() {
        updatePlayerState(PLAYER_STATE_IDLE);
    }

    private void setStateBuffering() {
        updatePlayerState(PLAYER_STATE_BUFFERING);
    }

    /**
     * Stores the state and reports it to each status listener through onProgress under the list
     * lock.
     */
    private void updatePlayerState(int state) {
        playerState = state;
        synchronized (statusListeners) {
            for (PlayerControls statusListener : statusListeners) {
                statusListener.onProgress(state);
            }
        }
    }

    @Override
    public void a(int statusCode) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "onApplicationDisconnected with statusCode: " + statusCode);
        }
        if (mediaRouter != null) {
            mediaRouter.a(mediaRouter.b());
        }
        setSelectedDevice(null);
    }

    @Override
    public void a() {
        if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "onApplicationStatusChanged()"); }
        if (apiClient != null) {
            try {
                String status = com.google.android.gms.cast.a_2.c.c(apiClient);

                if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Application Status: " + status); }
            } catch (IllegalStateException e) {
                if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "Failed to get Cast Application Status. " + e); }
            }
        }
    }

    @Override
    public void a(com.google.android.gms.common.a_2 result) {
        if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Failed to connect to device. Error code: " + result.c());}
        setSelectedDevice(null);
        if (mediaRouter != null) {
            mediaRouter.a(mediaRouter.b());
        }
    }

    @Override
    public void c() {
    }

    @Override
    public void d() {
        if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "RemoteMediaPlayer.onStatusUpdated()"); }
        // Without a client or a player there is nothing to read; handleConnectionError(false) may
        // drop the device without showing a toast.
        if (apiClient == null || remoteMediaPlayer == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "One of mApiClient: " + apiClient + " or mRemoteMediaPlayer: " + remoteMediaPlayer + " is null, cannot update status.");
            }
            handleConnectionError(false);
            return;
        }

        if (remoteMediaPlayer.c() == null || remoteMediaPlayer.d() == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(TAG, "There is no MediaStatus, mRemoteMediaPlayer.getMediaStatus() == null OR MediaInfo, mRemoteMediaPlayer.getMediaInfo() == null");
            }
            handleConnectionError(false);
            return;
        }

        // These ids decide below whether this device owns the cast and whether the receiver is
        // playing the local clip.
        com.google.android.gms.cast.t mediaMetadata = remoteMediaPlayer.d().a();
        remoteSenderId = mediaMetadata.a("sender_device_id");
        remoteClipId = mediaMetadata.a("clip_id");
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "Expected Sender Device ID: " + UmanoApplication.getAndroidId() +
                    ", Sender Device ID on Cast Device: " + remoteSenderId);
        }

        // Save if this was buffering before we update our state.
        boolean wasBuffering = (playerState == PLAYER_STATE_BUFFERING);
        // playerState is overwritten from the receiver here, so the local BUFFERING value has to
        // be saved in wasBuffering first.
        com.google.android.gms.cast.v mediaStatus = remoteMediaPlayer.c();
        playerState = mediaStatus.b();
        idleReason = mediaStatus.c();

        long currentPlayPos = mediaStatus.f();
        long duration = mediaStatus.e().b();
        if (AppEnvironment.isDevModeEnabled()) {
            switch (idleReason) {
                case IDLE_REASON_NONE:
                    Log.d(TAG, "IDLE_REASON_NONE");
                    break;
                case IDLE_REASON_FINISHED:
                    Log.d(TAG, "IDLE_REASON_FINISHED");
                    break;
                case IDLE_REASON_CANCELED:
                    Log.d(TAG, "IDLE_REASON_CANCELED");
                    break;
                case IDLE_REASON_INTERRUPTED:
                    Log.d(TAG, "IDLE_REASON_INTERRUPTED");
                    break;
                case IDLE_REASON_ERROR:
                    Log.d(TAG, "IDLE_REASON_ERROR");
                    break;
            }

            switch (playerState) {
                case PLAYER_STATE_UNKNOWN:
                    Log.d(TAG, "PLAYER_STATE_UNKNOWN");
                    break;
                case PLAYER_STATE_IDLE:
                    Log.d(TAG, "PLAYER_STATE_IDLE");
                    break;
                case PLAYER_STATE_PLAYING:
                    Log.d(TAG, "PLAYER_STATE_PLAYING");
                    break;
                case PLAYER_STATE_PAUSED:
                    Log.d(TAG, "PLAYER_STATE_PAUSED");
                    break;
                case PLAYER_STATE_BUFFERING:
                    Log.d(TAG, "PLAYER_STATE_BUFFERING");
                    break;
            }
        }

        // The clip finished; notify the status listeners.
        if (idleReason == IDLE_REASON_FINISHED && !isSenderDifferent()) {
            if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "IDLE_REASON_FINISHED - Clip has finished playback."); }
            synchronized (statusListeners) {
                for (PlayerControls statusListener : statusListeners) {
                    statusListener.onCompleted();
                }
            }
        } else {
            // This overrides the receiver's state so that this device shows another sender's
            // playback as paused.
            if (isSenderDifferent()) {
                // Another sender is casting; treat playback as paused here.
                MixpanelTracker.getInstance(context).track("cast.multiplesenders");
                idleReason = IDLE_REASON_INTERRUPTED;
                playerState = PLAYER_STATE_PAUSED;
            }

            // Start the playback service if the receiver is playing and the service isn't running.
            if (playerState == PLAYER_STATE_PLAYING &&
                    !CastPlaybackService.running && !isSenderDifferent()) {
                // The service is started only when the receiver is playing this sender's cast and
                // CastPlaybackService is not already running.
                Intent startServiceIntent = new Intent(mApp.getApplicationContext(), CastPlaybackService.class);
                startServiceIntent.setAction("com.sothree.umano.playbackservice.START");
                mApp.getApplicationContext().startService(startServiceIntent);
            }

            // If the receiver plays a different clip from this sender, add it to the queue
            // when it is available locally.
            if (isClipDifferent() && playerState == PLAYER_STATE_PLAYING &&
                    !wasPlaying && !isSenderDifferent()) {
                // Runs only when this sender was not playing locally before connecting, which
                // prevents a clip that was playing here from being replaced by the receiver's
                // clip.
                if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Receiver clip ID is different. Trying to add clip to queue if it's available locally."); }
                PlaybackController controller = PlaybackController.getInstance(mApp);
                DataManager dataManager = DataManager.getInstance(mApp);

                Clip localClip = dataManager.getClip(remoteClipId);
                if (localClip != null) {
                    if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Found clip locally. Adding to queue for playback"); }
                    // Returns without notifying the status listeners, because adding the clip and
                    // playing it from the receiver's position goes through the controller instead.
                    controller.addClipAndPlayAt(dataManager.getClip(remoteClipId), (int) currentPlayPos);
                    return;
                } else {
                    if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Could not find clip locally, leaving app in paused state."); }

                    // The clip is not available locally, so treat playback as paused.
                    idleReason = IDLE_REASON_INTERRUPTED;
                    playerState = PLAYER_STATE_PAUSED;
                }

            // Don't reset this flag until we're sure that it was the same clip playing again.
            } else if (wasPlaying && !isClipDifferent()) {
                // wasPlaying is cleared only once the receiver confirms the same clip, so any
                // different clip reported before that is ignored.
                wasPlaying = false;
            }

            // Keep reporting buffering when the receiver goes idle right after buffering.
            if (wasBuffering && playerState == PLAYER_STATE_IDLE) {
                // A receiver that goes idle right after a load is still shown as buffering, so
                // listeners do not see a short idle flicker.
                playerState = PLAYER_STATE_BUFFERING;
            }

            synchronized (statusListeners) {
                for (PlayerControls statusListener : statusListeners) {
                    statusListener.onProgress(playerState);

                    // Buffer progress is skipped for interrupted, errored or canceled playback, so
                    // listeners keep their last position in those cases.
                    if (idleReason != IDLE_REASON_INTERRUPTED &&
                            idleReason != IDLE_REASON_ERROR &&
                            idleReason != IDLE_REASON_CANCELED) {
                        statusListener.onBufferProgress((int) currentPlayPos, (int) duration);
                    }
                }
            }
        }
    }

    @Override
    public void a(Bundle connectionHint) {
        if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Succesfully connected to device."); }

        if (suspended) {
            if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "Connection was suspended, trying to reconnect."); }
            suspended = false;
            reattachMediaChannel();
        } else if (!isConnected()) {
            if (AppEnvironment.isDevModeEnabled()) { Log.d(TAG, "onConnected() called, however mApiClient is not actually connected"); }
            if (reconnectionState == ReconnectionState.IN_PROGRESS) {
                reconnectionState = ReconnectionState.INACTIVE;
            }
        } else {
            try {
                // This call and launchApp can throw. Each failure goes through
                // handleConnectionError(false), which shows no toast but may drop the device.
                com.google.android.gms.cast.a_2.c.a(apiClient);

                launchApp();
            } catch (IOException e) {
                if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "Failed to launch app due to exception: " + e); }
                handleConnectionError(false);
            } catch (CastPlaybackException e) {
                if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "Failed to launch app due to exception: " + e); }
                handleConnectionError(false);
            } catch (CastConnectionException e) {
                if (AppEnvironment.isDevModeEnabled()) { Log.e(TAG, "Failed to launch app due to exception: " + e); }
                handleConnectionError(false);
            }
        }
    }

    @Override
    public void b(int cause) {
        suspended = true;
        MixpanelTracker.getInstance(context).track("cast.suspended");
        Log.d(TAG, "Connection suspended.");
    }

}
