package com.sothree.umano.data.authenticator;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(Host.Runner.class)
public class SyncAccountTest {

    private final Account account = GenericAccountsService.getAccount("user@example.com");

    @Test
    public void accountServiceHandsTheSystemItsAuthenticator() {
        GenericAccountsService service = Robolectric.buildService(GenericAccountsService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    @Test
    public void credentialsAreUnsupportedAndAccountsHaveNoFeatures() throws Exception {
        GenericAccountsService service = Robolectric.buildService(GenericAccountsService.class).get();
        AbstractAccountAuthenticator authenticator = new GenericAuthenticator(service, service);

        for (Bundle answer : new Bundle[] {
                authenticator.getAuthToken(null, account, "token", null),
                authenticator.addAccount(null, "com.sothree.umano", null, null, null),
                authenticator.confirmCredentials(null, account, null)}) {
            assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                    answer.getInt(AccountManager.KEY_ERROR_CODE));
        }
        assertFalse(authenticator.hasFeatures(null, account, new String[] {"premium"})
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(authenticator.hasFeatures(null, account, new String[0])
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void bothSyncAuthoritiesHaveAProvider() {
        for (String authority : new String[] {"com.sothree.umano.data.clips", "com.sothree.umano.data.myplaylist"}) {
            ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                    .acquireContentProviderClient(authority);
            assertNotNull(authority, client);
            client.release();
        }
    }
}
