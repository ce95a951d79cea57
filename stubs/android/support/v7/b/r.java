// Stand-in for mediarouter-v7 (cast device, not rebuilt): MediaRouter. It knows two routes: the
// phone's own speaker (the default route) and one cast device (as Play services would publish it),
// which a callback that scans for a matching selector discovers. Selecting a route reports it to
// the callbacks whose selector it matches, on the main thread.
package android.support.v7.b;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class r {

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static final int FLAG_ACTIVE_SCAN = 1;

    private static r instance;

    private final af defaultRoute;
    private final af castRoute;
    private final List<af> routes = new ArrayList<af>();
    private final List<o> selectors = new ArrayList<o>();
    private final List<t> callbacks = new ArrayList<t>();
    private af selectedRoute;

    private r() {
        defaultRoute = new af("DEFAULT_ROUTE", "Phone", true, CATEGORY_LIVE_AUDIO, null);
        Bundle device = new Bundle();
        device.putString(CastDevice.EXTRA_DEVICE_ID, "cast-1");
        device.putString(CastDevice.EXTRA_DEVICE_NAME, "Cast device");
        castRoute = new af("cast-1", "Cast device", false, com.google.android.gms.cast.q.CATEGORY_CAST, device);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /** getInstance */
    public static r a(Context context) {
        if (instance == null) {
            instance = new r();
        }
        return instance;
    }

    /** getRoutes */
    public List<af> a() {
        return Collections.unmodifiableList(new ArrayList<af>(routes));
    }

    /** getDefaultRoute */
    public af b() {
        return defaultRoute;
    }

    public af getSelectedRoute() {
        return selectedRoute;
    }

    /** selectRoute */
    public void a(final af route) {
        if (route == selectedRoute) {
            return;
        }
        final af previous = selectedRoute;
        selectedRoute = route;
        post(new Runnable() {
            @Override
            public void run() {
                for (int n = 0; n < callbacks.size(); n++) {
                    if (previous.a(selectors.get(n))) {
                        callbacks.get(n).e(r.this, previous);
                    }
                }
                for (int n = 0; n < callbacks.size(); n++) {
                    if (route.a(selectors.get(n))) {
                        callbacks.get(n).d(r.this, route);
                    }
                }
            }
        });
    }

    /** addCallback; with an active scan the cast device is discovered for a selector it matches. */
    public void a(o selector, final t callback, int flags) {
        selectors.add(selector);
        callbacks.add(callback);
        if ((flags & FLAG_ACTIVE_SCAN) != 0 && castRoute.a(selector)) {
            if (!routes.contains(castRoute)) {
                routes.add(castRoute);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.a(r.this, castRoute);
                }
            });
        }
    }

    /** isRouteAvailable: a route other than the default one matches. */
    public boolean a(o selector, int flags) {
        for (af route : routes) {
            if (!route.g() && route.a(selector)) {
                return true;
            }
        }
        return false;
    }

    /** setMediaSession: the stand-in routes take no volume keys, so it keeps none. */
    public void c(Object mediaSession) {
    }

    /** addRemoteControlClient: kept by nobody here, as above. */
    public void a(Object remoteControlClient) {
    }

    /** removeRemoteControlClient */
    public void b(Object remoteControlClient) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
