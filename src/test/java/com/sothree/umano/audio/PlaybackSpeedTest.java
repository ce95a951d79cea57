/*
 * Checks that switching to fast speed moves to the clip's 2x audio at the matching place. The test
 * plays 20 s of a clip, chooses the change-speed item of the current page's menu and confirms the
 * dialog. It then waits for the media player to play the fast URL and checks its position against
 * the reached position scaled by the app's tempo.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackSpeedTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void fastSpeedPlaysTheClipsFastAudioFromTheSamePlaceInIt() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        Player player = Player.playFromFeed(home, 0);
        Clip clip = DataManager.getInstance(app).getCurrentClip();
        Player.play(Duration.ofSeconds(20));
        // The app's progress must reach 20000 ms first, so the speed change starts from a known
        // place.
        player.waitForProgress(20000);

        Player.chooseFromMenu(home, R.id.menu_change_speed);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.idle();
        MediaPlayer media = player.mediaPlayer();
        // Read once the dialog's OK has run, before the wait for the fast audio, as the reference
        // place in the normal audio.
        int reached = media.getCurrentPosition();
        String fast = clip.getDownloadUrl(PlaybackSpeed.FAST);
        assertTrue(fast.endsWith("_2x.wav"));
        player.until(() -> DataSource.toDataSource(fast).equals(shadowOf(media).getDataSource()) && media.isPlaying());
        // the place in the fast audio that matches the place reached, less the 3 s the app goes back
        double place = (reached - 3000) / app.getDefaults().get2xTempo();
        // Up to 1000 ms past that place is allowed for the clock moving on while the fast audio
        // starts.
        assertTrue(media.getCurrentPosition() >= (int) place && media.getCurrentPosition() < place + 1000);
        assertEquals(PlaybackSpeed.FAST, app.getPlaybackSpeed());
    }
}
