package com.sothree.umano.data;

import android.accounts.Account;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.sothree.umano.Host;
import com.sothree.umano.data.authenticator.GenericAccountsService;

import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays the sync manager's part for the tests: runs a sync the app requested for the user's
 * account through the app's own sync service, with the extras of the request, as the host would.
 */
public final class SyncHost {
    public static final String CLIPS = "com.sothree.umano.data.clips";
    public static final String MY_PLAYLIST = "com.sothree.umano.data.myplaylist";

    private SyncHost() {
    }

    /** Whether the app requested a sync of this authority for the user that the host has not run yet. */
    public static boolean requested(User user, String authority) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account(user), authority);
        return status != null && status.syncRequests > 0;
    }

    /** Whether the clips sync the app last requested for the user, still pending, is of this playlist. */
    public static boolean requested(User user, String authority, String playlistId) {
        return requested(user, authority) && ShadowContentResolver.getStatus(account(user), authority).syncExtras
                .getString("SyncAdapterClips.sync_playlist_config", "").contains("\"" + playlistId + "\"");
    }

    /**
     * Runs the sync the app requested last of this authority for the user, and waits for its end;
     * then no sync is active or pending, as the host reports it.
     */
    public static void run(User user, String authority) throws Exception {
        Account account = account(user);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncRequests == 0) {
            throw new AssertionError("the app requested no sync of " + authority);
        }
        Class<? extends Service> serviceClass = CLIPS.equals(authority) ? SyncServiceClips.class : SyncServiceMyPlaylist.class;
        Service service = Robolectric.buildService(serviceClass).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        // the sync manager calls in from the system's process
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, authority, account, new Bundle(status.syncExtras));
        ShadowBinder.reset();
        Host.waitFor(() -> finished.getCount() == 0);
        status.syncRequests = 0;
        Host.idle();
    }

    private static Account account(User user) {
        return GenericAccountsService.getAccount(user.getEmailOrAnonymous());
    }
}
