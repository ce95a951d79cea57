/*
 * Checks that choosing a cast device moves the playing clip from the phone to that device and
 * back. The test plays a feed clip 20 s in, picks the first route in the chooser dialog and waits
 * on CastPlaybackManager until it is connected and playing. It then reads the manager's remote
 * player by reflection to check the clip id and position. Pausing from the app must pause the
 * device, and disconnecting hands playback back to the phone's media player near where the device
 * stopped.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.android.gms.cast.w;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {
    /**
     * State codes the waits compare against: PLAYING once the session has connected, PAUSED after
     * the app's pause button.
     */
    private static final int PLAYING = 2, PAUSED = 3;

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void chosenCastDevicePlaysTheClipOnFromWhereItWas() throws Exception {
        // Set before the home screen is built, because deviceId writes the id both into the
        // settings and into the app's static field that the app reads it from.
        Player.deviceId("3f2a9c0d5e6b7a81");
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        Player player = Player.playFromFeed(home, 0);
        Clip clip = DataManager.getInstance(app).getCurrentClip();
        Player.play(Duration.ofSeconds(20));
        // Waiting until the controller reports 20000 ms fixes the phone's place before the route
        // is chosen, so the position checks below have a known reference.
        player.waitForProgress(20000);

        // the cast button, then the device in its chooser
        Host.visible(home, R.id.btn_media_route).performClick();
        Host.idle();
        ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.media_route_list);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        CastPlaybackManager cast = CastPlaybackManager.getInstance(app);
        // until also delivers the intents the app starts, so the cast playback service is created
        // and given its commands while this wait runs.
        player.until(() -> cast.isConnected() && cast.getPlayerState() == PLAYING);

        // the device plays the clip from a little before where it was; here it no longer plays
        w device = device(cast);
        assertEquals(clip.getId(), device.d().a().a("clip_id"));
        assertEquals(PLAYING, device.c().b());
        // The accepted window, 17000 up to 25000 ms, brackets the 20000 ms the phone had reached:
        // up to 3 s before it, or up to 5 s after it.
        assertTrue(device.a() >= 17000 && device.a() < 25000);
        // The phone's own player must be silent while the app still reports PLAYING, since the
        // sound now comes from the device.
        assertFalse(shadowOf(player.mediaPlayer()).isReallyPlaying());
        player.waitFor(PlayerState.PLAYING);

        // the app's pause pauses the device
        home.findViewById(R.id.now_playing_play_pause).performClick();
        // The app's pause has to reach the remote player, and the app's own state must follow as
        // PAUSED.
        player.until(() -> device.c().b() == PAUSED);
        player.waitFor(PlayerState.PAUSED);

        // the cast button again, then disconnect: the phone's play plays on from a little before where the device paused
        Host.visible(home, R.id.btn_media_route).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disconnect).performClick();
        // Waiting for the disconnect before pressing play makes the press go to the phone's
        // player, not to the cast session.
        player.until(() -> !cast.isConnected());
        home.findViewById(R.id.now_playing_play_pause).performClick();
        player.until(() -> player.mediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(clip.getDownloadUrl(PlaybackSpeed.NORMAL)), shadowOf(player.mediaPlayer()).getDataSource());
        // The phone may resume up to 3000 ms before the value read from the remote player, the
        // small step back the test's comment describes.
        assertTrue(player.mediaPlayer().getCurrentPosition() >= device.a() - 3000);
    }

    /** The cast device's media player, as the app's cast session reaches it. */
    private static w device(CastPlaybackManager cast) throws Exception {
        // The field name must match CastPlaybackManager's declaration; if it differs,
        // getDeclaredField throws NoSuchFieldException and the test fails here.
        Field channel = CastPlaybackManager.class.getDeclaredField("remoteMediaPlayer");
        channel.setAccessible(true);
        return (w) channel.get(cast);
    }
}
