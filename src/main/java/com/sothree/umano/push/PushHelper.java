package com.sothree.umano.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Alert;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.NotificationHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shared by the ADM and GCM services, which call it from their worker threads rather than the
 * caller's thread.
 */
public class PushHelper {
    
    /**
     * handles an incoming message from the push service
     */
    public static void handleMessage(Context c, Intent m) {
        Alert alert = Alert.fromIntent(m);
        // Intents that don't parse into an Alert are dropped without a notification.
        if (alert != null) {
            Log.d("PushHelper", "Received a message." + alert.getHtmlTitle(null));
            // Alerts without a clip id are shown as they are. Those with one load the clip first.
            if (alert.getClipId() == null) {
                NotificationHelper.showNotification(c, alert);
            } else {
                deliverClip(c, alert);
            }
        }
    }
    
    /**
     * updates the device token on the server
     */
    public static void updateDeviceToken(UmanoApplication a, String registrationId) {
        // first check if we have a current user to update
        User user = a.getCurrentUser();
        // Without a signed-in user there is no account for the token, so nothing is sent and the
        // app version isn't saved.
        if (user == null) {            
            // nothing to do
            return;
        }
        
        Log.d("PushHelper", "Updating device token to: " + registrationId);
        
        // issue a request to update the push token
        ApiClient client = ApiClient.getInstance(a.getApplicationContext());
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("device_token", registrationId));
        ApiResponse apiResponse = client.execute(new ApiRequest(
                ApiEndpoint.USER_UPDATE, user.getMongoId(), params));
        
        // make sure it was successful
        if (apiResponse != null && apiResponse.getType() == ResponseType.USER) {
            Log.d("PushHelper", "Device token updated.");
            // The push app version is saved only when the server answers with a USER response.
            a.savePushAppVersion();
        } else {
            Log.e("PushHelper", "Device token update failed");
            // A null response has no error text, so only the generic failure line is logged.
            if (apiResponse != null)
                Log.e("PushHelper", apiResponse.getError());
        }
    }
    
    /**
     * Helper method to deliver a clip we got from a push message
     */
    private static void deliverClip(Context c, Alert alert) {
        // A null context gives no client and no notification, so skip the network request.
        if (c == null)
            return;
        
        ApiClient client = ApiClient.getInstance(c);
        
        ApiRequest request = new ApiRequest(ApiEndpoint.CLIP_LOAD,
                alert.getClipId(), null, true);
        ApiResponse response = client.execute(request);
        
        // A missing or non-clip response drops the alert entirely, so no notification is shown.
        boolean valid = response != null && response.getType() == ResponseType.CLIP;
       
        if (valid) {
            if (response != null && response.getType() == ResponseType.CLIP) {
                // attach the clip to the alert and deliver it
                alert.setAttachedItem(response.getClip());
            }
            
            NotificationHelper.showNotification(c, alert);
        }
    }
}
