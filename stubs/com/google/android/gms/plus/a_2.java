// Stand-in for Google Play services Google+ (sign-in service, not rebuilt): PlusClient. Connecting
// signs in as if the person agreed, with the account the stand-in keeps in the app's preferences
// (made on the first connect: account name, person id and display name), and reports to the
// connection callbacks on the main thread. Revoking access disconnects and reports success; the
// next connect grants it again.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.h;
import com.google.android.gms.common.api.i;
import com.google.android.gms.plus.model.people.Person;

import java.util.Random;

public class a_2 {

    private static final String STORE = "com.google.android.gms.plus.standin";

    private final SharedPreferences store;
    private final h connectionCallbacks;
    private boolean connecting;
    private boolean connected;

    public a_2(Context context, h connectionCallbacks, i connectionFailedListener) {
        this.store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (store.getString("id", null) == null) {
                    String id = String.valueOf(100000000000000000L + Math.abs(new Random().nextLong() % 900000000000000000L));
                    store.edit().putString("id", id).putString("name", "Google User")
                            .putString("account", "user" + id.substring(0, 8) + "@example.com").apply();
                }
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.a(null);
                }
            }
        });
    }

    /** disconnect */
    public void d() {
        connecting = false;
        connected = false;
    }

    /** isConnected */
    public boolean e() {
        return connected;
    }

    /** The signed-in account's name (its email); throws when not connected. */
    public String getAccountName() {
        checkConnected();
        return store.getString("account", null);
    }

    /** The signed-in person; throws when not connected. */
    public Person getCurrentPerson() {
        checkConnected();
        return new Person(store.getString("id", null), store.getString("name", null));
    }

    /** Disconnects and reports success to the listener on the main thread. */
    public void revokeAccessAndDisconnect(final d listener) {
        checkConnected();
        d();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new com.google.android.gms.common.a_2(0));
            }
        });
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
