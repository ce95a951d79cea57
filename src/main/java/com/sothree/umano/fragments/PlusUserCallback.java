/*
 * Passes a signed-in user to the settings fragment's updateUser only when the result is non-null,
 * its e() returns true and getGaiaId is non-null. Sign-in failures are ignored.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.data.User;

class PlusUserCallback implements GPlusSignInCallback {
    final SettingsFragment fragment;
    
    PlusUserCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onSignedIn(User user, com.google.android.gms.plus.a_2 result) {
        if (result == null || !result.e() || user.getGaiaId() == null) {
            return;
        }
        
        // The ID is logged only after the null check above, so it is never null here.
        Log.i("SettingsFragment", user.getGaiaId());
        fragment.updateUser(user);
    }

    @Override
    public void onSignInFailed() {
        
    }
}
