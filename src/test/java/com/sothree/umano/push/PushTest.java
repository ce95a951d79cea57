package com.sothree.umano.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.MyPlaylistTest;
import com.sothree.umano.data.Screens;
import com.sothree.umano.data.SyncHost;
import com.sothree.umano.data.User;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

// the clip's card blurs its picture, which takes the pixels of real bitmaps
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Plays the host: runs the push service that the GCM receiver started for a broadcast, and
     * destroys it once it stopped itself.
     */
    private void runPushService() throws Exception {
        Host.idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
                Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
                service.destroy();
                return;
            }
        }
        throw new AssertionError("no push service was started");
    }

    /** A push message as Google's push service broadcasts it to the app. */
    private void push(String clipId) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("alert", "Nora Reed narrated an article")
                .putExtra("cid", clipId).putExtra("t", "12").putExtra("fname", "Nora Reed").putExtra("nid", "77"));
        runPushService();
    }

    private static String title(NotificationManager manager) {
        return shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void homeRegistersTheDeviceAndTheServerKeepsItsToken() throws Exception {
        User user = Host.signedIn("ann@example.com");
        UmanoApplication umano = (UmanoApplication) app;
        Robolectric.buildActivity(HomeActivity.class).setup();

        runPushService();
        Host.waitFor(() -> !GCMRegistrar.f(app).isEmpty());
        String token = GCMRegistrar.f(app);
        Host.waitFor(() -> backend.server().deviceTokens(user.getMongoId()).contains(token));
        // once the server has it, the next start does not register again
        Host.waitFor(umano::isPushRegistrationCurrent);
        assertEquals(token, umano.getPushRegistrationId());
    }

    @Test
    public void clipPushesShowOneNotificationPerTypeUntilItIsCleared() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the clip's name comes from the server
        push("a001");
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nora Reed narrated City council approves new bike lanes", title(manager));
        assertEquals("a001", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("extra_clip_id"));
        assertEquals(app.getString(R.string.lbl_add_to_playlist), first.actions[0].title.toString());

        push("a002");
        Host.waitFor(() -> shadowOf(manager).getAllNotifications().get(0) != first);
        assertEquals(1, shadowOf(manager).size());
        Notification both = shadowOf(manager).getAllNotifications().get(0);
        String key = app.getString(R.string.lbl_notification_coalesce_key_articles);
        assertEquals("2 " + key, title(manager));

        // the person swipes it away: the app forgets what it showed, and the next one stands alone
        Intent cleared = shadowOf(both.deleteIntent).getSavedIntent();
        assertEquals(key, cleared.getStringExtra("EXTRA_COALESCED_KEY"));
        app.sendBroadcast(cleared);
        Host.idle();
        manager.cancelAll();
        push("a003");
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("Nora Reed narrated Library extends its weekend hours", title(manager));

        // the worker threads of the push services that the host destroyed end
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().endsWith("GCMIntentService:WorkerThread")));
    }

    @Test
    public void clipAddedFromTheNotificationJoinsMyPlaylistAfterTheChangesMadeBefore() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = MyPlaylistTest.home(user);
        runPushService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.row(home, MyPlaylistTest.TITLE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_remove_playlist).performClick();

        // the notification's button adds its clip; the sync first sends the clip added before
        push("a002");
        Host.waitFor(() -> shadowOf(manager).size() == 1);
        shadowOf(manager).getAllNotifications().get(0).actions[0].actionIntent.send();
        Host.idle();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Arrays.asList(MyPlaylistTest.CLIP), Screens.serverPlaylist(user));

        // another device then removes that clip; what was sent is not sent again, so it stays away
        MyPlaylistTest.playlistFromAnotherDevice(user, "a003");
        MyPlaylistTest.openMyPlaylist(home);
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Arrays.asList("a002", "a003"), Screens.serverPlaylist(user));
    }
}
