/*
 * Checks the basic play path: the test taps the second recommended clip, presses play on its card
 * dialog, and has Player deliver the single start command the app sends to the streaming service.
 * It then expects the normal-speed audio in the media player, the clip's title in the player
 * panel, and, after 31 s of play, the server's copy of the clip marked as listened.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.fragments.MediaPlayerFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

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
public class PlaybackTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void tappedClipOfTheFeedPlaysAndItsListenReachesTheServer() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        DataManager data = DataManager.getInstance(app);
        Clip second = data.getClipAt(PlaylistType.RECOMMENDED.toString(), 1);

        Player.tappable(home, second.getTitle()).performClick();
        Host.idle();
        Dialog card = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.btn_play).performClick();
        Host.idle();
        Player player = new Player();
        // deliver counts only intents that carry an action, so 1 means a single play command
        // reached the service, bind requests aside.
        assertEquals(1, player.deliver());
        player.afterJingle(second);
        assertEquals(DataSource.toDataSource(second.getDownloadUrl(PlaybackSpeed.NORMAL)),
                shadowOf(player.mediaPlayer()).getDataSource());
        // the player panel shows the clip that plays
        MediaPlayerFragment panel = (MediaPlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.player_container);
        // The panel found by its container id must show the title of the clip now playing, not of
        // the first feed clip.
        assertEquals(second.getTitle(), ((TextView) panel.getView().findViewById(R.id.lbl_title)).getText().toString());

        // past the time that makes a listen, the server counts it
        Player.play(Duration.ofSeconds(31));
        // The CLIP_LOAD request is run again on each poll until the returned clip reports
        // isListened, since the listen report need not have reached the server at once.
        Host.waitFor(() -> ApiClient.getInstance(app).execute(
                new ApiRequest(ApiEndpoint.CLIP_LOAD, second.getId(), null)).getClip().isListened());
    }
}
