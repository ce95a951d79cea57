/*
 * Media-router callback that keeps CastPlaybackManager in step with route changes. d selects the
 * device built from the route's m(), and e clears it. a and b recount the router's routes and push
 * the result into reconnecting and to the connection listeners; only a also tracks an analytics
 * event when a device is available.
 */
package com.sothree.umano.audio;

import android.support.v7.b.af;
import android.support.v7.b.r;
import android.support.v7.b.t;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.MixpanelTracker;

import java.util.List;

class CastRouteCallback extends t {

    final CastPlaybackManager playback;

    CastRouteCallback(CastPlaybackManager playback) {
        this.playback = playback;
    }

    @Override
    public void d(r router, af route) {
        // A null route leaves the selected device unchanged.
        if (route != null) {
            playback.setSelectedDevice(CastDevice.b(route.m()));
        }
    }

    @Override
    public void e(r router, af route) {
        // Clears the selection whatever route is passed, even null.
        playback.setSelectedDevice(null);
    }

    @Override
    public void a(r router, af route) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("CastPlaybackManager", "onRouteAdded");
        }
        final List<af> routes = router.a();
        // Assumed available until the route list shows otherwise.
        boolean connected = true;
        // A single default route means no cast device is available
        if (routes == null || routes.isEmpty() || (routes.size() == 1 && routes.get(0).g())) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "No routes available.");
            }
            connected = false;
        }

        // Availability also drives reconnecting: two routes give true, while a single route whose
        // g() is true gives false.
        playback.reconnecting = connected;
        playback.notifyConnectionListeners(connected);
        if (connected) {
            // Tracked only when a route is added, never on removal.
            MixpanelTracker.getInstance(playback.context).track("cast.deviceavailable");
        }
    }

    @Override
    public void b(r router, af route) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("CastPlaybackManager", "onRouteRemoved");
        }
        boolean connected = true;
        final List<af> routes = router.a();
        // Same test as in a: a null or empty list is unavailable, and one route whose g() is false
        // still counts as available.
        if (routes == null || routes.isEmpty() || (routes.size() == 1 && routes.get(0).g())) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "No routes available.");
            }
            connected = false;
        }
        playback.reconnecting = connected;
        playback.notifyConnectionListeners(connected);
    }
}
