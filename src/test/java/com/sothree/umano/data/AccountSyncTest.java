/*
 * Checks the account state after two sign-ins in a row. Only the account signed in last remains of
 * the app's type, holding the user's Mongo id as user_id. Exactly one sync of the playlist
 * authority was requested, with forced-sync extras, and automatic sync is left off for that
 * authority.
 */
package com.sothree.umano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;

import com.sothree.umano.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(Host.Runner.class)
public class AccountSyncTest {
    /**
     * The content authority whose sync requests and automatic-sync flag are checked.
     */
    private static final String MY_PLAYLIST = "com.sothree.umano.data.myplaylist";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void theSignedInPersonHasTheOnlySyncAccountAndAForcedPlaylistSync() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // A first sign-in precedes the second, so the single remaining account shows the earlier
        // one was replaced.
        Host.signedIn("bob@example.com");
        User ann = Host.signedIn("ann@example.com");

        Account[] all = accounts.getAccountsByType("com.sothree.umano");
        assertEquals(1, all.length);
        assertEquals("ann@example.com", all[0].name);
        assertEquals(ann.getMongoId(), accounts.getUserData(all[0], "user_id"));
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(all[0], MY_PLAYLIST);
        // ShadowContentResolver records requestSync calls per account and authority, including
        // their extras.
        assertEquals(1, sync.syncRequests);
        assertEquals("com.sothree.umano.data.myplaylist.force_sync",
                sync.syncExtras.getString("SyncAdapterMyPlaylist.sync_type"));
        assertFalse(ContentResolver.getSyncAutomatically(all[0], MY_PLAYLIST));
    }
}
