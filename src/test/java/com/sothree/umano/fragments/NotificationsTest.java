/*
 * Drives the home screen's notifications tab from start to finish against the backend rule. A
 * first user's initial load fills the inbox, then the activity is backgrounded. A second user then
 * follows the first and replies to her comment. The first user is made current again and the
 * activity resumes, so the test can check the tab badge, what tapping a clip or person
 * notification opens, and that leaving the tab marks everything read on the server. The
 * application's current user and the backend are shared between both users, so swapping the user
 * has to happen before the resume.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import java.util.Arrays;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.activities.PremiumActivity;
import com.sothree.umano.activities.SubmissionActivity;
import com.sothree.umano.data.Alert;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /**
     * JUnit builds a new test-class instance for each test method, so each test gets its own
     * backend rule.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void inboxShowsTheBadgeAndNotificationsOpensThemAndClearsThemOnLeaving() throws Exception {
        // The returned user is kept because its mongo id feeds the channel id and the reply target
        // further down.
        User ann = Host.signedIn("ann@example.com");
        // This posts a comment by the first user on clip a003, which the second user's reply later
        // answers through reply_user_id.
        BrowseHost.call(ApiEndpoint.COMMENTS_POST, "a003", "message", "Good news for readers.", "time", "0");
        // The controller is kept so the activity can later be paused, stopped, restarted and
        // resumed like an app that was left and reopened.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        NotificationsFragment inbox = BrowseHost.tab(home, NotificationsFragment.class);
        // the home screen's first load ends: the inbox holds its list from disk, and the
        // notifications were fetched
        Host.waitFor(() -> inbox.notifications != null && BrowseHost.app().getNotificationsFetchTime() > 0);
        // Backgrounding the activity here lets the later restart and resume run the return-to-app
        // path that picks up the new notifications.
        controller.pause().stop();

        // another listener, on their own device, follows Ann and answers her comment
        User bob = Host.signedIn("bob@example.com");
        BrowseHost.call(ApiEndpoint.USER_UPDATE, bob.getMongoId(), "name", "Bob Lee");
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "u" + ann.getMongoId(), "action", "subscribe");
        BrowseHost.call(ApiEndpoint.COMMENTS_POST, "a003", "message", "Agreed!", "time", "0", "reply_user_id", ann.getMongoId());
        // This makes the first user current again; otherwise the resumed home screen would load
        // the second user's inbox.
        BrowseHost.app().setCurrentUser(ann);

        // Ann comes back to the app, and the tab's badge counts the unread ones
        controller.restart().resume();
        // The tab label reads "Me" plus two spaces and the unread count: one reply plus one follow
        // gives 2.
        Host.waitFor(() -> Host.shownTexts(home).contains("Me  2"));
        ViewPager tabs = (ViewPager) home.findViewById(R.id.viewpager);
        // Host.idle lets the selected page lay out before its texts are read.
        tabs.setCurrentItem(PagerTab.NOTIFICATIONS.position);
        Host.idle();
        String reply = "Bob Lee replied to you on Library extends its weekend hours";
        // Besides both notification rows, the profile header shows the user's name and listen
        // count.
        assertTrue(Host.shownTexts(home).containsAll(Arrays.asList("Ann Reader\n0 listens", reply, "Bob Lee follows you")));

        // a notification about a clip opens its card; one about a person, their channel
        BrowseHost.item(inbox.getView(), reply).performClick();
        // The card shows as a dialog, possibly after background work, so the test polls until one
        // exists and is showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(BrowseHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Library extends its weekend hours"));
        // Closing the card lets the next tap reach the inbox list underneath.
        ShadowDialog.getLatestDialog().dismiss();
        BrowseHost.item(inbox.getView(), "Bob Lee follows you").performClick();
        Host.idle();
        // The channel opens in main_container above the pager, and its id uses the same "u" +
        // mongo id form as the subscribe call.
        ChannelFragment friend = (ChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("u" + bob.getMongoId(), friend.getChannel().getId());
        // Popping immediately returns to the pager at once, so the tab switch that follows acts on
        // the home screen.
        home.getSupportFragmentManager().popBackStackImmediate();

        // leaving the tab marks them read, here and on the server
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.FEED.position);
        // The plain "Me" label without a count means the unread count reached zero.
        Host.waitFor(() -> Host.shownTexts(home).contains("Me"));
        // Reloading from the server, not from local state, proves the read marks were sent.
        for (Alert alert : BrowseHost.call(ApiEndpoint.NOTIFICATIONS_LOAD, null).getNotifications()) {
            assertFalse(alert.isUnread());
        }
    }

    @Test
    public void profileCardsOpenPremiumAndSubmission() throws Exception {
        Host.signedIn("ann@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.NOTIFICATIONS.position);
        Host.idle();

        Host.visible(home, R.id.premium_card).performClick();
        // getNextStartedActivity removes each started intent from the queue in order, so the next
        // assertion sees the submission launch and not the premium one.
        assertEquals(PremiumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Host.visible(home, R.id.submit_card).performClick();
        assertEquals(SubmissionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
