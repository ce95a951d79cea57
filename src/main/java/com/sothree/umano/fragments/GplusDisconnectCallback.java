/*
 * Receives the result of a Google+ revoke request and ignores its argument. It calls d() on the
 * content fragment's client when one exists, then restarts loader 2 on the settings fragment, with
 * that fragment as callbacks.
 */
package com.sothree.umano.fragments;

class GplusDisconnectCallback implements com.google.android.gms.plus.d {
    final GplusDisconnectListener listener;
    final ContentFragment client;
    
    GplusDisconnectCallback(GplusDisconnectListener listener, ContentFragment client) {
        this.listener = listener;
        this.client = client;
    }
    
    @Override
    public void a(com.google.android.gms.common.a_2 status) {
        com.google.android.gms.plus.a_2 plusClient = client.getPlusClient();
        if (plusClient != null) {
            plusClient.d();
        }
        
        // Restart the Google+ disconnect loader
        listener.fragment.getLoaderManager().restartLoader(
                2, null, listener.fragment);
    }
}
