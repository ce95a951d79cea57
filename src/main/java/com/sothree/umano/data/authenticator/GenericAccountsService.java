/*
 * Exposes the app's account authenticator to Android through a bound service. onCreate builds one
 * GenericAuthenticator and onBind hands out its binder, so every bind is served by that same
 * instance for the life of the service.
 */
package com.sothree.umano.data.authenticator;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class GenericAccountsService extends Service {
    private GenericAuthenticator authenticator;

    /**
     * Creates an account of this app's account type with the given name.
     */
    public static Account getAccount(String accountName) {
        // The account type is the same fixed string for every name, so two calls with equal names
        // give equal accounts.
        return new Account(accountName, "com.sothree.umano");
    }

    @Override
    public void onCreate() {
        Log.i("GenericAccountsService", "Service created");
        authenticator = new GenericAuthenticator(this, this);
    }

    @Override
    public void onDestroy() {
        Log.i("GenericAccountsService", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The authenticator field is set in onCreate, which the system runs before any onBind.
        return authenticator.getIBinder();
    }
}
