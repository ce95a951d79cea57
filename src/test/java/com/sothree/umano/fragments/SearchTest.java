/*
 * Checks three ways into search results on the home activity. The first is a query submitted in
 * the feed's search view. The second is the "Add channels" row of the my-channels tab, which opens
 * a channels-only search. The third is a system search action carrying the query. Results appear
 * in a SearchResultsFragment in main_container. Its clip page fills only after the pending clip
 * sync for the email is run by hand, and its channel page lists channel ids in channelCatalog. A
 * follow from the results is checked on the server through the user's channel list.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.network.ApiEndpoint;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(Host.Runner.class)
public class SearchTest {
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void searchFromTheFeedFindsClipsAndChannels() throws Exception {
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.idle();

        // Passing true submits the query as if the search key were pressed, which replaces the
        // feed with the results fragment.
        feed.searchView.setQuery("science", true);
        Host.idle();
        SearchResultsFragment results = (SearchResultsFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        ClipListFragment clips = BrowseHost.child(results, ClipListFragment.class);
        assertEquals(PlaylistType.SEARCH, clips.playlistConfig.type);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        // "science" matches three clips, and at least two of their titles must be on screen.
        Host.waitFor(() -> clips.listAdapter.getCount() == 3);
        assertTrue(Host.shownTexts(home).containsAll(Arrays.asList("Bees that count to four", "What sleep does for memory")));

        ((ViewPager) results.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The channel page is pager index 1.
        ChannelListFragment channels = BrowseHost.child(results, ChannelListFragment.class);
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Science Desk") != null);
        // Exactly one channel, c03, matches the query.
        assertEquals(Arrays.asList("c03"), channels.channelCatalog);
    }

    @Test
    public void addChannelsSearchesChannelsOnlyAndFollowsAFoundOne() throws Exception {
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(PagerTab.MY_CHANNELS.position);
        // The my-channels tab's list must have loaded before the "Add channels" row can be tapped.
        ChannelListFragment mine = BrowseHost.tab(home, ChannelListFragment.class);
        Host.waitFor(() -> BrowseHost.find(mine.getView(), "Add channels") != null);

        BrowseHost.item(mine.getView(), "Add channels").performClick();
        Host.idle();
        SearchResultsFragment results = (SearchResultsFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A CHANNELS search has no clip page, so this test runs no clip sync.
        assertEquals(SearchType.CHANNELS, results.getSearchType());
        // the query typed in the action bar's search box
        Host.visible(home, R.id.menu_item_search).performClick();
        // The menu tap expands the action bar's search box, and it is the first SearchView in the
        // window's view tree.
        SearchView search = BrowseHost.views(home.getWindow().getDecorView(), SearchView.class).get(0);
        search.setQuery("gadgets", true);
        Host.idle();
        ChannelListFragment channels = BrowseHost.child(results, ChannelListFragment.class);
        Host.waitFor(() -> BrowseHost.find(channels.getView(), "Tech Weekly") != null);
        // "gadgets" matches only c02, so the single "Follow" row belongs to it.
        assertEquals(Arrays.asList("c02"), channels.channelCatalog);

        BrowseHost.item(channels.getView(), "Follow").performClick();
        // The follow must reach the server's list of the user's channels.
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.USER_CHANNELS, null).getChannelNames().contains("c02"));
    }

    @Test
    public void searchActionOfTheSystemOpensTheResults() throws Exception {
        Host.signedIn(EMAIL);
        // The query travels in the "query" extra, and setClass gives the intent an explicit
        // component so the activity is built with that action.
        Intent intent = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "coffee");
        intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Host.idle();

        SearchResultsFragment results = (SearchResultsFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The results fragment takes its query from the launch intent's extra.
        assertEquals("coffee", results.getQuery());
        ClipListFragment clips = BrowseHost.child(results, ClipListFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        // "coffee" matches exactly one clip.
        Host.waitFor(() -> clips.listAdapter.getCount() == 1);
        assertEquals("Coffee prices climb again", clips.listAdapter.getClip(0).getTitle());
    }
}
