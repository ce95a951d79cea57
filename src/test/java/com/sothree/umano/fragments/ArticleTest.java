package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.ClipWebViewActivity;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackState2;
import com.sothree.umano.audio.StreamingPlaybackService;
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
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void articleOfThePlayingClipOpensWithThePlayersControls() throws Exception {
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        Host.waitFor(() -> feed.listAdapter.getCount() == 10);
        BrowseHost.item(feed.getView(), "Rail strike ends after two days").performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        // the host runs the playback service the app started, its media player knowing the clip's length
        Intent startPlay;
        do {
            startPlay = shadowOf(BrowseHost.app()).getNextStartedService();
        } while (!"com.sothree.umano.playbackservice.START_PLAY".equals(startPlay.getAction()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.server().url + "/audio/a002.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        Robolectric.buildService(StreamingPlaybackService.class, startPlay).create().startCommand(0, 1);
        PlaybackController controller = PlaybackController.getInstance(BrowseHost.app());
        Host.waitFor(() -> controller.getPlaybackState() == PlaybackState2.PLAYING);
        Fragment player = home.getSupportFragmentManager().findFragmentById(R.id.player_container);
        Host.waitFor(() -> page(player, "a002") != null && page(player, "a002").getView() != null);

        // the player's title opens the article in the app
        page(player, "a002").getView().findViewById(R.id.lbl_title).performClick();
        ClipWebViewActivity article = Robolectric.buildActivity(ClipWebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.idle();
        assertEquals(backend.server().url + "/article/a002", shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Rail strike ends after two days", article.getSupportActionBar().getTitle());

        // its controls follow the player and drive it
        ImageButton playPause = (ImageButton) article.findViewById(R.id.play_pause);
        assertEquals(R.drawable.ic_media_player_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertTrue(article.findViewById(R.id.seekbar).isEnabled());
        shadowOf(BrowseHost.app()).clearStartedServices();
        playPause.performClick();
        Intent pause = shadowOf(BrowseHost.app()).getNextStartedService();
        assertEquals("com.sothree.umano.playbackservice.PAUSE", pause.getAction());
        assertEquals(StreamingPlaybackService.class.getName(), pause.getComponent().getClassName());

        // its menu likes the clip and opens the page in the browser
        article.onOptionsItemSelected(new RoboMenuItem(R.id.like));
        Host.waitFor(() -> BrowseHost.call(ApiEndpoint.CLIP_LOAD, "a002").getClip().isLiked());
        article.onOptionsItemSelected(new RoboMenuItem(R.id.view_full_story));
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.server().url + "/article/a002", browser.getDataString());
    }

    private static ClipFragment page(Fragment player, String clipId) {
        for (Fragment fragment : player.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ClipFragment && ((ClipFragment) fragment).clip != null && clipId.equals(((ClipFragment) fragment).clip.getId())) {
                return (ClipFragment) fragment;
            }
        }
        return null;
    }
}
