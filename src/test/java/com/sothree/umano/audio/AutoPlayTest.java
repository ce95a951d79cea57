package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.activities.SettingsActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.MyPlaylistTest;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SettingItem;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoPlayTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void finishedClipHandsOnToTheNextUnheardOneUntilAutoPlayIsOff() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        Clip[] feed = new Clip[3];
        for (int i = 0; i < 3; i++) {
            feed[i] = data.getClipAt(PlaylistType.RECOMMENDED.toString(), i);
        }
        // the second clip was heard before
        Player player = Player.playFromFeed(home, 1);
        Player.play(Duration.ofSeconds(31));
        Host.waitFor(() -> feed[1].isListened());

        // skip listened turned on in the settings; the first clip plays to its end
        tapSetting("Skip Listened Articles");
        player.tapToPlay(home, 0);
        Player.play(Duration.ofMillis(feed[0].getDurationMillis()));
        player.afterJingle(feed[2]);

        // with auto-play turned off, the end of the clip ends playback
        tapSetting("Auto-play Next Article");
        Player.play(Duration.ofMillis(feed[2].getDurationMillis()));
        player.waitFor(PlayerState.IDLE);
        ShadowMediaPlayer media = shadowOf(player.mediaPlayer());
        assertFalse(media.isReallyPlaying());
        assertEquals(DataSource.toDataSource(feed[2].getDownloadUrl(PlaybackSpeed.NORMAL)), media.getDataSource());
    }

    @Test
    public void lastClipOfTheFeedsFirstPageHandsOnToTheClipsOfItsNextPage() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        Playlist feed = data.getPlaylist(PlaylistType.RECOMMENDED.toString());
        int last = feed.size() - 1;
        // meanwhile the first two clips were heard on the person's other device, and the server's
        // feed has them no more
        MyPlaylistTest.listenOnAnotherDevice(feed.get(0), 0);
        MyPlaylistTest.listenOnAnotherDevice(feed.get(1), 0);
        Player player = Player.playFromFeed(home, last);

        // while the first page's last clip plays, the queue goes on with the clips the feed had not sent
        player.until(() -> data.getQueue().size() > feed.size());
        Clip next = data.getClipAt(PlaylistType.QUEUE.toString(), last + 1);
        assertFalse(feed.contains(next.getId()));
        Player.knowAudio(next);
        Player.play(Duration.ofMillis(data.getClipAt(PlaylistType.QUEUE.toString(), last).getDurationMillis()));
        player.afterJingle(next);
        // and a page of the player shows its title
        Host.idle();
        Player.currentPage(home);
    }

    /** Opens the settings, scrolls to the row with this title and taps it. */
    static SettingsActivity tapSetting(String title) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof SettingItem && ((SettingItem) item).getName().startsWith(title)) {
                list.setSelection(position);
                Host.idle();
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
                Host.idle();
                return settings;
            }
        }
        throw new AssertionError("no setting " + title);
    }
}
