/*
 * Robolectric tests of the clip comments screen, run against the backend that Host.Backend sets up
 * for each test. The @Before step posts one comment as bob straight through ApiClient. It then
 * signs in a second user, opens the clip's card from the home feed and taps its comment button,
 * keeping the started intent so each test builds CommentsActivity from it. openComments waits
 * until the posted comment is listed before a test acts. atServer reads the server's list afresh
 * to check what each tap sent, and the result the activity sets is checked when it closes.
 */
package com.sothree.umano.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.CommentsActivity;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Comment;
import com.sothree.umano.data.MyPlaylistTest;
import com.sothree.umano.data.Screens;
import com.sothree.umano.data.User;
import com.sothree.umano.fragments.ChannelFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ResponseType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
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
public class CommentsTest {
    /**
     * Text of the comment posted in setup; rows are found by exact text, so it must differ from
     * every other comment shown in the list.
     */
    private static final String BOBS = "What a good read.";

    @Rule
    public final Host.Backend backend = new Host.Backend();
    private User bob;
    private HomeActivity home;
    /**
     * The request that opened the comments screen from home; both tests build the activity from
     * its intent, and the picture test hands the result back to home under it.
     */
    private ShadowActivity.IntentForResult toComments;

    /** Bob comments the first clip on his phone; then Ann opens the comments from the clip's card. */
    @Before
    public void bobCommentedAndAnnOpensTheComments() throws Exception {
        // Signing in bob first makes the post below his, which the reply test later checks as the
        // reply's target user.
        bob = Host.signedIn("bob@example.com");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message", BOBS));
        params.add(new BasicNameValuePair("time", "0"));
        // The post must come back with an empty response, so a failed post stops setup here
        // instead of surfacing later as a missing row.
        assertEquals(ResponseType.EMPTY, ApiClient.getInstance(RuntimeEnvironment.getApplication())
                .execute(new ApiRequest(ApiEndpoint.COMMENTS_POST, MyPlaylistTest.CLIP, params)).getType());

        // From here the app's user is the second one, so bob's comment is another user's comment,
        // which the report step relies on.
        home = MyPlaylistTest.home(Host.signedIn("ann@example.com"));
        Screens.row(home, MyPlaylistTest.TITLE).performClick();
        // The card opens as a dialog; its comment button starts the comments screen for a result,
        // so the next line picks up that request instead of a shown activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_comment).performClick();
        toComments = shadowOf(home).getNextStartedActivityForResult();
    }

    private CommentsActivity openComments() throws Exception {
        // setup() runs the lifecycle through resume, but the list fills in later, so waiting for
        // the posted row keeps the tests from clicking in an empty list.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, toComments.intent).setup().get();
        Host.waitFor(() -> shown(comments, BOBS) != null);
        return comments;
    }

    /** The comments of the clip at the server, newest first. */
    private static List<Comment> atServer() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication())
                .execute(new ApiRequest(ApiEndpoint.COMMENTS_LOAD, MyPlaylistTest.CLIP, null)).getComments();
    }

    /** The comment row's text view with this text, or null. */
    private static View shown(CommentsActivity comments, String text) {
        return Screens.text(comments.findViewById(R.id.list), text);
    }

    /** The shown button of the list row that shows this text. */
    private static View buttonInRow(CommentsActivity comments, String text, int buttonId) {
        View row = shown(comments, text);
        // Climbs from the text view to the direct child of the ListView, which is the whole row,
        // so the button is looked up in that row and not in another row with the same id; if the
        // text isn't shown, row is null and this throws.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row.findViewById(buttonId);
    }

    @Test
    public void annRepliesDeletesHerCommentAndReportsBobs() throws Exception {
        CommentsActivity comments = openComments();

        // Replying from bob's row shows the reply bar, and the text typed there then goes out as a
        // reply to him.
        buttonInRow(comments, BOBS, R.id.btn_comment_reply).performClick();
        assertTrue(comments.findViewById(R.id.reply_view).isShown());
        ((EditText) comments.findViewById(R.id.text_comment)).setText("Glad you liked it.");
        comments.findViewById(R.id.btn_send).performClick();
        Host.waitFor(() -> shown(comments, "Glad you liked it.") != null);
        // atServer lists newest first, so index 0 is the reply just sent.
        Comment reply = atServer().get(0);
        assertEquals("Glad you liked it.", reply.getMessage());
        assertEquals(bob, reply.getReplyUser());
        // A successful send leaves the input box empty.
        assertEquals("", ((EditText) comments.findViewById(R.id.text_comment)).getText().toString());

        // Removing asks for confirmation in a dialog; after OK the row disappears and only bob's
        // comment is left at the server, 1 in all.
        buttonInRow(comments, "Glad you liked it.", R.id.btn_comment_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> shown(comments, "Glad you liked it.") == null);
        assertEquals(1, atServer().size());

        // Reporting also confirms in a dialog; the confirmation toast is the only sign of success
        // the test waits on.
        buttonInRow(comments, BOBS, R.id.btn_comment_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> comments.getString(R.string.dialog_report_comment_confirmation).equals(ShadowToast.getTextOfLatestToast()));

        // back on the card, the count the comments screen hands back is the clip's
        comments.onBackPressed();
        // With one comment left, the screen hands back RESULT_OK and a count of 1; the default of
        // -1 makes a missing extra fail the check.
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertEquals(1, shadowOf(comments).getResultIntent().getIntExtra("extra_comments_count", -1));
    }

    @Test
    public void aCommentersPictureOpensHisChannel() throws Exception {
        CommentsActivity comments = openComments();

        // Tapping the commenter's picture finishes the comments screen with a result; Robolectric
        // doesn't deliver it, so the test passes it to home by hand, then idles so home can switch
        // fragments.
        buttonInRow(comments, BOBS, R.id.image).performClick();
        assertTrue(comments.isFinishing());
        shadowOf(home).receiveResult(toComments.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        Host.idle();

        ChannelFragment channel = (ChannelFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A channel id here is "u" plus the user's mongo id, so this checks that the opened
        // channel is bob's and not the current user's.
        assertEquals("u" + bob.getMongoId(), channel.getChannel().getId());
    }
}
