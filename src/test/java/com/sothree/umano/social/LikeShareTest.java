/*
 * Checks that liking a playing clip, and sharing it from the like popup, reach the server. playing
 * opens the first feed clip's card and presses play, then waits until the data manager reports
 * that clip as current. Likes and shares go into a clip action queue, so sent waits for it to
 * empty before atServer reads the clip back through ApiClient as the signed-in user.
 */
package com.sothree.umano.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.PopupWindow;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.facebook.Session;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.activities.SettingsActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.MyPlaylistTest;
import com.sothree.umano.data.Screens;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// the clip's card blurs its picture, which takes the pixels of real bitmaps
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LikeShareTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** The clip as the server gives it to the current user. */
    static Clip atServer(String clipId) {
        // Each call asks the server again, so it shows only what the queue has sent so far.
        return ApiClient.getInstance(RuntimeEnvironment.getApplication())
                .execute(new ApiRequest(ApiEndpoint.CLIP_LOAD, clipId, null)).getClip();
    }

    /** Waits until the app has sent the clip actions it queued. */
    static void sent(HomeActivity home) throws Exception {
        ClipActionQueue queue = DataManager.getInstance((UmanoApplication) home.getApplication()).getSyncManager();
        // Reading the server before the queue is empty could still see the old like state or share
        // count.
        Host.waitFor(() -> queue.size() == 0);
    }

    /** The home screen playing the first clip of the feed, which its card's play button started. */
    static HomeActivity playing(User user) throws Exception {
        HomeActivity home = MyPlaylistTest.home(user);
        Screens.row(home, MyPlaylistTest.TITLE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        // Play starts asynchronously; comparing with this clip's id waits for this clip, not
        // merely for any clip being current.
        Host.waitFor(() -> MyPlaylistTest.CLIP.equals(data.getCurrentClipId()));
        return home;
    }

    @Test
    public void likeAndUnlikeFromThePlayerReachTheServer() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = playing(user);

        // The first tap likes the clip and shows a popup, which is checked before the like is sent
        // and read back.
        home.findViewById(R.id.now_playing_like).performClick();
        PopupWindow liked = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(liked.isShowing());
        sent(home);
        assertTrue(atServer(MyPlaylistTest.CLIP).isLiked());

        // A second tap on the same button unlikes the clip.
        home.findViewById(R.id.now_playing_like).performClick();
        sent(home);
        assertFalse(atServer(MyPlaylistTest.CLIP).isLiked());
    }

    @Test
    public void clipSharedFromTheLikePopupIsCountedAtTheServer() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = playing(user);
        // Liking first brings up the popup whose button opens the share dialog.
        home.findViewById(R.id.now_playing_like).performClick();
        PopupWindow liked = shadowOf(home.getApplication()).getLatestPopupWindow();
        sent(home);
        liked.getContentView().findViewById(R.id.btn_popup).performClick();

        // Facebook: without a connected account the feed dialog can't post
        Dialog share = ShadowDialog.getLatestDialog();
        // The share dialog stays open through the Facebook sign-in below, so the same dialog
        // object is tapped again afterwards.
        share.findViewById(R.id.btn_share_facebook).performClick();
        // The toast is compared with the app's own string resource, not with literal text.
        assertEquals(home.getString(R.string.facebook_please_login), ShadowToast.getTextOfLatestToast());

        // with Facebook connected from the Me tab, the feed dialog posts the clip
        Screens.row(home, home.getString(R.string.btn_connect_facebook)).performClick();
        // The Me tab row starts SettingsActivity as a plain activity; the test builds it from that
        // intent and waits until the Facebook session is open.
        Intent settings = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        Host.waitFor(() -> Session.getActiveSession() != null && Session.getActiveSession().isOpened());
        share.findViewById(R.id.btn_share_facebook).performClick();
        Host.idle();
        // After the post the app toasts that the clip was shared; the share sits in the queue, so
        // the server shows 1 only after sent returns.
        assertEquals(home.getString(R.string.toast_article_shared), ShadowToast.getTextOfLatestToast());
        sent(home);
        assertEquals(1, atServer(MyPlaylistTest.CLIP).toJson().getInt("shares"));

        // another app: the chooser gets the clip's link, and the app it picked reports the share done
        share.findViewById(R.id.btn_share).performClick();
        // Sharing to another app goes through a chooser started for a result; the send intent
        // inside it must carry the clip's short link as the server gives it.
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(atServer(MyPlaylistTest.CLIP).getShortUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
        // Handing back RESULT_OK counts the second share, so the server shows 2 in all once the
        // queue is sent.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        sent(home);
        assertEquals(2, atServer(MyPlaylistTest.CLIP).toJson().getInt("shares"));
    }
}
