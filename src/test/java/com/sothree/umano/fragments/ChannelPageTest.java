/*
 * Checks two channel pages: one opened from the My Channels tab, and the user's own page opened
 * from the profile card. Each test signs in and sets the backend state through BrowseHost before
 * the home screen is built, switches the tab pager, and then follows taps into a ChannelFragment
 * that replaces the home screen's main container. Clip lists fill only after the test runs the
 * pending clips sync by hand. Follow changes reach the backend asynchronously, so the tests poll
 * with Host.waitFor rather than checking once.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Arrays;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelPageTest {
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void channelPageShowsTheChannelItsClipsAndFollowers() throws Exception {
        Host.signedIn(EMAIL);
        // Following the channel beforehand puts it on the My Channels list and makes its page show
        // Following.
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "c03", "action", "subscribe");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.MY_CHANNELS.position);
        ChannelListFragment channels = BrowseHost.tab(home, ChannelListFragment.class);
        // The channel list loads asynchronously, so the test waits for the channel's name to be
        // shown before tapping it.
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Science Desk") != null);

        BrowseHost.item(channels.getView(), "Science Desk").performClick();
        Host.idle();
        // The tap replaces the main container's content with the channel's page, so the page is
        // fetched from there.
        ChannelFragment page = (ChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(Host.shownTexts(home).containsAll(Arrays.asList("Science Desk", "New findings, plainly explained.", "Following")));
        // the clips tab comes through the clips sync
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        // The backend holds three clips for this channel, and the title asserted next is the first
        // in the adapter's order.
        Host.waitFor(() -> page.listAdapter.getCount() == 3);
        assertEquals("Bees that count to four", page.listAdapter.getClip(0).getTitle());

        Button follow = (Button) page.getView().findViewById(R.id.btn_follow);
        // On a followed channel, the button unfollows it: the label flips at once, but the backend
        // change comes later, so the user's channel list is polled until it is empty.
        follow.performClick();
        assertEquals("Follow", follow.getText().toString());
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.USER_CHANNELS, null).getChannelNames().isEmpty());
        // A second tap follows the channel again, and the test polls until the backend lists it
        // once more.
        follow.performClick();
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.USER_CHANNELS, null).getChannelNames().contains("c03"));

        // The followers area opens a ChannelListFragment of the channel's followers, where the
        // signed-in user's own entry is marked as theirs.
        page.getView().findViewById(R.id.followers_layout).performClick();
        Host.idle();
        ChannelListFragment followers = (ChannelListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Host.waitFor(() -> BrowseHost.find(followers.getView(), "Ann Reader") != null);
        assertTrue(Host.shownTexts(home).contains("That's you"));
    }

    @Test
    public void ownChannelOpensTheWebsiteAndTheListeningHistory() throws Exception {
        // signedIn returns the user, whose id addresses the profile update that follows.
        User ann = Host.signedIn(EMAIL);
        BrowseHost.call(ApiEndpoint.USER_UPDATE, ann.getMongoId(), "website", "ann.example.com");
        // A single listen action is recorded so that the listening history holds exactly one clip.
        BrowseHost.actions("[{\"type\":\"listen\",\"clip_id\":\"a005\",\"timestamp\":1,\"listen_length\":\"40\"}]");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.NOTIFICATIONS.position);
        Host.idle();

        // the profile card opens the user's own channel
        ((View) Host.visible(home, R.id.txt_user_name).getParent()).performClick();
        Host.idle();
        ChannelFragment page = (ChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Host.waitFor(() -> BrowseHost.find(page.getView(), "ann.example.com") != null);
        assertTrue(Host.shownTexts(home).containsAll(Arrays.asList("Ann Reader", "@ann", "Edit profile")));
        BrowseHost.find(page.getView(), "ann.example.com").performClick();
        Intent website = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://ann.example.com", website.getDataString());

        // its menu's history lists what the user listened to, through the clips sync
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_item_listening_history));
        Host.idle();
        ClipListFragment history = (ClipListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The history is a clip list set to the MY_LISTENS playlist type, and like the other clip
        // lists it fills only after a clips sync.
        assertEquals(PlaylistType.MY_LISTENS, history.playlistConfig.type);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        Host.waitFor(() -> history.listAdapter.getCount() == 1);
        assertEquals("A look inside a quiet data centre", history.listAdapter.getClip(0).getTitle());
    }
}
