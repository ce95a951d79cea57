// Stand-in for Google Play services Cast (cast device, not rebuilt): Cast, with Cast.API and
// Cast.CastApi. The device keeps the receiver application it runs (id, session, status) and its
// volume; the listener of the connection hears of changes on the main thread. A call on a client
// that is not connected throws IllegalStateException.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class a_2 {

    /** API */
    public static final Object b = new Object();
    /** CastApi */
    public static final CastApi c = new CastApi();

    static final int APPLICATION_NOT_RUNNING = 2005;

    /** What a device holds: the running receiver application and the volume. */
    static final class Receiver {
        String applicationId;
        String sessionId;
        String status;
        double volume = 1.0;
    }

    private static final Map<String, Receiver> receivers = new HashMap<String, Receiver>();

    public static final class CastApi {
        /** The media channels each connection has attached, by namespace. */
        private final Map<e, Map<String, w>> channels = new WeakHashMap<e, Map<String, w>>();

        CastApi() {
        }

        /** requestStatus */
        public void a(e client) throws IOException {
            final k listener = options(client).listener;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a();
                    listener.b();
                }
            });
        }

        /** setVolume */
        public void a(e client, double volume) throws IOException {
            receiver(client).volume = Math.max(0.0, Math.min(1.0, volume));
            final k listener = options(client).listener;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.b();
                }
            });
        }

        /** getVolume */
        public double b(e client) {
            return receiver(client).volume;
        }

        /** getApplicationStatus */
        public String c(e client) {
            return receiver(client).status;
        }

        /** launchApplication: joins the application if it runs already, else starts it. */
        public PendingResult<c> a(e client, String applicationId) {
            Receiver receiver = receiver(client);
            boolean launched = !applicationId.equals(receiver.applicationId);
            if (launched) {
                receiver.applicationId = applicationId;
                receiver.sessionId = UUID.randomUUID().toString();
                receiver.status = null;
                final k listener = options(client).listener;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.a();
                    }
                });
            }
            return new PendingResult<c>(new c(new Status(0), new ApplicationMetadata(applicationId),
                    receiver.status, receiver.sessionId, launched));
        }

        /** joinApplication: fails unless that application runs that session. */
        public PendingResult<c> b(e client, String applicationId, String sessionId) {
            Receiver receiver = receiver(client);
            if (!applicationId.equals(receiver.applicationId)
                    || (sessionId != null && !sessionId.equals(receiver.sessionId))) {
                return new PendingResult<c>(new c(new Status(APPLICATION_NOT_RUNNING), null, null, null, false));
            }
            return new PendingResult<c>(new c(new Status(0), new ApplicationMetadata(applicationId),
                    receiver.status, receiver.sessionId, false));
        }

        /** setMessageReceivedCallbacks: attaches the media channel to the connection. */
        public void a(e client, String namespace, w player) throws IOException {
            options(client);
            Map<String, w> attached = channels.get(client);
            if (attached == null) {
                attached = new HashMap<String, w>();
                channels.put(client, attached);
            }
            attached.put(namespace, player);
        }

        /** removeMessageReceivedCallbacks */
        public void b(e client, String namespace) throws IOException {
            options(client);
            Map<String, w> attached = channels.get(client);
            if (attached != null) {
                attached.remove(namespace);
            }
        }

        boolean isAttached(e client, w player) {
            Map<String, w> attached = channels.get(client);
            return attached != null && attached.get(player.e()) == player;
        }
    }

    /** The options of a connected client; throws when it is not connected. */
    static i options(e client) {
        if (client == null || !client.c()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (i) client.options();
    }

    static Receiver receiver(e client) {
        String deviceId = options(client).device.c();
        Receiver receiver = receivers.get(deviceId);
        if (receiver == null) {
            receiver = new Receiver();
            receivers.put(deviceId, receiver);
        }
        return receiver;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
