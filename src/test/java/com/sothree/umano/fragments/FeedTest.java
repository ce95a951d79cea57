/*
 * Checks the home feed: the order of recommended clips with a followed channel, loading the next
 * page at the end of the list, switching the sort to recent with the choice stored,
 * pull-to-refresh, and the toast and spinner after a failed sync. Each test waits for the clips
 * sync the feed requests, runs it through BrowseHost and then polls the adapter count, since
 * loading happens off the main thread. titles joins the adapter's titles one per line, so order is
 * checked with string prefixes.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.sothree.umano.FeedSortType;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.network.ApiEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class FeedTest {
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** The feed's clips, as its list shows them. */
    private static String titles(HomeFragment feed) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < feed.listAdapter.getCount(); i++) {
            titles.append(feed.listAdapter.getClip(i).getTitle()).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void feedShowsRecommendedClipsAndTheNextPageAtTheEndOfTheList() throws Exception {
        Host.signedIn(EMAIL);
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "c03", "action", "subscribe");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);

        BrowseHost.runClipsSync(EMAIL);
        Host.waitFor(() -> feed.listAdapter.getCount() == 10);
        // the followed channel's clips come first, newest first, with the reason
        assertTrue(titles(feed), titles(feed).startsWith("Bees that count to four\nA comet returns after 70 years\n"));
        assertTrue(Host.shownTexts(home).contains("Because you follow Science Desk"));

        // scrolled to its end, the list asks for the next page
        Host.waitFor(() -> {
            feed.listView.scrollListBy(feed.listView.getHeight() / 2);
            return BrowseHost.pendingClipsSync(EMAIL) != null;
        });
        // A next-page request is marked by this extra, which tells it apart from the first sync.
        assertTrue(BrowseHost.pendingClipsSync(EMAIL).getBoolean("SyncAdapterClips.sync_load_next_page"));
        BrowseHost.runClipsSync(EMAIL);
        // The second page adds two clips to the ten, and the first clip stays first, so the page
        // is appended to the list rather than replacing it.
        Host.waitFor(() -> feed.listAdapter.getCount() == 12);
        assertTrue(titles(feed), titles(feed).startsWith("Bees that count to four\n"));
    }

    @Test
    public void sortSwitchShowsRecentClipsAndPullToRefreshFetchesThemAgain() throws Exception {
        Host.signedIn(EMAIL);
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "c03", "action", "subscribe");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);

        ViewGroup toolbar = (ViewGroup) feed.getView().findViewById(R.id.home_toolbar);
        // The sort spinner is the last child of the feed's toolbar, and position 1 selects the
        // recent sort, as the asserts below show.
        Spinner sort = (Spinner) toolbar.getChildAt(toolbar.getChildCount() - 1);
        sort.setSelection(1);
        // The new sort reaches the sync request through its playlist config extra, and it is also
        // kept on the application and in shared preferences under UmanoFeedSortType.
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL).getString("SyncAdapterClips.sync_playlist_config").contains("RECENT"));
        assertEquals(FeedSortType.RECENT, BrowseHost.app().getFeedSortType());
        assertEquals("RECENT", home.getSharedPreferences("UmanoPreferences", 0).getString("UmanoFeedSortType", null));
        BrowseHost.runClipsSync(EMAIL);
        // recent: the followed channel's clips, newest first
        Host.waitFor(() -> feed.listAdapter.getCount() == 3);
        assertEquals("Bees that count to four\nA comet returns after 70 years\nWhat sleep does for memory\n", titles(feed));

        // followed from elsewhere; a pull on the list fetches the feed again, and the spinner stops with it
        BrowseHost.call(ApiEndpoint.CHANNEL_SUBSCRIBE, "c01", "action", "subscribe");
        // onRefresh is the pull-to-refresh callback; it requests a sync, and the spinner stays on
        // until that sync finishes.
        home.onRefresh();
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        assertTrue(feed.refreshLayout.isRefreshing());
        BrowseHost.runClipsSync(EMAIL);
        // Six clips means three more from the newly followed channel, and its newest clip now
        // comes first.
        Host.waitFor(() -> feed.listAdapter.getCount() == 6);
        assertTrue(titles(feed), titles(feed).startsWith("City council approves new bike lanes\n"));
        assertFalse(feed.refreshLayout.isRefreshing());
    }

    @Test
    public void failedSyncTellsTheUserAndStopsTheSpinner() throws Exception {
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);

        // Stopping the backend server makes the sync's requests fail.
        backend.server().stop();
        BrowseHost.runClipsSync(EMAIL);
        // The failure is reported with a toast, after which the spinner must be off and the list
        // must still be empty.
        Host.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feed.refreshLayout.isRefreshing());
        assertEquals(0, feed.listAdapter.getCount());
    }
}
