/*
 * Checks the clip card dialog. Opened from a feed item, it shows the clip's title, channel,
 * narrator and actions, and its buttons start the browser, the comments screen, an add to My
 * Playlist, or the narrator's channel. Opened from a deep link or a push intent, it shows a clip
 * fetched from the server. The feed is filled by running the pending clips sync by hand. openCard
 * returns Robolectric's latest dialog, so a new card can only be told apart by the latest dialog
 * changing.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.CommentsActivity;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.DataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipCardTest {
    private static final String EMAIL = "ann@example.com";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * Returns the most recent dialog after the tap, which is the card only if the tap opened one,
     * so callers check isShowing.
     */
    private static Dialog openCard(HomeFragment feed, String title) {
        BrowseHost.item(feed.getView(), title).performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cardFromTheFeedShowsTheClipAndHandsOnItsActions() throws Exception {
        Host.signedIn(EMAIL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment feed = BrowseHost.tab(home, HomeFragment.class);
        Host.waitFor(() -> BrowseHost.pendingClipsSync(EMAIL) != null);
        BrowseHost.runClipsSync(EMAIL);
        Host.waitFor(() -> feed.listAdapter.getCount() == 10);
        String title = "City council approves new bike lanes";

        Dialog card = openCard(feed, title);
        assertTrue(card.isShowing());
        // Texts are read from the dialog window's decor view because the card is a separate
        // window, and the assertion message lists them when the check fails.
        List<String> shown = BrowseHost.texts(card.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(title, "Morning Briefing", "Nora Reed", "Share")));
        assertTrue(card.findViewById(R.id.btn_like).isShown());
        // the title opens the article's page in the browser
        card.findViewById(R.id.title).performClick();
        // The title opens the article's URL outside the app, and a001 is this clip's id, as the
        // comments intent confirms.
        assertEquals(backend.server().url + "/article/a001", shadowOf(home).getNextStartedActivity().getDataString());
        // the comment button opens the clip's comments
        card.findViewById(R.id.btn_comment).performClick();
        Intent comments = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("a001", comments.getStringExtra("extra_clip_id"));

        // added to My Playlist, the card says so and closes
        card.findViewById(R.id.btn_add_remove_playlist).performClick();
        Host.idle();
        assertEquals("Added to your playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(card.isShowing());

        // the narrator opens their channel
        card = openCard(feed, title);
        // The narrator section dismisses the card and puts the narrator's channel in the main
        // container.
        card.findViewById(R.id.section_voice_more).performClick();
        Host.idle();
        assertFalse(card.isShowing());
        ChannelFragment narrator = (ChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Nora Reed", narrator.getChannel().getName());
    }

    @Test
    public void deepLinkAndPushOpenTheCardOfAClipFromTheServer() throws Exception {
        Host.signedIn(EMAIL);
        // The link's last path segment is the clip id, and the intent is addressed to HomeActivity
        // explicitly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clipsapp.example/c/a005"));
        link.setClass(BrowseHost.app(), HomeActivity.class);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, link).setup();
        // The card appears only once the clip has been fetched, so the test waits for a showing
        // dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(BrowseHost.texts(card.getWindow().getDecorView()).contains("A look inside a quiet data centre"));
        card.findViewById(R.id.btn_play).performClick();
        Host.idle();
        assertFalse(card.isShowing());
        // its Play plays the clip
        Host.waitFor(() -> DataManager.getInstance(BrowseHost.app()).getCurrentClip() != null);
        assertEquals("a005", DataManager.getInstance(BrowseHost.app()).getCurrentClipId());
        assertEquals(card, ShadowDialog.getLatestDialog());

        // a push notification's tap brings its clip
        home.newIntent(new Intent(BrowseHost.app(), HomeActivity.class).putExtra("extra_clip_id", "a010"));
        // Requiring a dialog other than the first card keeps the already-open card from passing
        // the check.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != card && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(BrowseHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Small shops try four-day weeks"));
    }
}
