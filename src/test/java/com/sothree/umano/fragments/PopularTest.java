/*
 * Checks the popular screen of the home activity, reached either through the popular button or
 * through a launch-intent extra. The screen shows clips as a POPULAR playlist. A clip list stays
 * empty until the pending clip sync for the signed-in email is run by hand, so each test waits for
 * that sync to be queued, runs it, then waits for the adapter count. The first test also follows a
 * channel beforehand, so that the ordering of the channel page and the "Following" labels can be
 * checked after one more follow.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.network.ApiEndpoint;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(Host.Runner.class)
public class PopularTest {
    /**
     * The same email both signs in and keys the pending-sync lookup, so both uses must match.
     */
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void popularShowsTheMostHeardClipsAndMostFollowedChannels() throws Exception {
        Host.signedIn(EMAIL);
        BrowseHost.actions("[{\"type\":\"like\",\"clip_id\":\"a011\",\"timestamp\":1}]");
        // Following c04 before the screen opens gives one row that already reads "Following"; the
        // later tap adds the second.
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "c04", "action", "subscribe");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle();

        Host.visible(home, R.id.btn_popular).performClick();
        Host.idle();
        PopularFragment popular = (PopularFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        ClipListFragment clips = BrowseHost.child(popular, ClipListFragment.class);
        assertEquals(PlaylistType.POPULAR, clips.playlistConfig.type);
        // Running the sync before it is queued would find nothing, so the test first polls until
        // it exists.
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        // The popular playlist is expected to hold exactly 10 clips once the sync has run.
        Host.waitFor(() -> clips.listAdapter.getCount() == 10);
        assertEquals("Coffee prices climb again", clips.listAdapter.getClip(0).getTitle());

        // the channels page: the most followed first; a tap on Follow follows one more
        ((ViewPager) popular.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The channel page is the pager's second item, index 1, and its child fragment is looked
        // up only after switching to it.
        ChannelListFragment channels = BrowseHost.child(popular, ChannelListFragment.class);
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Business Review") != null);
        // The catalog holds channel ids; c04 comes first as the most followed.
        assertEquals("c04", channels.channelCatalog.get(0));
        // The c04 row already reads "Following", so the first "Follow" row found is another
        // channel, which the next check expects to be c01.
        BrowseHost.item(channels.getView(), "Follow").performClick();
        // Both follows must reach the server's channel list, not only the screen.
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.USER_CHANNELS, null).getChannelNames().containsAll(Arrays.asList("c04", "c01")));
        // Exactly two rows, c04 and the newly followed one, must now read "Following".
        Host.waitFor(() -> Collections.frequency(Host.shownTexts(home), "Following") == 2);
    }

    @Test
    public void popularClipsOpenFromTheLaunchIntent() throws Exception {
        Host.signedIn(EMAIL);
        // With extra_show_popular set, the home activity puts the popular clip list straight into
        // main_container, which is why it is cast there directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("extra_show_popular", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Host.idle();

        // Here the fragment is the clip list itself, not a PopularFragment holding one as a child.
        ClipListFragment clips = (ClipListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(PlaylistType.POPULAR, clips.playlistConfig.type);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        Host.waitFor(() -> clips.listAdapter.getCount() == 10);
    }
}
