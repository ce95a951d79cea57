/*
 * Drives the app under Robolectric against the test backend to check the in-app article page
 * reached from the home screen's player: the page's web view URL and title, its play/pause and
 * seek controls, its like and full-story menu items, and the sign-up prompt an anonymous user gets
 * on a like. The helper playing fills the feed, opens a clip card, presses play, runs the playback
 * service the app asked to start and waits for the player's page of that clip. The helper article
 * then taps that page's title and builds the activity the tap started. The helper page finds a
 * clip's page among the player's child fragments, so both tests must call playing before article.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.ClipWebViewActivity;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.audio.StreamingPlaybackService;
import com.sothree.umano.dialog.SignupDialog;
import com.sothree.umano.network.ApiEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * The rule supplies the backend server whose url prefixes every expected article and audio URL
     * below.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** The player of the home screen, playing the feed's second clip, which its card's play button started. */
    private Fragment playing(HomeActivity home, String account) throws Exception {
        // The feed is the HomeFragment inside the home screen's tab pager, and nothing fills it
        // until runClipsSync plays the sync manager's part for the pending request.
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(account) != null);
        BrowseHost.runClipsSync(account);
        // Waiting for all ten clips makes sure the card's title is in the list before the list is
        // searched for it.
        Host.waitFor(() -> feed.listAdapter.getCount() == 10);
        // Tapping the clip's item opens its card as a dialog, and the card's play button then asks
        // the app to start playback.
        BrowseHost.item(feed.getView(), "Rail strike ends after two days").performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        // the host runs the playback service the app started, its media player knowing the clip's length
        Intent startPlay;
        // Started services are consumed in order, so any the app started earlier are skipped until
        // the START_PLAY intent comes up.
        do {
            startPlay = shadowOf(BrowseHost.app()).getNextStartedService();
        } while (!"com.sothree.umano.playbackservice.START_PLAY".equals(startPlay.getAction()));
        // ShadowMediaPlayer needs media info registered for the data source before the service
        // prepares it; here the clip's audio is declared as 90000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.server().url + "/audio/a002.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The intent the app sent is delivered to a service built by hand, with no flags and start
        // id 1.
        Robolectric.buildService(StreamingPlaybackService.class, startPlay).create().startCommand(0, 1);
        PlaybackController controller = PlaybackController.getInstance(BrowseHost.app());
        // Playback starts asynchronously, so the test polls the shared controller until it reports
        // PLAYING.
        Host.waitFor(() -> controller.getPlaybackState() == PlayerState.PLAYING);
        Fragment player = home.getSupportFragmentManager().findFragmentById(R.id.player_container);
        // The player shows its clips as child ClipFragments, and the clip's page must exist and
        // have its view before its title can be tapped.
        Host.waitFor(() -> page(player, "a002") != null && page(player, "a002").getView() != null);
        return player;
    }

    /** The article page that the player's title opens in the app. */
    private static ClipWebViewActivity article(HomeActivity home, Fragment player) {
        // The title tap only records a started activity without launching it, so the next started
        // intent is built into a ClipWebViewActivity and set up by hand.
        page(player, "a002").getView().findViewById(R.id.lbl_title).performClick();
        ClipWebViewActivity article = Robolectric.buildActivity(ClipWebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.idle();
        return article;
    }

    @Test
    public void articleOfThePlayingClipOpensWithThePlayersControls() throws Exception {
        // The user is signed in before the home screen is built, so the feed sync the screen
        // requests runs for this account.
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment player = playing(home, EMAIL);

        // the player's title opens the article in the app
        ClipWebViewActivity article = article(home, player);
        // Nothing is fetched over the network here; the web view's shadow only records the last
        // URL it was asked to load.
        assertEquals(backend.server().url + "/article/a002", shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Rail strike ends after two days", article.getSupportActionBar().getTitle());

        // its controls follow the player and drive it
        ImageButton playPause = (ImageButton) article.findViewById(R.id.play_pause);
        // The button shows the pause drawable because the clip is playing, and getCreatedFromResId
        // tells which resource the drawable came from.
        assertEquals(R.drawable.ic_media_player_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertTrue(article.findViewById(R.id.seekbar).isEnabled());
        // Clearing the earlier started services makes the next one the intent sent by this click.
        shadowOf(BrowseHost.app()).clearStartedServices();
        playPause.performClick();
        Intent pause = shadowOf(BrowseHost.app()).getNextStartedService();
        assertEquals("com.sothree.umano.playbackservice.PAUSE", pause.getAction());
        assertEquals(StreamingPlaybackService.class.getName(), pause.getComponent().getClassName());

        // its menu likes the clip and opens the page in the browser
        article.onOptionsItemSelected(new RoboMenuItem(R.id.like));
        // The like reaches the backend in the background, so the test polls the clip as the
        // backend returns it until it is marked liked.
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.CLIP_LOAD, "a002").getClip().isLiked());
        article.onOptionsItemSelected(new RoboMenuItem(R.id.view_full_story));
        // Full story leaves the app with an ACTION_VIEW intent for the same article URL the web
        // view loaded.
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.server().url + "/article/a002", browser.getDataString());
    }

    @Test
    public void likeAsksAnAnonymousPersonToSignUpAndTheLikedPopupSharesTheClipJustLiked() throws Exception {
        // the first start's anonymous person likes the clip on its article page
        HomeActivity home = Host.startFromLauncher();
        // startFromLauncher begins as a first start, which runs under the anonymous account, so
        // the feed sync is run for that account's name.
        Fragment player = playing(home, "anonymous@app.example");
        ClipWebViewActivity article = article(home, player);
        article.onOptionsItemSelected(new RoboMenuItem(R.id.like));
        // The anonymous user's like is not sent; instead, the article shows the sign-up dialog,
        // whose text is the like-specific string.
        Dialog signUp = ShadowDialog.getLatestDialog();
        assertTrue(signUp instanceof SignupDialog && signUp.isShowing());
        assertEquals(article.getString(R.string.lbl_login_dialog_like),
                ((TextView) signUp.findViewById(R.id.lbl_dialog_text)).getText().toString());

        // signed up, they like the playing clip's card, then the next card's, and share from the popup
        Host.signedIn(EMAIL);
        // After signing in, the like button is tapped on the playing clip's own page inside the
        // player.
        page(player, "a002").getView().findViewById(R.id.btn_like_layout).performClick();
        // Any other ClipFragment of the player that has a view counts as the next card; if several
        // qualify, the last one in the fragment list is used.
        ClipFragment next = null;
        for (Fragment fragment : player.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ClipFragment && fragment.getView() != null && !"a002".equals(((ClipFragment) fragment).clip.getId())) {
                next = (ClipFragment) fragment;
            }
        }
        next.getView().findViewById(R.id.btn_like_layout).performClick();
        // Liking shows a popup window, and its button opens a dialog that offers sharing.
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_popup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share).performClick();
        // The share is started for a result, and the started intent carries the send intent in
        // EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the short URL of the clip liked last, as the backend reports it, not
        // the URL of the playing clip.
        assertEquals(BrowseHost.call(ApiEndpoint.CLIP_LOAD, next.clip.getId()).getClip().getShortUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns the player's child ClipFragment whose clip has this id, or null; pages whose clip is
     * not set yet are skipped, so callers poll until the page appears.
     */
    private static ClipFragment page(Fragment player, String clipId) {
        for (Fragment fragment : player.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ClipFragment && ((ClipFragment) fragment).clip != null && clipId.equals(((ClipFragment) fragment).clip.getId())) {
                return (ClipFragment) fragment;
            }
        }
        return null;
    }
}
