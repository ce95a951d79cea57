package com.sothree.umano.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sothree.umano.R;

/**
 * Shows a rich notification with an image on a Samsung device
 */
public class SamsungRichNotifier {
    
    /**
     * shows a notification on a Samsung device
     */
    public static void showClipNotification(
            Context c, int id, String clipId, String title, String source, String quote,
            String content, Bitmap clipImage) {        
        
        com.c.a.a.a.g mMultiWindow = new com.c.a.a.a.g();
        // Any listed failure below is caught and only logged. No rich notification appears and
        // nothing reaches the caller.
        try {
            mMultiWindow.a(c);

            com.c.a.a.a.p richNotification = new com.c.a.a.a.p(c); // Create RichNotification

            // Define activity ID to identify of a rich notificaion
            richNotification.a(id);

            // Add Conatiner to contain Layouts, Images, and Buttons
            com.c.a.a.a.u container = new com.c.a.a.a.u(c);
            container.a();

            /** Create TitleBody "Layout-Text" */
            com.c.a.a.a.b.d titleBody = new com.c.a.a.a.b.d(
                    com.c.a.a.a.b.e.MEDIUM);
            
            // article title
            titleBody.a(title+" \u2022 "+source);
            
            // title color
            int blue = c.getResources().getColor(R.color.umano_dark_orange);
            titleBody.a(blue);

            // Image on top of Body
            if (clipImage != null) {
                // clip image
                com.c.a.a.a.m clipIcon = null;
                clipIcon = new com.c.a.a.a.m(c, "clip_image", clipImage);
                titleBody.a(clipIcon);
            }

            // quote
            com.c.a.a.a.b.c bulletBody = new com.c.a.a.a.b.c();        
            bulletBody.a(quote);
            
            // snippet
            bulletBody.b(content);
            
            // text color
            bulletBody.a(blue);

            // app icon 
            com.c.a.a.a.m ppIcon = null;
            ppIcon = new com.c.a.a.a.m(c, "pp_icon", BitmapFactory.decodeResource(
                    c.getResources(), R.drawable.ic_launcher));
            bulletBody.a(ppIcon, "Example");

            richNotification.a(titleBody); // Add Title Layout.
            richNotification.a(bulletBody); // Add Bullet Layout.
            
            // create our pending intent
            PackageManager pm = c.getPackageManager();
            // If no launch intent resolves, the notification is still shown, but without the Play
            // button.
            Intent intent = pm.getLaunchIntentForPackage("com.sothree.umano");
            if (intent != null) {
                intent.addCategory("android.intent.category.LAUNCHER");
                // NEW_TASK is needed to start an activity from a context that may not be an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_clip_id", clipId);
                intent.putExtra("extra_clip_play_srn", true);
                // Intent.filterEquals ignores extras, so a time-based action keeps each clip's
                // intent distinct.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                
                // create a new button with playing feedback
                com.c.a.a.a.m itemIcon = null;
                itemIcon = new com.c.a.a.a.m(c, "play_icon", BitmapFactory
                        .decodeResource(c.getResources(),
                                R.drawable.ic_media_player_play));
                com.c.a.a.a.a.a_2 newAction = new com.c.a.a.a.a.a_2("Play");
                newAction.a(itemIcon);
                newAction.a("Playing Article");
                newAction.a(com.c.a.a.a.j.a(intent));
                richNotification.a(newAction); // Add Button
            }
            
            container.a(richNotification);
            container.b();
        } catch (com.c.a.a.a_2 e) {
            Log.e("SamsungRichNotificationUtils",
                    "Couldn't create Samsung Rich Notification: " + e);
        } catch (NoSuchMethodError e) {
            Log.e("SamsungRichNotificationUtils",
                    "No such method: " + e);
        }
    }
}
