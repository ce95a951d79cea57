/*
 * Checks the My Channels tab with three channels followed through the backend before the home
 * screen starts. The list shows all three; a long press starts a multi-selection, a tap adds to
 * it, and the action layout unfollows every selected channel. The result is checked both on screen
 * and through the backend's list of the user's channels.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import java.util.Arrays;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.network.ApiEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(Host.Runner.class)
public class ChannelsTest {
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void myChannelsListsTheFollowedOnesAndUnfollowsTheSelected() throws Exception {
        Host.signedIn(EMAIL);
        for (String channel : new String[] {"c01", "c02", "c03"}) {
            BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, channel, "action", "subscribe");
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.MY_CHANNELS.position);
        ChannelListFragment channels = BrowseHost.tab(home, ChannelListFragment.class);
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Science Desk") != null);
        assertTrue(Host.shownTexts(home).containsAll(Arrays.asList("Morning Briefing", "Tech Weekly", "Science Desk")));

        // a long press starts the selection, a tap adds another channel to it, and the action unfollows both
        BrowseHost.item(channels.getView(), "Morning Briefing").performLongClick();
        BrowseHost.item(channels.getView(), "Science Desk").performClick();
        assertEquals("2 selected", channels.actionMode.getTitle().toString());
        channels.actionLayout.performClick();
        // Unfollowing is asynchronous, so the test waits until the channel leaves the list, after
        // which only c02 should remain followed.
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Science Desk") == null);
        assertTrue(Host.shownTexts(home).contains("Tech Weekly"));
        assertEquals(null, BrowseHost.find(channels.getView(), "Morning Briefing"));
        assertEquals(Arrays.asList("c02"), BrowseHost.call(ApiEndpoint.USER_CHANNELS, null).getChannelNames());
    }
}
