/*
 * Checks playback control from outside the app. After a feed clip plays, the home activity is
 * paused and stopped and the service unbound, and the service's foreground notification must show
 * the clip's title. The test then sends the notification's Pause action, presses play through the
 * media session's binder as the lock screen would, and broadcasts a headset hook key, checking the
 * playback state after each.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.sothree.umano.Host;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void outsideTheAppTheNotificationAndMediaKeysControlPlayback() throws Exception {
        ActivityController<HomeActivity> home = Player.homeWithFeed("ann@example.com");
        UmanoApplication app = (UmanoApplication) home.get().getApplication();
        Player player = Player.playFromFeed(home.get(), 0);
        Clip clip = DataManager.getInstance(app).getCurrentClip();
        ShadowMediaPlayer media = shadowOf(player.mediaPlayer());

        // the user leaves the app while the clip plays
        home.pause().stop();
        // Unbinding stands for the last screen letting go of the service; the foreground
        // notification is awaited only after it.
        player.unbound();
        Host.waitFor(() -> shadowOf(player.service()).getLastForegroundNotification() != null);
        Notification playing = shadowOf(player.service()).getLastForegroundNotification();
        assertEquals(clip.getTitle(), playing.extras.getString(Notification.EXTRA_TITLE));

        // its pause button pauses
        action(playing, "Pause").actionIntent.send();
        Host.idle();
        player.waitFor(PlayerState.PAUSED);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends once the notification posted under this id carries a Play action after the
        // pause.
        Host.waitFor(() -> action(shadowOf(notifications).getNotification(13523), "Play") != null);

        // the lock screen's play button plays on
        Player.systemPresses(player.service().mediaSession, "onPlay");
        Host.idle();
        player.waitFor(PlayerState.PLAYING);
        // isReallyPlaying checks the shadow media player itself, beyond the app's reported state.
        assertTrue(media.isReallyPlaying());

        // the headset's button pauses
        Intent headset = new Intent(Intent.ACTION_MEDIA_BUTTON);
        headset.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Sent as an app-wide broadcast with the key event attached, the way a media button
        // reaches the app.
        app.sendBroadcast(headset);
        Host.idle();
        player.waitFor(PlayerState.PAUSED);
    }

    /**
     * Titles are compared with contentEquals because an action's title is a CharSequence; a null
     * notification or no actions gives null, which keeps Host.waitFor polling.
     */
    private static Notification.Action action(Notification notification, String title) {
        if (notification != null && notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (title.contentEquals(action.title)) {
                    return action;
                }
            }
        }
        return null;
    }
}
