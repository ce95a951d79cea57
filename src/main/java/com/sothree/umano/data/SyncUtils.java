/*
 * Sets up and drives Android sync-adapter work for the user's account. syncAccount creates the
 * per-user account, prunes other accounts of the same type, turns off automatic and periodic sync
 * for the playlist authority, and triggers one forced sync the first time or after removeAccount
 * has cleared the setup flag. The request methods queue manual, expedited syncs on the clips or
 * playlist authorities, passing their options in the extras bundle.
 */
package com.sothree.umano.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.authenticator.GenericAccountsService;
import com.sothree.umano.util.EditorCompat;

public class SyncUtils {
    private static final String TAG = "SyncUtils";

    private static final String PREF_SETUP_COMPLETE = "account_sync_setup_complete";

    /**
     * Does nothing for a null user; a SecurityException from the account manager is rethrown with
     * the account type added to its message.
     */
    public static void syncAccount(Context context, User user) {
        if (user == null) {
            Log.d(TAG, "Create Sync Account exiting because user is null");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before any account work, so a flag cleared by removeAccount still forces a sync
        // even when the account already exists.
        boolean setupComplete = prefs.getBoolean(PREF_SETUP_COMPLETE, false);

        // Create account, if it's missing. (Either first run, or user has deleted account.)
        Account account = GenericAccountsService.getAccount(user.getEmailOrAnonymous());
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        boolean newAccountAdded;

        try {
            if (accountManager.addAccountExplicitly(account, null, null)) {
                // Remember which user this account belongs to
                accountManager.setUserData(account, "user_id", user.getMongoId());
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Successfully added account: " + account);

                // Removal requests are not awaited, since no callback is passed.
                for(Account existing : accountManager.getAccountsByType("com.sothree.umano")) {
                    // remove every other account of this type
                    if (!user.getEmailOrAnonymous().equals(existing.name))
                        accountManager.removeAccount(existing, null, null);
                }

                newAccountAdded = true;
            } else {
                // The account exists or some other error occurred.
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Account was not added.");
                newAccountAdded = false;
            }

            // Runs for new and existing accounts alike, so automatic and periodic playlist syncing
            // stay off. Android matches a periodic sync by its extras, so this bundle has to match
            // the one the periodic sync was registered with.
            ContentResolver.setSyncAutomatically(account, "com.sothree.umano.data.myplaylist", false);
            Bundle bundle = new Bundle();
            bundle.putString("SyncAdapterMyPlaylist.sync_type", "com.sothree.umano.data.myplaylist.periodic_sync");
            ContentResolver.removePeriodicSync(account, "com.sothree.umano.data.myplaylist", bundle);
        } catch (SecurityException e) {
            throw new SecurityException(e.toString() + " - Failed to add account with type: " + ((account == null) ? "" : account.type + ", to the system."));
        }

        // A forced sync runs for a freshly added account or when setup was never finished, and the
        // flag is then set so later calls skip it.
        if (newAccountAdded || !setupComplete) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "Sync account setupComplete: " + setupComplete);
            requestSyncOfType(user, "com.sothree.umano.data.myplaylist.force_sync");
            EditorCompat.applyPreferences(prefs.edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true));
        }
    }

    /**
     * Removes the user's account and clears the setup flag, so the next syncAccount forces a sync
     * even if the account is added again.
     */
    public static void removeAccount(Context context, User user) {
        Account account = GenericAccountsService.getAccount(user.getEmailOrAnonymous());
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.removeAccount(account, null, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        EditorCompat.applyPreferences(prefs.edit()
                .putBoolean(PREF_SETUP_COMPLETE, false));
    }

    /**
     * Skips users without an account name; the config's toString form and the next-page flag
     * travel to the clips adapter in the extras.
     */
    public static void requestPlaylistSync(User user, Playlist.PlaylistConfig config, boolean loadNextPage) {
        if (user == null || user.getEmailOrAnonymous() == null) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "User is either null or doesn't have an email. Returning out of" +
                        "triggerPlaylistSync");
            return;
        }
        Log.i(TAG, "Starting playlist sync, for playlist: " + config + ", loadNextPage: " +
                loadNextPage);
        Bundle bundle = new Bundle();

        // run request immediately
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        bundle.putBoolean("SyncAdapterClips.sync_load_next_page", loadNextPage);
        bundle.putString("SyncAdapterClips.sync_playlist_config", config.toString());

        ContentResolver.requestSync(
                GenericAccountsService.getAccount(user.getEmailOrAnonymous()),  // Sync account
                "com.sothree.umano.data.clips",    // Content Authority
                bundle);
    }

    /**
     * Cancels pending or running clips syncs for the user's account; a null user does nothing.
     */
    public static void cancelPlaylistSync(User user) {
        if (user != null) {
            ContentResolver.cancelSync(GenericAccountsService.getAccount(user.getEmailOrAnonymous()),
                    "com.sothree.umano.data.clips");
        }
    }

    /**
     * Adds the fixed signed-out account, ignoring whether it already existed, and syncs the clips
     * authority with the anonymous flag set instead of a next-page flag.
     */
    public static void requestAnonymousPlaylistSync(Context context, Playlist.PlaylistConfig config) {
        Log.d(TAG, "Triggering ANONYMOUS Playlist Sync.");
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(GenericAccountsService.getAccount("notsignedin@clips.example"),null,null);

        Log.i(TAG, "Starting anonymous playlist sync, for playlist: " + config);
        Bundle bundle = new Bundle();

        // run request immediately
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        bundle.putString("SyncAdapterClips.sync_playlist_config", config.toString());
        bundle.putBoolean("SyncAdapterClips.sync_anonymous", true);

        ContentResolver.requestSync(
                GenericAccountsService.getAccount("notsignedin@clips.example"),  // Sync account
                "com.sothree.umano.data.clips",    // Content Authority
                bundle);
    }

    public static void requestSyncOfType(User user, String type) {
        requestSyncOfTypeAndClip(user, type, null);
    }

    /**
     * Queues a playlist sync of the given type, optionally naming one clip id; skips users without
     * an account name.
     */
    public static void requestSyncOfTypeAndClip(User user, String type, String id) {
        if (user == null || user.getEmailOrAnonymous() == null)
            return;
        Log.i(TAG, "Starting manual sync");
        Bundle bundle = new Bundle();

        // run request immediately
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        bundle.putString("SyncAdapterMyPlaylist.sync_type", type);

        if (id != null) {
            bundle.putString("SyncAdapterMyPlaylist.clip_id", id);
        }

        ContentResolver.requestSync(
                GenericAccountsService.getAccount(user.getEmailOrAnonymous()),  // Sync account
                "com.sothree.umano.data.myplaylist",    // Content Authority
                bundle);

    }
}
