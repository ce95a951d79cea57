/*
 * Checks the daily listen limit for a free user: the test plays queue clips one after another,
 * each heard past its middle, until the app's daily limit is reached. It then expects a
 * PremiumEnrollDialog with the unlimited-listening header and a silent media player in place of
 * the next clip.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import com.sothree.umano.dialog.PremiumEnrollDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenLimitTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void freeUserWhoHeardTheDaysClipsIsOfferedPremiumInsteadOfTheNext() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        DataManager data = DataManager.getInstance(app);
        int limit = app.getDefaults().getDailyClipLimit();
        // A limit of zero would make the loop play nothing and the later checks prove nothing, so
        // it is checked first.
        assertTrue(limit > 0);

        // the day's clips, each heard past its middle, one after the other
        Player player = Player.playFromFeed(home, 0);
        for (int i = 0; i < limit; i++) {
            Clip clip = data.getClipAt(PlaylistType.QUEUE.toString(), i);
            // Half the clip plus 1 s is surely past its middle; for a 60000 ms clip this is 31000
            // ms.
            long half = clip.getDurationMillis() / 2 + 1000;
            Player.play(Duration.ofMillis(half));
            player.waitForProgress(half);
            // The rest plus 1 s reaches the clip's end: 60000 - 31000 + 1000 = 30000 ms more, so
            // the clip finishes and the app moves on.
            Player.play(Duration.ofMillis(clip.getDurationMillis() - half + 1000));
            // The clip that reaches the limit has no next clip to wait for; after it the premium
            // offer is expected instead.
            if (i < limit - 1) {
                player.afterJingle(data.getClipAt(PlaylistType.QUEUE.toString(), i + 1));
            }
        }

        // the next one is held back: the app offers premium and plays nothing
        player.until(() -> ShadowDialog.getLatestDialog() instanceof PremiumEnrollDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.lbl_premium_unlimited_listening_header),
                ((TextView) offer.findViewById(R.id.lbl_dialog_header)).getText().toString());
        assertFalse(shadowOf(player.mediaPlayer()).isReallyPlaying());
    }
}
